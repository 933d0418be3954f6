/*
 * Builds, for each of five layers, a table that maps each tiled key to the TMC codes of its road
 * link. compilePrepare reads rdf_link_tmc sorted by link id. It joins each link's codes into one
 * comma-separated string and batch-inserts one row per link into the temporary table
 * RDFPL_TEMP_LINK_TMC. That table is then indexed and joined with each RDFPL_ROAD_GEOM_FC1..5
 * table to fill the layer table named in layersToCompile, and afterwards it is dropped.
 * compileFinish does nothing.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.ResultSetFromFile;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CompileTmcLayer extends LayersCompiler {

	@Override
	public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory, String tempDir) throws Exception {
		//get all location codes and directions for all links and place into a single field sorted by link id 
		log.info ("Collecting tmc lists per link");
		
		// The count only tells ResultSetFromFile how many rows to expect when reading through a
		// temporary file.
		int numRecordsExpected = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from rdf_link_tmc"));

		// Auto-commit is switched off so that rows are committed in batches of 10000, and the
		// saved setting is restored once loading ends.
		boolean autoCommitSave = map.getDatabaseConnection().getAutoCommit();
		map.getDatabaseConnection().setAutoCommit(false);
		
		// The drop ignores errors, so a first run with no leftover table still goes on to the
		// create.
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_LINK_TMC");
		map.sqlUpdate("create table RDFPL_TEMP_LINK_TMC (link_id number(10), tmcs varchar(4000))");
		
		try (	 
				PreparedStatement selectLinkTmcs = map.prepareForAnyDB(
						"select link_id, ebu_country_code, location_table_nr, tmc_path_direction, location_code, road_direction from rdf_link_tmc order by link_id"
								);
				PreparedStatement insertLinkTmcs = map.prepareForAnyDB("insert into RDFPL_TEMP_LINK_TMC (link_id, tmcs) values (?,?)")
			) {
			
				try (
					//PostgreSQL and MySQL are read through a temporary file
					ResultSet rs = 
							(map.getDatabaseType()==Map.DB_POSTGRESQL || map.getDatabaseType()==Map.DB_MYSQL) ? new ResultSetFromFile("Read link tmcs", selectLinkTmcs.executeQuery(), map, numRecordsExpected, log, tempDir) : selectLinkTmcs.executeQuery();
				) {

					//need to store only for 1 link so can be simple string because records are sorted by link id
					int currLinkId = -1;
					String currTmcs = "";
					
					int nRecordsInserted = 0;
					
					while (rs.next()) {
						int linkId = rs.getInt(1);
						int locTabNr = rs.getInt(3);
						// A location table number above 99 stops the whole compile with an
						// exception.
						if (locTabNr>99)
							throw(new Exception("Location table number > 99"));
						// The code is the five columns concatenated with no separator; for example
						// "D", 1, "+", 12345, "P" gives "D1+12345P".
						String tmc = rs.getString(2) + rs.getInt(3) + rs.getString(4) + rs.getInt(5) + rs.getString(6);
						
						// A change of link id flushes the string collected so far. This relies on
						// the ORDER BY link_id; unsorted rows would insert a link twice and break
						// the unique index created after loading.
						if (linkId != currLinkId && !currTmcs.isEmpty()) {
							//store previous value of currTmcs for previous link
							insertLinkTmcs.setInt(1, currLinkId);
							insertLinkTmcs.setString(2, currTmcs);
							insertLinkTmcs.addBatch();
							nRecordsInserted++;
							// Every 10000 queued rows the batch is executed and committed, and
							// progress is logged every 500000.
							if (nRecordsInserted%10000==0) {
								insertLinkTmcs.executeBatch();
								map.commit();
								if (nRecordsInserted%500000==0) 
									log.info(nRecordsInserted + " records inserted");
							}
							currTmcs = "";
						}
						
						currLinkId = linkId;
						// Codes are appended with a comma between them, so a link with codes A and
						// B stores "A,B".
						currTmcs += (currTmcs.isEmpty() ? "" : ",") + tmc;
					}
					
					//store last record if not written before
					if (!currTmcs.isEmpty()) {
						insertLinkTmcs.setInt(1, currLinkId);
						insertLinkTmcs.setString(2, currTmcs);
						insertLinkTmcs.addBatch();
					}
					
					// Sends whatever is still queued, which is fewer than 10000 rows.
					insertLinkTmcs.executeBatch();
				}
			
		}

		map.commit();
		map.getDatabaseConnection().setAutoCommit(autoCommitSave);

		map.sqlUpdate("create unique index I_RDFPL_TEMP_LINK_TMC on RDFPL_TEMP_LINK_TMC(link_id)");
		map.analyzeTable("RDFPL_TEMP_LINK_TMC");
		
		//group tmcs into the right file and TILED_KEY
		for (int fc=1; fc<=5; fc++) {
			String tableName = layersToCompile[fc-1].tableName;
			map.sqlUpdateIgnoreErrors("drop table " + tableName);
			// On Oracle the table is index-organized on tiled_key; other databases get a plain
			// table.
			map.sqlUpdate("create table " + tableName + " (tiled_key number(20) primary key, tmcs varchar(1000))" + (map.getDatabaseType()==Map.DB_ORACLE ? " ORGANIZATION INDEX NOLOGGING PCTTHRESHOLD 50 OVERFLOW PCTFREE 0" : ""));
			// The inner join drops geometry rows whose link has no TMC code. Because tiled_key is
			// the primary key, each tiled key may match only one link.
			map.sqlUpdate("insert into " + tableName + " (tiled_key, tmcs) " +
					"select g.TILED_KEY, t.tmcs " +
					"from RDFPL_ROAD_GEOM_FC" + fc + " g join RDFPL_TEMP_LINK_TMC t on g.link_id = t.link_id " +
					"order by g.TILED_KEY");
			map.commit();
		}
		
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_LINK_TMC");
		
		return null;
	}

	@Override
	public void compileFinish() throws SQLException {
	}

}
