package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.util.FindFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;

/**
 * Compiler for layers of 3D model files, such as the Enhanced 3D City Model: one bounding box per
 * Wavefront .obj file found under the file root directories. The vertices of these files are
 * given as "v lon lat height", with longitude and latitude in WGS84 degrees.
 * <p>
 * Nothing here depends on one particular layer: the layer table and its feature type come from
 * layersToCompile and the files from the file roots of the layer definition, so subclasses such as
 * CompileMotorwayJunctionObjectLayer compile other layers with the same code.
 */
public class CompileEnhanced3DCityModelLayer extends LayersCompiler implements MapObjectQueryInterface {
	private LinkedList<String> searchToDo;
	private String[] rootDirs;
	private boolean cancelled = false;
	private FeatureType featureType;

	@Override
	public MapObjectQueryInterface compilePrepare(String[] fileRootDirs, String tempDir) throws Exception {
		if (fileRootDirs == null || fileRootDirs.length == 0)
			throw new Exception(getClass().getName() + ": no file root directory of the 3D model files is set for layer "
					+ layersToCompile[0].tableName);
		this.rootDirs = fileRootDirs;

		// Work queue for the depth-first file search in findNextFile, seeded with the root
		// directories.
		this.searchToDo = new LinkedList<String>();
		for (String p : rootDirs)
			searchToDo.add(p.trim());

		// Precondition: the first layer to compile is a LayerTileLoaderMapDisplay with at least
		// one feature type. Every object produced gets that feature type.
		featureType = ((LayerTileLoaderMapDisplay) layersToCompile[0]).featureTypes.get(0);

		return this;
	}

	public CompilableMapObject[] readNext() throws Exception {
		// Files without usable vertices are logged and skipped, so one bad file does not stop
		// the run.
		while (true) {
			String filePath = findNextFile();
			if (filePath == null)
				return null;

			double[] box = readVertexBoundingBox(filePath);
			if (box == null)
				continue;
			double minLon = box[0], minLat = box[1], maxLon = box[2], maxLat = box[3];

			log.info("  " + filePath + " lon = [" + minLon + " ... " + maxLon + "], lat = [" + minLat + " ... " + maxLat + "]");

			String relPath = FindFiles.getRelativePath(rootDirs, filePath);
			if (relPath == null)
				throw new Exception("Error: Filepath\n" + filePath + "\ndoesn't start with any of the root directory paths");

			// Values follow the order of getColumnNames: carto_id, face_id, feature_type, height,
			// name.
			CompilableMapObject mapObj = new CompilableMapObject(featureType, new String[] {
					"-1", "-1", Integer.toString(featureType.featureTypeNum), "0", relPath
			});

			// Closed ring of five points, with the last repeating the first. Degrees are scaled by
			// 100000 and rounded, e.g. 13.404954 becomes 1340495.
			int x0 = (int) Math.round(minLon * 100000), x1 = (int) Math.round(maxLon * 100000);
			int y0 = (int) Math.round(minLat * 100000), y1 = (int) Math.round(maxLat * 100000);
			mapObj.add(x0, y0, 0, true, false, 0);
			mapObj.add(x0, y1, 0, true, false, 0);
			mapObj.add(x1, y1, 0, true, false, 0);
			mapObj.add(x1, y0, 0, true, false, 0);
			mapObj.add(x0, y0, 0, true, false, 0);

			return new CompilableMapObject[] {mapObj};
		}
	}

	/**
	 * Reads the geometric vertices ("v x y z" lines) of a Wavefront .obj file, taking x as longitude
	 * and y as latitude in degrees. Texture and normal vertices (vt, vn), faces and comments are
	 * skipped.
	 *
	 * @return {minLon, minLat, maxLon, maxLat}, or null (logged) when the file has no vertex or a
	 *         vertex outside the WGS84 range, which means that the file is not in lon/lat.
	 */
	private double[] readVertexBoundingBox(String filePath) throws IOException {
		double minLon = Double.MAX_VALUE, minLat = Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
		int numVertices = 0;
		int lineNumber = 0;

		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				if (line.length() < 2 || line.charAt(0) != 'v' || !Character.isWhitespace(line.charAt(1)))
					continue;
				String[] tokens = line.split("\\s+");
				double lon, lat;
				try {
					lon = Double.parseDouble(tokens[1]);
					lat = Double.parseDouble(tokens[2]);
				} catch (RuntimeException ex) {
					log.error(filePath + " line " + lineNumber + ": invalid vertex \"" + line + "\", file skipped");
					return null;
				}
				if (!(lon >= -180 && lon <= 180 && lat >= -90 && lat <= 90)) {
					log.error(filePath + " line " + lineNumber + ": vertex \"" + line
							+ "\" is not a WGS84 longitude/latitude in degrees, file skipped");
					return null;
				}
				minLon = Math.min(minLon, lon);
				maxLon = Math.max(maxLon, lon);
				minLat = Math.min(minLat, lat);
				maxLat = Math.max(maxLat, lat);
				numVertices++;
			}
		}
		if (numVertices == 0) {
			log.warn(filePath + " has no vertices, file skipped");
			return null;
		}
		return new double[] {minLon, minLat, maxLon, maxLat};
	}

	/**
	 * @return the absolute path of the next .obj file (extension in any case), or null when all
	 *         roots are searched
	 */
	private String findNextFile() {
		while (!searchToDo.isEmpty()) {
			// Children are pushed to the front, so directories are walked depth-first and each
			// listing in reverse order.
			File f = new File(searchToDo.removeFirst());
			if (f.isDirectory()) {
				File[] children = f.listFiles();
				if (children == null) {
					log.warn("Cannot read directory " + f.getAbsolutePath());
					continue;
				}
				for (File c : children)
					searchToDo.addFirst(c.getAbsolutePath());
			} else if (f.getName().toLowerCase().endsWith(".obj")) {
				String p = f.getAbsolutePath();
				log.info(p + " ...");
				return p;
			}
		}
		return null;
	}

	public void cancel() throws SQLException {
		cancelled = true;
	}

	/* (non-Javadoc)
	 * @see com.velvorix.rdf_psf_lite.MapObjectQueryInterface#getColumnNames()
	 */
	public String[] getColumnNames() {
		// The names, sizes and types arrays are parallel and must keep the same length and order.
		return new String[] {"carto_id", "face_id", "feature_type", "height", "name"};
	}

	/* (non-Javadoc)
	 * @see com.velvorix.rdf_psf_lite.MapObjectQueryInterface#getColumnSizes()
	 */
	public int[] getColumnSizes() {
		return new int[] {10, 10, 10, 5, 4000};
	}

	/* (non-Javadoc)
	 * @see com.velvorix.rdf_psf_lite.MapObjectQueryInterface#getColumnTypes()
	 */
	public int[] getColumnTypes() {
		return new int[] {Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.VARCHAR};
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public Connection getConnection() {
		return map.getDatabaseConnection();
	}

	public String getQueryText() {
		return getClass().getName() + " processing: " + (rootDirs != null && rootDirs.length != 0 ? rootDirs[0] : " 3D model files");
	}
}
