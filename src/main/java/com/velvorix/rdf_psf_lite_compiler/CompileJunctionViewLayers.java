/*
 * Builds a table of the Junction View and Sign as Real files found under the given root
 * directories, then returns a query that pairs each type-20 condition inside the map boundary with
 * its node position and the names of its two owned files. compilePrepare stores the roots, fills
 * RDFPL_JVSAR_FILES and commits. compileFinish depends on that table: it compares it with the
 * compiled layer table and reports the files that no condition references.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.util.FindFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class CompileJunctionViewLayers extends LayersCompiler {
	/**
	 * Root directories kept from compilePrepare so the recursive scan can turn absolute file paths
	 * into paths relative to them.
	 */
	private String[] fileRootDirectories;
	
	@Override
	public MapObjectQueryInterface compilePrepare(String[] fileRootDirectories, String tempDir) throws Exception {
		this.fileRootDirectories = fileRootDirectories;
		Connection con = map.getDatabaseConnection();
		con.setAutoCommit(true);
		
		// Dropping first and ignoring the error when the table is absent lets a rerun start with
		// an empty file table.
		map.sqlUpdateIgnoreErrors("drop table RDFPL_JVSAR_FILES");		
		String sql = "CREATE TABLE RDFPL_JVSAR_FILES ( " +
				" FILE_NAME VARCHAR2(70) NOT NULL" +
				" , FILE_PATH VARCHAR2(800) NOT NULL "
				+ ")";
		map.sqlUpdate(sql);		
		// DDL runs in auto-commit mode, and auto-commit is then switched off so the file inserts
		// are committed in batches.
		con.setAutoCommit(false);
		
		PreparedStatement insert = map.prepareForAnyDB("insert into RDFPL_JVSAR_FILES (FILE_NAME, FILE_PATH) VALUES ( ? , ? )");
		
		File[] rootDirs = new File[fileRootDirectories.length];
		for (int i = 0; i < rootDirs.length; i++)
			rootDirs[i] = new File(fileRootDirectories[i].trim());
		
		int numFiles;
		// The insert statement is closed even when the scan throws, for example on a zip file.
		try {
			numFiles = scanFilesAndFillFileTable(con, insert, rootDirs);
		} finally {
			insert.close();
		}
		log.info(numFiles + " files inserted into RDFPL_JVSAR_FILES");
		
		// Under JDBC rules, switching auto-commit back on commits the inserts made after the last
		// 10000-row batch.
		con.setAutoCommit(true);
		map.commit();
		
		// Boundary edges are scaled by 100000 and rounded to match the integer lon and lat
		// columns, e.g. a left edge of 8.123456 becomes 812346.
		int minx = (int) Math.round(map.getBoundary().left*100000.0);
		int maxx = (int) Math.round(map.getBoundary().right*100000.0);
		int miny = (int) Math.round(map.getBoundary().bottom*100000.0);
		int maxy = (int) Math.round(map.getBoundary().top*100000.0);
		
		// The estimate counts every type-20 condition and ignores the boundary and file joins, so
		// it can exceed the rows the query returns.
		estimatedNumMapObjects = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from RDF_CONDITION where condition_type = 20"));
		// The inner joins on RDF_FILE keep only conditions that own a file of each of the two file
		// types, and seq_num 0 picks the strand node whose position becomes the object position.
		sql = "select distinct n.lon \n" +
				"     , n.lat \n" +
				"     , n.zlevel \n" +
				"     , n.zlevel \n" +
				"     , 8888890 as feature_type \n" +
				"     , 8888890 as feature_type \n" +
				"     , c.condition_id \n" +
				"     , fleJV.FILE_NAME JV_FILE \n" +
				"     , fleSAR.FILE_NAME SAR_FILE \n" +
				"  from rdf_condition c \n" +
				" inner join rdf_nav_strand ns on c.nav_strand_id = ns.nav_strand_id \n" +
				" inner join rdf_node n on ns.node_id = n.node_id \n" +
				"  left join RDF_FILE_FEATURE fftJV on c.CONDITION_ID = fftJV.FEATURE_ID and fftJV.OWNER = 'O' \n" +
				" inner join RDF_FILE fleJV on fftJV.FILE_ID = fleJV.FILE_ID and fleJV.FILE_TYPE = 34 \n" +
				"  left join RDF_FILE_FEATURE fftSAR on c.CONDITION_ID = fftSAR.FEATURE_ID and fftSAR.OWNER = 'O' \n" +
				" inner join RDF_FILE fleSAR on fftSAR.FILE_ID = fleSAR.FILE_ID and fleSAR.FILE_TYPE = 25 \n" +
				" where c.condition_type = 20 and ns.seq_num = 0 \n" +
				"   and lon >= " + minx + " and lon <= " + maxx + " and lat >= " + miny + " and lat <= " + maxy;

		return new MapObjectQuery(map, sql, layersToCompile, true, true, false, tempDir);
	}

	@Override
	public void compileFinish() throws Exception {
//list the JV & SaR files not referenced in RDF

		List<String> unusedFiles = new ArrayList<String>();
		// File names were stored upper-cased, so the layer's JV_FILE and SAR_FILE values are
		// upper-cased before matching; a path counts as unused when no compiled row names its file
		// in either column.
		PreparedStatement selectUnusedFiles = map.prepareForAnyDB(
				"select FILE_PATH from RDFPL_JVSAR_FILES f where not exists ( " +
				"  select 1 from " + layersToCompile[0].tableName + " l " +
				"  where f.FILE_NAME in (upper(l.JV_FILE), upper(l.SAR_FILE))" +
				")");
		ResultSet rs = selectUnusedFiles.executeQuery();
		while (rs.next())
			unusedFiles.add(rs.getString(1));
		rs.close();
		selectUnusedFiles.close();

		try {
		if (!unusedFiles.isEmpty()) {
			// The list goes to the working directory, and an open that fails for lack of
			// permission is caught below so that the list goes to the log instead.
			try (FileOutputStream os = new FileOutputStream("unused_jv_sar_files.txt")) {
				for (String fp : unusedFiles) {
					// CSS files and names ending in JV_SKY.SVG are left out of the listing, but
					// the logged count still includes them.
					if (!fp.toUpperCase().endsWith(".CSS") && !fp.toUpperCase().endsWith("JV_SKY.SVG"))
					    os.write(("unused_file " + fp + " can_be_removed\n").getBytes("ISO-8859-1"));
				}
			}
			log.warn("\nThe " + unusedFiles.size() + " unused JV & SaR files are listed in file 'unused_jv_sar_files.txt'\n");
		}
		}
		catch (java.io.FileNotFoundException ee) {
			// Only an access-denied open (Windows and Linux message) falls back to logging; any other
			// FileNotFoundException is rethrown.
			if (!ee.getMessage().contains("(Access is denied)") && !ee.getMessage().contains("(Permission denied)"))
				throw ee;

//no write access to the output file, so the list goes to the log
			for (String fp : unusedFiles) {
				if (!fp.toUpperCase().endsWith(".CSS") && !fp.toUpperCase().endsWith("JV_SKY.SVG"))
					log.warn("unused_file " + fp + " can_be_removed");
			}
			log.warn("\nThe " + unusedFiles.size() + " unused JV & SaR files are listed is the log messages only");
		}
	}
	
	
	/**
	 * Walks the given files and directories depth-first, inserting one row per regular file and
	 * returning the number inserted across all nested calls.
	 */
	private int scanFilesAndFillFileTable(Connection con, PreparedStatement insert, File... dirs) throws Exception {
		int numFiles = 0;
		
		for (File file : dirs) {
			if (file.isDirectory()) {
				log.info("Scanning \"" + file + "\" for Junction View and Sign as Real files...");
				numFiles += scanFilesAndFillFileTable(con, insert, file.listFiles());
			}
			else {
				// A zip anywhere under the roots stops the whole compile.
				if (file.getName().toUpperCase().endsWith(".ZIP"))
					throw new Exception("JV / SaR files must be unzipped, because CSS include doesn't work otherwise");
				
			    // When no relative path can be formed, the absolute path is stored instead, and
			    // the file is skipped only if that path is empty or does not exist.
			    String filePath = FindFiles.getRelativePath(fileRootDirectories, file.getAbsolutePath());
				if (filePath == null || filePath.length() == 0) {
					log.fatal("FindFiles.getRelativePath(" + fileRootDirectories[0] + ", " + file.getName() + ") = " + filePath + "\n\t while file.getName()=" + file.getName() + " and file.getAbsolutePath()=" + file.getAbsolutePath());
					filePath = file.getAbsolutePath();
					if (filePath == null || filePath.length() == 0 || !(new File(filePath)).exists())
						continue;
				}

				insert.setString(1, file.getName().toUpperCase());
				insert.setString(2, filePath);
				
				insert.executeUpdate();
				numFiles++;
				// The modulo test uses this call's running total, which includes counts returned
				// by nested directories, so commits come roughly, not exactly, every 10000
				// inserts.
				if (numFiles % 10000 == 0)
					map.commit();
			}
		}
		
		return numFiles;
	}
}
