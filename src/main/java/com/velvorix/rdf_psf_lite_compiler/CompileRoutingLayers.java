/*
 * Builds one routing attribute table per functional class from the road geometry tables and
 * navigation link data. It first works out which conditions belong to each link and stores them as
 * one comma-separated string per link in a temporary table. It then runs a loop for classes 1 to
 * 5. In each pass it joins the geometry keys with link, access and status data, attaches the
 * condition string and fills the layer table named by layersToCompile. The work is all done with
 * SQL tables, and every temporary table is dropped again before the method returns null.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.ResultSetFromFile;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CompileRoutingLayers extends LayersCompiler {
	@Override
	public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory, String tempDir) throws Exception {
	
		// Both divider columns are indexed before the analyze, and the later union reads the
		// TO_LINK_ID column.
		map.sqlUpdateIgnoreErrors("create index I_COND_DIV_FROM on RDF_CONDITION_DIVIDER (FROM_LINK_ID)");
		map.sqlUpdateIgnoreErrors("create index I_COND_DIV_TO on RDF_CONDITION_DIVIDER (TO_LINK_ID)");
		map.analyzeTable("RDF_CONDITION_DIVIDER");
		
		// Materialize the highest strand sequence number per condition:
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_COND_MAX_SEQ");
		map.sqlUpdate("create table RDFPL_TEMP_COND_MAX_SEQ (condition_id number(10), max_seq_num number(3))");
		// Only the strand row with the highest seq_num is used later, so each condition is filed
		// under the link at the last strand position; for example, a condition with strands 1, 2
		// and 3 is listed only on the link of strand 3.
		map.sqlUpdate("insert into RDFPL_TEMP_COND_MAX_SEQ (condition_id, max_seq_num) select condition_id, max(seq_num) as max_seq_num "+
		" from rdf_condition c, rdf_nav_strand s where c.nav_strand_id = s.nav_strand_id and condition_type in (4,7,8,12,39)"+
		" group by condition_id");
		map.commit();
		// The unique index holds because the GROUP BY gives one row per condition_id.
		map.sqlUpdate("create unique index I_RDFPL_TEMP_COND_MAX_SEQ on RDFPL_TEMP_COND_MAX_SEQ(condition_id)");
		map.analyzeTable("RDFPL_TEMP_COND_MAX_SEQ");

		// assemble conditions per link to string list

		// Conditions we are interested in are:
		//	4		Forbidden Turns
		//	7		Intersection Instructions, Lane Management
		//	8		Via Condition
		//	12		Physical Divider
		//	39		Underpass Condition

		int nRecordsExpected = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from rdf_condition"));

		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_LINK_COND");
		map.sqlUpdate("create table RDFPL_TEMP_LINK_COND (link_id number(10), condition_ids varchar(4000))");
		// Auto-commit is switched off so that the inserts are grouped into batches with explicit
		// commits, and the saved setting is put back after the final commit.
		boolean saveAutoCommit = map.getDatabaseConnection().getAutoCommit();
		map.getDatabaseConnection().setAutoCommit(false);
		// Divider ids are negated so that they can share a list with condition ids and still be
		// told apart. The ORDER BY link_id is required because the loop below writes a group each
		// time link_id changes. For example, rows (10,5), (10,-3), (11,7) give link 10 the list
		// "5,-3" in some order and link 11 the list "7".
		try (PreparedStatement selectLinkConditions = map.prepareForAnyDB("select s.link_id, c.condition_id from rdf_condition c, rdf_nav_strand s, RDFPL_TEMP_COND_MAX_SEQ m where m.condition_id = c.condition_id and m.max_seq_num = s.seq_num and c.nav_strand_id = s.nav_strand_id"+
				" union select to_link_id as link_id, -divider_id as condition_id from rdf_condition_divider order by link_id"); // Select to inspect the conditions
				PreparedStatement insertLinkConditions = map.prepareForAnyDB("insert into RDFPL_TEMP_LINK_COND (link_id, condition_ids) values " + "(?,?)");) {
			// PostgreSQL and MySQL read the result set through a temporary file
			boolean readRowsFromFile = map.getDatabaseType()==Map.DB_POSTGRESQL || map.getDatabaseType()==Map.DB_MYSQL;
			// The expected count comes from rdf_condition alone, so divider rows are not included
			// in it.
			try (ResultSet rs = readRowsFromFile ? new ResultSetFromFile("Read link conditions",selectLinkConditions.executeQuery(),map,nRecordsExpected,log,tempDir) : selectLinkConditions.executeQuery();) {
				// The -1 start value together with the empty list means the first row never
				// triggers a write.
				int prevLinkId = -1;
				String condIds = "";
				int nRecordsInserted = 0;
				while (rs.next()) {
					int linkId = rs.getInt(1);
					int condId = rs.getInt(2);
					// A change of link with a non-empty list closes the previous link's group.
					if (linkId != prevLinkId && condIds.length()>0) {
						insertLinkConditions.setInt(1, prevLinkId);
						insertLinkConditions.setString(2, condIds);
						insertLinkConditions.addBatch();
						nRecordsInserted++;
						// Every 10,000 queued rows the batch is sent and committed, and a progress
						// line is logged every 500,000 rows.
						if (nRecordsInserted % 10000 == 0) {
							insertLinkConditions.executeBatch();
							map.commit();
							if(nRecordsInserted % 500000 == 0){
								log.info("" + nRecordsInserted + " records inserted");
							}
						}
						condIds = "";
					}
					prevLinkId = linkId;
					// Ids are joined with commas and have no trailing separator.
					condIds = condIds + (condIds.length()==0 ? "" : ",") + condId;
				}
				// The last link is never followed by a change of link_id, so it is written here;
				// an empty result leaves the list empty and nothing is added.
				if (condIds.length()>0) {
					insertLinkConditions.setInt(1, prevLinkId);
					insertLinkConditions.setString(2, condIds);
					insertLinkConditions.addBatch();
				}
				// This sends the remaining rows, which are fewer than 10,000.
				insertLinkConditions.executeBatch();
			}
		}
		map.commit();
		map.getDatabaseConnection().setAutoCommit(saveAutoCommit);
		// The index can be unique because ordering by link_id gives each link exactly one group.
		map.sqlUpdate("create unique index I_RDFPL_TEMP_LINK_COND on RDFPL_TEMP_LINK_COND(link_id)");
		map.analyzeTable("RDFPL_TEMP_LINK_COND");

		map.sqlUpdate("drop table RDFPL_TEMP_COND_MAX_SEQ");

		// Class fc reads RDFPL_ROAD_GEOM_FC{fc} and writes layersToCompile[fc-1], so at least five
		// layers must be configured.
		for (int fc = 1; fc <= 5; fc++) {

			// Access flags are packed into a bit-mask

		    map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_ROUTE_ATT1");
			// This copy of the keys is indexed on link_id to speed up the join that follows.
			map.sqlUpdate("create table RDFPL_TEMP_ROUTE_ATT1(tiled_key number(20), link_id number(10))");
			map.sqlUpdate("insert into RDFPL_TEMP_ROUTE_ATT1 (tiled_key, link_id) select tiled_key, link_id from RDFPL_ROAD_GEOM_FC"+fc);
			map.commit();

			map.sqlUpdate("create index I_RDFPL_TEMP_ROUTE_ATT1 on RDFPL_TEMP_ROUTE_ATT1(link_id)");
			map.analyzeTable("RDFPL_TEMP_ROUTE_ATT1");

      	    map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_ROUTE_ATT2");
			map.sqlUpdate("create table RDFPL_TEMP_ROUTE_ATT2(tiled_key number(20), link_id number(10), "+
				"speed_category number(1), travel_direction char(1), access_mask number(10), intersection_category number(1), urban char(1))");
			// Each access flag set to 'Y' adds its own bit; for example, automobiles and trucks
			// alone give 1 + 32 = 33. The inner joins drop geometry rows that have no matching nav
			// link, access or status row.
			map.sqlUpdate("insert into RDFPL_TEMP_ROUTE_ATT2 (tiled_key, link_id, speed_category, travel_direction, access_mask, intersection_category, urban)"+
				" select tiled_key, l.link_id, speed_category, travel_direction, "+
			    "(case when automobiles       ='Y' then 1 else 0 end) + "+
				"(case when buses             ='Y' then 2 else 0 end) + "+
				"(case when taxis             ='Y' then 4 else 0 end) + "+
				"(case when carpools          ='Y' then 8 else 0 end) + "+
				"(case when pedestrians       ='Y' then 16 else 0 end) + "+
				"(case when trucks            ='Y' then 32 else 0 end) + "+
				"(case when deliveries        ='Y' then 64 else 0 end) + "+
				"(case when emergency_vehicles='Y' then 128 else 0 end) + "+
				"(case when through_traffic   ='Y' then 256 else 0 end) + "+
				"(case when tollway           ='Y' then 512 else 0 end) + "+
				"(case when boat_ferry        ='Y' then 1024 else 0 end) + "+
				"(case when rail_ferry        ='Y' then 2048 else 0 end) + "+
				"(case when controlled_access ='Y' then 4096 else 0 end) + "+
				"(case when multi_digitized   ='Y' then 8192 else 0 end) as access_mask, "+
				"intersection_category, s.urban from RDFPL_TEMP_ROUTE_ATT1 r, RDF_NAV_LINK l, RDF_ACCESS a, RDF_NAV_LINK_STATUS s "+
				"where r.link_id = l.link_id and l.access_id = a.access_id and l.status_id = s.status_id");
			map.commit();

			map.sqlUpdate("drop table RDFPL_TEMP_ROUTE_ATT1");

      	    map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_ROUTE_ATT3");
			map.sqlUpdate("create table RDFPL_TEMP_ROUTE_ATT3(tiled_key number(20), link_id number(10), speed_category number(1), travel_direction char(1), condition_ids varchar2(4000), access_mask number(10), intersection_category number(1), urban char(1))");
			// The left outer join keeps links that have no conditions, and their condition_ids is
			// null.
			map.sqlUpdate("insert into RDFPL_TEMP_ROUTE_ATT3 (tiled_key, link_id, speed_category, travel_direction, condition_ids, access_mask, intersection_category, urban)"+
					" select tiled_key, a2.link_id, speed_category, travel_direction, lc.condition_ids, access_mask, intersection_category, urban"+
					" from RDFPL_TEMP_ROUTE_ATT2 a2 left outer join RDFPL_TEMP_LINK_COND lc on a2.link_id = lc.link_id");
			map.commit();
			String tableName = layersToCompile[fc-1].tableName;
			map.sqlUpdateIgnoreErrors("drop table " + tableName);
			// tiled_key is the primary key, so a duplicate tiled_key in the geometry table fails
			// the insert. Oracle gets an index-organized table.
			map.sqlUpdate("create table " + tableName + " (tiled_key number(20) primary key, "+
					"link_id number(10), functional_class number(1), speed_category number(1), travel_direction char(1), condition_ids "+
					" varchar2(4000), access_mask number(10), intersection_category number(1), urban char(1))" +
					(map.getDatabaseType()== Map.DB_ORACLE ? " ORGANIZATION INDEX NOLOGGING PCTTHRESHOLD 50 OVERFLOW PCTFREE 0" : ""));
			// The class number is written in as a literal, and ORDER BY tiled_key loads rows in
			// key order, which suits the index-organized table used on Oracle.
			map.sqlUpdate("insert into " + tableName + " (tiled_key, link_id, functional_class, speed_category, travel_direction, condition_ids, access_mask, intersection_category, urban) "+
					"select tiled_key, link_id, " + fc + " as functional_class, speed_category, travel_direction, condition_ids, access_mask, intersection_category, urban "+
					"from RDFPL_TEMP_ROUTE_ATT3 "+
					"order by tiled_key");
			map.commit();
		}

		// These tables survive the loop, so they are dropped only after all five classes are done.
		map.sqlUpdate("drop table RDFPL_TEMP_LINK_COND");
		map.sqlUpdate("drop table RDFPL_TEMP_ROUTE_ATT2");
		map.sqlUpdate("drop table RDFPL_TEMP_ROUTE_ATT3");

		return null;
	}

	@Override
	public void compileFinish() throws SQLException{

	}
}
