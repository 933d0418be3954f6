/*
 * Turns the shapes of ESRI shapefile sets (.shp geometry, .dbf attributes, .shx index), found as
 * plain files or inside zip archives under the given root directories, into map objects, one per
 * call to readNext. compilePrepare seeds a queue of paths; readNext then walks that queue
 * breadth-first, opening either a plain set or the next set inside an open zip, and pulls one
 * record at a time through readNextShapeObject. The open streams, the open zip, the feature type
 * and the counters are shared instance state, so compilePrepare must come first, and compileFinish
 * or cancel closes the last open set.
 */
package com.velvorix.rdf_psf_lite_compiler.eec;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.shapefile.DbfInputStream;
import com.velvorix.rdf_psf_lite.shapefile.EsriPoint;
import com.velvorix.rdf_psf_lite.shapefile.EsriPointZ;
import com.velvorix.rdf_psf_lite.shapefile.EsriPolygon;
import com.velvorix.rdf_psf_lite.shapefile.EsriPolygonList;
import com.velvorix.rdf_psf_lite.shapefile.EsriPolyline;
import com.velvorix.rdf_psf_lite.shapefile.EsriPolylineZ;
import com.velvorix.rdf_psf_lite.shapefile.OMGraphic;
import com.velvorix.rdf_psf_lite.shapefile.ShpInputStream;
import com.velvorix.rdf_psf_lite.shapefile.ShxInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Serves as both preparer and row source: compilePrepare hands back this same instance as the
 * MapObjectQueryInterface whose readNext yields the objects.
 */
public class CompileEnhancedElevationContours extends LayersCompiler implements
		MapObjectQueryInterface {
	/**
	 * Set only by cancel and reported by isCancelled; readNext does not check it.
	 */
	private boolean cancelled = false;

	private String[] rootDirs;

	/**
	 * Resolved from the first kept record of each set and reused for the rest of that set; reset
	 * to null whenever a new file or zip entry is opened.
	 */
	private FeatureType featureType = null;

	/**
	 * Pending paths; directories are expanded in place into their matching children.
	 */
	private LinkedList<String> searchToDo;

	private ShpInputStream shpIn = null;

	private ShxInputStream shxIn = null;

	private DbfInputStream dbfIn = null;

	private ZipFile zip = null;

	/**
	 * Remaining entries of the open zip, consumed forward, so each .shp entry is opened at most
	 * once.
	 */
	private Enumeration<? extends ZipEntry> zipListing = null;

	/**
	 * Record count taken from the .shx index; together with numImported it tells when the current
	 * set is used up.
	 */
	private int numShapes = 0;

	/**
	 * Records consumed from the current set, skipped ones included.
	 */
	private int numImported = 0;

	/**
	 * Totals across all sets, reported by compileFinish.
	 */
	private int numRecordsReadInTotal = 0;
	private int numRecordsWithoutDbfRecord = 0;
	private int numRecordsWithEmptyShape = 0;
	private int numRecordsSkippedOutsideMap = 0;

	public CompileEnhancedElevationContours() {
		super();
	}

	/**
	 * Returns null with nothing prepared when no roots are given; otherwise queues every root in
	 * order and returns this instance.
	 */
	public MapObjectQueryInterface compilePrepare(String[] astrFileRootDirectories, String tempDir)
			throws Exception {

		if ((astrFileRootDirectories == null || astrFileRootDirectories.length == 0)) {
			log.error("The Enhanced Elevation Contours data is not loaded, layers will not be compiled.");
			return null;
		}
		this.rootDirs = astrFileRootDirectories;
		this.searchToDo = new LinkedList<String>();
		for (String p : this.rootDirs) {
			this.searchToDo.add(p);
		}

		return this;
	}

	public void compileFinish() throws SQLException {
		// The streams of a last set read from a plain shapefile are still open.
		if (this.shpIn != null) {
			try {
				this.shpIn.close();
				this.dbfIn.close();
			} catch (Exception e) {
				log.debug("a problem occured while closing a shape input stream", e);
			}
		}
		log.info(this.numRecordsReadInTotal + " shape records read in total,\n" +
				this.numRecordsWithoutDbfRecord + " records had no DBF record (empty record added),\n" +
				this.numRecordsWithEmptyShape + " records had no shape geometry (skipped),\n" +
				this.numRecordsSkippedOutsideMap + " records where outside map boundary (skipped).");
	}

	/**
	 * Closes the current set's streams but leaves an open zip as it is, then raises the flag.
	 */
	public void cancel() throws SQLException {
		if (this.shpIn != null) {
			try {
				this.shpIn.close();
				this.dbfIn.close();
			} catch (Exception e) {

				log.debug("a problem occured while closing a shape input stream", e);
			}
		}
		this.cancelled = true;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	/**
	 * Attribute rows are the feature type number followed by the DBF columns in order, so DBF
	 * column 1 lands in "level_m", the value levelToFeatureType reads.
	 */
	public String[] getColumnNames() {
		return new String[] { "feature_type", "iso_code", "level_m", "block_XY" };
	}

	/**
	 * Parallel to getColumnNames, one size per column.
	 */
	public int[] getColumnSizes() {
		return new int[] { 10, 3, 6, 15 };
	}

	public int[] getColumnTypes() {
		return new int[] { Types.NUMERIC, Types.CHAR, Types.NUMERIC, Types.VARCHAR };
	}

	public Connection getConnection() {
		return this.map.getDatabaseConnection();
	}

	/**
	 * Names the first root directory, or falls back to a fixed label when no roots were set.
	 */
	public String getQueryText() {
		return getClass().getName() + " processing: "
				+ ((this.rootDirs != null) && (this.rootDirs.length != 0) ? this.rootDirs[0]
						: " Enhanced Elevation Contours");
	}

	/**
	 * Returns a one-element array, or null once the queue, the zip and the current set are all
	 * exhausted.
	 */
	public CompilableMapObject[] readNext() throws Exception {
		CompilableMapObject obj = null;
		// Loops until one object is built or the file queue, the open zip and the open set are all
		// used up, so skipped records and empty sets never end the run early.
		while ((obj == null)
				&& ((!this.searchToDo.isEmpty()) || (this.zip != null)
						|| ((this.shpIn != null) && (this.numShapes > this.numImported)))) {
			// The current set still has unread records according to its .shx count.
			if ((this.shpIn != null) && (this.numShapes > this.numImported)) {

				obj = readNextShapeObject();
			} else {
				if (this.zip != null) {
					// Moves to the next .shp entry; when the entries run out it sets zip to null
					// and moves on to the next queued path, so zip is checked again before
					// reading.
					openNextZipFileEntry();
					if (this.zip != null) {
						obj = readNextShapeObject();
					}
				} else {
					// Opening a plain .shp sets shpIn and numShapes, so the next pass of the loop
					// reads from it; a directory or skipped path just shortens the queue.
					openNextFile();
				}
			}
		}
		if (obj == null) {
			return null;
		}
		return new CompilableMapObject[] { obj };
	}

	/**
	 * Each skipped path or expanded directory is handled by calling itself again, so a run of
	 * non-matching entries recurses once per entry.
	 */
	private void openNextFile() throws Exception {
		String fNameWOExtension;
		if (this.searchToDo.isEmpty()) {
			return;
		}
		File inFile = new File(this.searchToDo.removeFirst());
		this.featureType = null;
		if (inFile.isDirectory()) {
			// Children are added at the end of the queue, so directories are walked breadth-first,
			// and only subdirectories, .shp and .zip files are queued. A directory that cannot be
			// listed gives null and is passed over.
			for (File file : java.util.Objects.requireNonNullElse(inFile.listFiles(), new File[0])) {
				if ((file.isDirectory())
						|| (file.getName().toLowerCase().endsWith(".shp"))
						|| (file.getName().toLowerCase().endsWith(".zip"))) {
					this.searchToDo.addLast(file.getAbsolutePath());
				}
			}
			openNextFile();
			return;
		}

		String fileNameLowerCase = inFile.getName().toLowerCase();

		// Missing files and other extensions are passed over by recursing to the next queued path.
		if ((!inFile.exists())
				|| ((!fileNameLowerCase.endsWith(".shp")) && (!fileNameLowerCase
						.endsWith(".zip")))) {
			openNextFile();
			return;
		}

		// Closes the previous set before its fields are overwritten by the new one.
		if (this.shpIn != null) {
			try {
				this.shpIn.close();
				this.dbfIn.close();
			} catch (Exception e) {

				log.warn("a problem occured while closing a shape input stream", e);
			}
		}
		// Opens the archive and its first set; if it holds no .shp entry, openNextZipFileEntry
		// closes it and continues with openNextFile.
		if (inFile.getName().toLowerCase().endsWith(".zip")) {
			this.zip = new ZipFile(inFile);
			this.zipListing = this.zip.entries();
			openNextZipFileEntry();

			return;
		}
		this.shpIn = new ShpInputStream(new BufferedInputStream(
				new FileInputStream(inFile)));

		String absolutePath = inFile.getAbsolutePath();
		// Strips ".shp" so the matching .dbf and .shx sharing the base name can be opened; they are
		// taken in the case of the .shp extension (X.SHP, X.DBF), as file names are case-sensitive on Linux.
		fNameWOExtension = absolutePath.substring(0, absolutePath.length() - 4);
		boolean upperCase = absolutePath.endsWith(".SHP");

		log.debug("Opening shapefile " + fNameWOExtension + ".shp");

		this.dbfIn = new DbfInputStream(fNameWOExtension + (upperCase ? ".DBF" : ".dbf"), true);

		this.shxIn = new ShxInputStream(new FileInputStream(fNameWOExtension
				+ (upperCase ? ".SHX" : ".shx")));

		// Resets the per-set counter; the .shx stream is closed right away since only its record
		// count is needed.
		this.numImported = 0;
		if (this.shxIn != null) {
			this.numShapes = this.shxIn.getIndexDataLength();
			this.shxIn.close();
			log.info(this.numShapes + " shapes found in file");
		}
	}

	/**
	 * Closes the previous set, then opens the next .shp entry in the zip with its .dbf, .shx and
	 * .cpg companions.
	 */
	private void openNextZipFileEntry() throws Exception {
		if (this.shpIn != null) {
			try {
				this.shpIn.close();
				if (this.dbfIn != null) {
					this.dbfIn.close();
				}
			} catch (Exception e) {
				log.debug("a problem occured while closing a shape input stream", e);
			}
		}

		this.featureType = null;
		String nameOfSet = null;
		ZipEntry shpEntry = null;
		ZipEntry dbfEntry = null;
		ZipEntry shxEntry = null;
		ZipEntry cpgEntry = null;
		ZipEntry entry = null;
		// Stops at the first remaining non-directory .shp entry; companions are looked up by name,
		// not found in the listing.
		while (this.zipListing.hasMoreElements()) {
			entry = this.zipListing.nextElement();
			if ((!entry.isDirectory())
					&& (entry.getName().toLowerCase().endsWith(".shp"))) {

				String name = entry.getName();
				nameOfSet = name.substring(0, name.length() - 4);
				shpEntry = entry;
				// Entry names are case-sensitive: the others are taken in the case of the .shp
				// extension (X.SHP, X.DBF), as for a plain shapefile.
				boolean upperCase = name.endsWith(".SHP");
				dbfEntry = this.zip.getEntry(nameOfSet + (upperCase ? ".DBF" : ".dbf"));
				shxEntry = this.zip.getEntry(nameOfSet + (upperCase ? ".SHX" : ".shx"));
				cpgEntry = this.zip.getEntry(nameOfSet + (upperCase ? ".CPG" : ".cpg"));

				break;
			}
		}

		// No .shp entry is left: the zip is closed and cleared and processing falls through to the
		// next queued path.
		if ((shpEntry == null) && (shxEntry == null) && (dbfEntry == null)) {
			try {
				if (this.zip != null) {
					this.zip.close();
				}
			} catch (Exception e) {

				log.warn("Error occured when closing zip file " + this.zip.getName(), e);
			}
			this.zip = null;
			this.zipListing = null;

			openNextFile();
			return;
		}
		log.debug("Opening shapefile " + nameOfSet + ".shp from zip file " + this.zip.getName());

		this.shpIn = new ShpInputStream(new BufferedInputStream(this.zip.getInputStream(shpEntry)));

		// With a .cpg entry the DBF encoding comes from it; without one UTF-8 is used.
		this.dbfIn = (cpgEntry == null ? new DbfInputStream(this.zip.getInputStream(dbfEntry), "UTF-8", true) : new DbfInputStream(this.zip.getInputStream(dbfEntry), this.zip.getInputStream(cpgEntry), true));

		this.shxIn = new ShxInputStream(new BufferedInputStream(this.zip.getInputStream(shxEntry)));

		this.numImported = 0;
		if (this.shxIn != null) {
			this.numShapes = this.shxIn.getIndexDataLength();
			this.shxIn.close();
			log.info(this.numShapes + " shapes found in file " + nameOfSet + " zip " + this.zip.getName());
		}
	}

	/**
	 * Reads one geometry and one DBF record in lockstep; returns null for a skipped record, which
	 * makes readNext loop on.
	 */
	private CompilableMapObject readNextShapeObject() throws Exception {
		int z;

		CompilableMapObject obj;
		OMGraphic shape = this.shpIn.getNextGeometry();
		String[] dbfRow = this.dbfIn.getNextRecord();
		// Counted before any skip check so numImported still reaches numShapes when records are
		// dropped.
		this.numImported += 1;
		this.numRecordsReadInTotal += 1;
		if (dbfRow == null) {
			log.warn("Geometry # has no dbf record, adding NULL record");
			// A missing DBF row becomes an all-null row with one slot per DBF column.
			dbfRow = new String[this.dbfIn.getColumnCount()];
			this.numRecordsWithoutDbfRecord++;
		}
		if (shape == null) {
			log.info("Skipping record with empty shape");
			this.numRecordsWithEmptyShape++;
			return null;
		}
		// Compares the shape's WGS bounding box with the map boundary; shapes with no overlap are
		// counted and dropped.
		if (!shape.getWgsBoundingBox().overlaps(this.map.getBoundary())) {
			if (this.numRecordsSkippedOutsideMap == 0) {
				log.info("Skipping record with shape outside map boundaries.\n" +
						"Further boundary skips will not be reported, but a final summary.");

			}
			this.numRecordsSkippedOutsideMap++;
			return null;
		}

		// Decided once per set from the first kept record's level; for example "25" gives type
		// 880025, which is then looked up in the layers being compiled.
		if (this.featureType == null) {
			int featType = levelToFeatureType(dbfRow[1]);
			this.featureType = this.map.featureTypes.findFeatureTypeInLayers(
					featType, this.layersToCompile);
		}

		String[] attributes = new String[getColumnNames().length];
		attributes[0] = String.valueOf(this.featureType.featureTypeNum);
		// Index 0 holds the feature type number; the DBF columns follow from index 1.
		System.arraycopy(dbfRow, 0, attributes, 1, dbfRow.length);

		// coordinates are stored as degrees * 100000
		if ((shape instanceof EsriPoint)) {
			EsriPoint p = (EsriPoint) shape;
			obj = new CompilableMapObject(this.featureType, attributes, 1, 1,
					CompilableMapObject.GeometryType.GEOM_POINT);

			// The cast truncates toward zero; a longitude of 8.123456 becomes 812345.
			obj.add((int) (p.getLon() * 100000.0D),
					(int) (p.getLat() * 100000.0D), 0, false, false, 0);
		} else if ((shape instanceof EsriPointZ)) {
			EsriPointZ p = (EsriPointZ) shape;
			obj = new CompilableMapObject(this.featureType, attributes, 1, 1,
					CompilableMapObject.GeometryType.GEOM_POINT);
			// Heights are stored in hundredths, so z = 12.345 becomes 1234.
			obj.add((int) (p.getLon() * 100000.0D),
					(int) (p.getLat() * 100000.0D),
					(int) (p.getZ() * 100.0D), false, false, 0);
		} else {
			double[] latLons;
			if ((shape instanceof EsriPolyline)) {
				obj = new CompilableMapObject(this.featureType, attributes);
				EsriPolyline pl = (EsriPolyline) shape;
				latLons = pl.getLatLonArray();

				// The array holds lat, lon pairs, so each step of two yields one point with x
				// taken from the second value.
				for (int p = 0; p < latLons.length; p += 2) {
					int yLat = (int) (latLons[p] * 100000.0D);
					int xLon = (int) (latLons[(p + 1)] * 100000.0D);
					obj.add(xLon, yLat, 0, false, false, 0);
				}
			} else if ((shape instanceof EsriPolylineZ)) {
				obj = new CompilableMapObject(this.featureType, attributes);
				EsriPolylineZ pl = (EsriPolylineZ) shape;
				latLons = pl.getLatLonArray();
				double[] zs = pl.getZValues();

				for (int p = 0; p < latLons.length; p += 2) {
					int yLat = (int) (latLons[p] * 100000.0D);
					int xLon = (int) (latLons[(p + 1)] * 100000.0D);
					// One z value per point, hence the pair index p / 2.
					z = (int) (zs[(p / 2)] * 100.0D);
					obj.add(xLon, yLat, z, false, false, 0);
				}
			} else if ((shape instanceof EsriPolygon)) {
				obj = new CompilableMapObject(this.featureType, attributes);
				EsriPolygon pg = (EsriPolygon) shape;
				latLons = pg.getLatLonArray();
				// each iteration consumes a lat/lon pair
				for (int ii = 0; ii < latLons.length; ii++) {

					int yLat = (int) (latLons[(ii++)] * 100000.0D);
					int xLon = (int) (latLons[ii] * 100000.0D);
					obj.add(xLon, yLat, 0, false, true, 0);
				}
			} else {
				if (!(shape instanceof EsriPolygonList)) {
					throw new Exception("Shape type "
							+ shape.getClass().getName() + " not supported");
				}
				obj = new CompilableMapObject(this.featureType, attributes);
				EsriPolygonList pgl = (EsriPolygonList) shape;

				for (int i = 0; i < pgl.size(); i++) {
					EsriPolygon pg = (EsriPolygon) pgl.getOMGraphicAt(i);
					latLons = pg.getLatLonArray();

					for (int ii = 0; ii < latLons.length; ii++) {
						int yLat = (int) (latLons[(ii++)] * 100000.0D);
						int xLon = (int) (latLons[ii] * 100000.0D);
						// 9000000 and 18000000 are 90 and 180 degrees in the same scale;
						// out-of-range points are only logged and still added.
						if ((yLat > 9000000) || (yLat < -9000000)) {
							log.fatal("coordinates out of bounds: yLat=" + yLat);
						}
						if ((xLon > 18000000) || (xLon < -18000000)) {
							log.fatal("coordinates out of bounds: xLon=" + xLon);
						}
						// Passes i == 0, which is true only for the points of the first polygon in
						// the list.
						obj.add(xLon, yLat, 0, i == 0, true, 0);
					}
				}
			}
		}
		return obj;
	}

	/**
	 * Adds the trimmed integer level to 880000, so "-20" gives 879980; a null or non-numeric level
	 * is logged and maps to 880000 itself.
	 */
	private static final int levelToFeatureType(String level) {
		try {
			int levelInt = Integer.parseInt(level.trim());
			return 880000 + levelInt;
		} catch (Exception err) {
			Logger.getLogger(CompileEnhancedElevationContours.class).error(
					"Cannot convert LEVEL \"" + level + "\" to number");
		}
		return 880000;
	}
}
