/*
 * Loads a delivered spline control-point text file into a staging table, then for each of five
 * functional classes builds a table that packs each road link's control points as comma-separated
 * offsets from that link's first point. compilePrepare must run the file search, which may unzip
 * archives into tempDir, before the import; it then indexes the staging table and builds the class
 * tables from it. The search and compilePrepare share splineFile and unpacking, which the
 * recursive search calls set. compileFinish does no work.
 */
package com.velvorix.rdf_psf_lite_compiler.ADAS;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CompileLinkSplineLayers extends LayersCompiler {
	/**
	 * Set by findSplineFileInDirectory; a later match overwrites an earlier one, so the last
	 * matching file visited wins.
	 */
	private String splineFile;
	/**
	 * Marks that a zip was extracted, so the search runs once more over tempDir if no spline file
	 * was found.
	 */
	private boolean unpacking = false;
	
	/**
	 * Creates the link spline layers from the delivered spline control point file
	 */
	@Override
	public MapObjectQueryInterface compilePrepare(String[] astrFileRootDirectories, String tempDir) throws Exception {
		
		/*
		 * Create the TEMP_LINK_SPLINES table from the delivered file
		 */
			
		map.sqlUpdateIgnoreErrors("drop table TEMP_LINK_SPLINES");
		String s = "create table TEMP_LINK_SPLINES(REC_ID number(10), LINK_PVID number(10), CONTROL_POINT_SEQ_NR number(1), LATITUDE varchar2(20), LONGITUDE varchar2(20), HEIGHT varchar2(20))"+(map.getDatabaseType()==Map.DB_ORACLE ? " nologging" : "");
		map.sqlUpdate(s);
		// This must run before importFile, which reads the path that the search stores in
		// splineFile. It is checked once the whole tree has been searched.
		findSplineFileInDirectory(astrFileRootDirectories[0], tempDir);
		if (splineFile == null) throw new Exception("Can't find link splines/curves file under " + astrFileRootDirectories[0]);
		importFile(splineFile, "TEMP_LINK_SPLINES");
		// The per-link query in the loop below filters on LINK_PVID, so this index serves one
		// lookup per road link.
		map.sqlUpdate("CREATE INDEX I_TMPLNKSPLNS_LNKID on TEMP_LINK_SPLINES(LINK_PVID)");
		map.analyzeTable("TEMP_LINK_SPLINES");

		/*
		 * Create the RDFPL_LINK_SPLINES_FCx tables
		 */
		for (int fc=1; fc<=5; fc++) {	
			map.sqlUpdateIgnoreErrors("drop table RDFPL_LINK_SPLINES_FC" + fc);
			s = "create table RDFPL_LINK_SPLINES_FC"+fc+"("+
					"TILED_KEY number(20), " +
					"LINK_ID number(10), " +
					"MIN_HPX number(12), " +
					"MIN_HPY number(12), " +
					"MIN_HPZ number(12), " +
					"NUM_CURVES number(5), " +
					"CP0_X varchar2(4000 byte), " +
					"CP0_Y varchar2(4000 byte), " +
					"CP1_X varchar2(4000 byte), " +
					"CP1_Y varchar2(4000 byte), " +
					"CP2_X varchar2(4000 byte), " +
					"CP2_Y varchar2(4000 byte), " +
					"CP3_X varchar2(4000 byte), " +
					"CP3_Y varchar2(4000 byte), " +	
					"PRIMARY KEY(TILED_KEY) "+

					")" + (map.getDatabaseType()==Map.DB_ORACLE ? " ORGANIZATION INDEX PCTTHRESHOLD 50 OVERFLOW PCTFREE 0 NOLOGGING" : "");
			map.sqlUpdate(s);

			try(
					PreparedStatement linkSetStatement = map.prepareForAnyDB("select TILED_KEY, LINK_ID from RDFPL_ROAD_GEOM_FC" + fc);
					PreparedStatement collectlinkSplineDefsStatement = map.prepareForAnyDB("select CONTROL_POINT_SEQ_NR, LATITUDE, LONGITUDE, HEIGHT from TEMP_LINK_SPLINES where LINK_PVID = ? order by REC_ID");
					PreparedStatement insertlinkSplineStatement = map.prepareForAnyDB("insert into RDFPL_LINK_SPLINES_FC"+fc+"(TILED_KEY, LINK_ID, MIN_HPX, MIN_HPY, MIN_HPZ, NUM_CURVES, CP0_X, CP0_Y, CP1_X, CP1_Y, CP2_X, CP2_Y, CP3_X, CP3_Y) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
					){
					try (ResultSet linkSet = linkSetStatement.executeQuery()){
						// With auto-commit off, the commit after each link's insert is what
						// persists the rows.
						map.getDatabaseConnection().setAutoCommit(false);
						while (linkSet.next()) {
							int linkID = linkSet.getInt("LINK_ID");
							long tiledKey = linkSet.getLong("TILED_KEY");
							collectlinkSplineDefsStatement.setInt(1, linkID);
							// A link with no spline records still gets a row, with empty strings
							// here, NUM_CURVES 0 and the minimum columns left at
							// Integer.MAX_VALUE.
							String CP0_X_ARRAY = new String();
							String CP0_Y_ARRAY = new String();
							String CP1_X_ARRAY = new String();
							String CP1_Y_ARRAY = new String();
							String CP2_X_ARRAY = new String();
							String CP2_Y_ARRAY = new String();
							String CP3_X_ARRAY = new String();
							String CP3_Y_ARRAY = new String();
							try (ResultSet linkSplineDefsResultset = collectlinkSplineDefsStatement.executeQuery()){
								int numCurves = 0;
								int numRecords = 0;
								int minLat = Integer.MAX_VALUE;
								int minLon = Integer.MAX_VALUE;
								long minHeight = Integer.MAX_VALUE;
								while (linkSplineDefsResultset.next()) {
									int controlPointSeqNr = linkSplineDefsResultset.getInt("CONTROL_POINT_SEQ_NR");
									String lat = linkSplineDefsResultset.getString("LATITUDE");
									String lon = linkSplineDefsResultset.getString("LONGITUDE");
									String height = linkSplineDefsResultset.getString("HEIGHT");
									numRecords += 1;
									// Degrees are scaled by 10^7 and rounded to integers, so "1.5" becomes
									// 15000000. Height uses the same factor, in a long as it passes the int
									// range above 214.7.
									int curLat = (int) Math.round(Double.valueOf(lat) * 10000000);
									int curLon = (int) Math.round(Double.valueOf(lon) * 10000000);
									long curHeight = Math.round(Double.valueOf(height) * 10000000);
									// The first record by REC_ID, which is file order, becomes the
									// origin, so it stores offset 0; a later longitude of 1.500001
									// gives 15000010 minus 15000000, stored as "10".
									if (numRecords == 1) {
										minLat = curLat;
										minLon = curLon;
										minHeight = curHeight;
									}
									// The sequence number chooses which X/Y array pair receives
									// the offset; a record with a number outside 0 to 3 still
									// counts in numRecords but is stored nowhere.
									if (controlPointSeqNr == 0) {
										CP0_X_ARRAY += (CP0_X_ARRAY.length() == 0 ? "" : ",") + Integer.toString(curLon - minLon);
										CP0_Y_ARRAY += (CP0_Y_ARRAY.length() == 0 ? "" : ",") + Integer.toString(curLat - minLat);
									}
									if (controlPointSeqNr == 1) {
										CP1_X_ARRAY += (CP1_X_ARRAY.length() == 0 ? "" : ",") + Integer.toString(curLon - minLon);
										CP1_Y_ARRAY += (CP1_Y_ARRAY.length() == 0 ? "" : ",") + Integer.toString(curLat - minLat);
									}
									if (controlPointSeqNr == 2) {
										CP2_X_ARRAY += (CP2_X_ARRAY.length() == 0 ? "" : ",") + Integer.toString(curLon - minLon);
										CP2_Y_ARRAY += (CP2_Y_ARRAY.length() == 0 ? "" : ",") + Integer.toString(curLat - minLat);
									}
									if (controlPointSeqNr == 3) {
										CP3_X_ARRAY += (CP3_X_ARRAY.length() == 0 ? "" : ",") + Integer.toString(curLon - minLon);
										CP3_Y_ARRAY += (CP3_Y_ARRAY.length() == 0 ? "" : ",") + Integer.toString(curLat - minLat);
									}
								}	
								// Four control points make one curve: for example, 8 records give
								// 2 curves, and 9 records also give 2, because integer division
								// drops the remainder.
								numCurves = numRecords / 4;
								insertlinkSplineStatement.setLong(1, tiledKey);
								insertlinkSplineStatement.setInt(2, linkID);
								// X columns take longitude and Y columns take latitude, matching
								// how the CPn_X and CPn_Y arrays are filled above.
								insertlinkSplineStatement.setInt(3, minLon);
								insertlinkSplineStatement.setInt(4, minLat);
								insertlinkSplineStatement.setLong(5, minHeight);
								insertlinkSplineStatement.setInt(6, numCurves);
								insertlinkSplineStatement.setString(7, CP0_X_ARRAY);
								insertlinkSplineStatement.setString(8, CP0_Y_ARRAY);
								insertlinkSplineStatement.setString(9, CP1_X_ARRAY);
								insertlinkSplineStatement.setString(10, CP1_Y_ARRAY);
								insertlinkSplineStatement.setString(11, CP2_X_ARRAY);
								insertlinkSplineStatement.setString(12, CP2_Y_ARRAY);
								insertlinkSplineStatement.setString(13, CP3_X_ARRAY);
								insertlinkSplineStatement.setString(14, CP3_Y_ARRAY);
								insertlinkSplineStatement.executeUpdate();
								map.commit();
							}
						}
					}
					
			}
		}
		return null;
	}
	
	/**
	 * Process the tree directory and establish the path to the ADAS spline file.
	 * Unzip any zip files found along the way.
	 */
	public void findSplineFileInDirectory(String currentDirectory, String tempDir) throws Exception {
		File currentDir = new File(currentDirectory);
		if (!currentDir.isDirectory()) {
			throw new Exception("Specified file path is not a directory: " + currentDirectory);
		} else {
			// A directory that cannot be listed gives null and is passed over.
			File[] files = java.util.Objects.requireNonNullElse(currentDir.listFiles(), new File[0]);
			for (File f : files) {
				if (f.isDirectory()) {
					findSplineFileInDirectory(f.getAbsolutePath(), tempDir);
				} else {
					String n = f.getName().toUpperCase();
					// n is already upper-cased, so the prefix and the .TXT suffix match in any
					// letter case.
					if (n.toUpperCase().startsWith("ADAS_SPLINE") && n.toUpperCase().endsWith(".TXT")) {
						splineFile = currentDirectory + File.separator + f.getName();
					} else if (n.endsWith(".ZIP")) {
						log.info("Unzipping " + f.getAbsolutePath() + "...");
						unpacking = true;
						try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(f)))){
							ZipEntry zEntry;
							while ((zEntry = zin.getNextEntry()) != null) {
								String path = zEntry.getName();
								// The first path component is stripped, so "top/dir/a.txt" lands
								// at tempDir/dir/a.txt; an entry for the top folder itself becomes
								// empty and is skipped. A name with no slash is kept whole, since
								// indexOf gives -1.
								path = path.substring(path.indexOf("/") + 1);
								if (path.length() == 0) continue;
								if (path.endsWith("/")) {
									entryTarget(tempDir, path).mkdirs();
								} else {
									try (OutputStream os = new BufferedOutputStream(new FileOutputStream(entryTarget(tempDir, path)))){
										byte[] buf = new byte[4096];
										int count;
										// read returns data only up to the end of the current
										// entry, so each output file receives exactly one entry's
										// bytes.
										while ((count = zin.read(buf)) > 0) {
											os.write(buf, 0, count);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// This check runs at the end of every call, nested ones included; the flag is cleared
		// before the rescan so that the rescan does not start again straight away.
		if (splineFile == null && unpacking) {
			unpacking = false;
			findSplineFileInDirectory(tempDir, tempDir);
			
		}
				
	}
	
	/**
	 * Resolves a zip entry path against the unpack directory, requiring it to stay inside that directory
	 */
	private static File entryTarget(String tempDir, String path) throws IOException {
		// Canonical paths resolve ".." and symbolic links, so an entry such as "../x" that
		// resolves outside tempDir is rejected.
		File base = new File(tempDir, "").getCanonicalFile();
		File target = new File(tempDir, path).getCanonicalFile();
		// Path.startsWith compares whole name elements, so a base of /tmp/a does not admit
		// /tmp/ab.
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("Zip entry is outside of the target directory: " + path);
		}
		return target;
	}
	
	/**
	 * Loop through the specified CSV file and load each record into the specified table
	 */
	public void importFile(String fileName, String tableName) throws SQLException, IOException {
		String s = "insert into " + tableName + " (REC_ID, LINK_PVID, CONTROL_POINT_SEQ_NR, LATITUDE, LONGITUDE, HEIGHT) values (?,?,?,?,?,?)";
		try (PreparedStatement pstmt = map.prepareForAnyDB(s)){
			// The caller's auto-commit setting is saved here and restored once the file has been
			// read.
			boolean saveAutocommit = map.getDatabaseConnection().getAutoCommit();
			map.getDatabaseConnection().setAutoCommit(false);
			try (BufferedReader f = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "ISO-8859-1"))){ 

				// Data lines hold LINK_PVID, sequence number, latitude, longitude and an optional
				// height; a line without a height stores "0.0".
				f.readLine(); // read off first line. Column headers.
				String l;
				int n = 0; 
				while ((l = f.readLine()) != null) {
					// empty lines still count towards the record number
					if (l.length() != 0) {
						// String.split drops trailing empty fields, so "1,0,2,3," yields 4 values
						// and is accepted without a height.
						String[] attrVals = l.split(",");
						if (attrVals.length != 4 && attrVals.length != 5) {
							throw new SQLException("Input file line has invalid number of columns:\n" + l);
						}
						
						// REC_ID is the 1-based line number after the header, with empty lines
						// counted, which lets "order by REC_ID" reproduce file order.
						pstmt.setInt(1, n+1);
						pstmt.setInt(2, Integer.valueOf(attrVals[0]));
						pstmt.setInt(3, Integer.valueOf(attrVals[1]));
						pstmt.setString(4, attrVals[2]);
						pstmt.setString(5, attrVals[3]);
						pstmt.setString(6, attrVals.length == 5 ? attrVals[4] : "0.0");
						pstmt.addBatch();
						// The flush keys on the line count, not the batch size, so a batch holds
						// fewer than 10000 rows when empty lines fall within it.
						if (((n+1) % 10000) == 0) {
							pstmt.executeBatch();
							map.commit();
							log.debug((n+1)+" records imported");
						}
					}
				
					n++;
				}
				// Sends and commits the rows still in the batch after the last full block of
				// 10000.
				pstmt.executeBatch();
				map.commit();
				// n includes empty lines, so this figure can exceed the number of rows inserted.
				log.info(n+" records imported");
			}
			map.getDatabaseConnection().setAutoCommit(saveAutocommit);
		}
	}
	
	@Override
	public void compileFinish() throws SQLException {
	}
	

}
