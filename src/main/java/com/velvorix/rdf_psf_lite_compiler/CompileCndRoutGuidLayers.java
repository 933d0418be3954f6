/*
 * Builds routing and guidance condition-point tables, one for each of RDFPL_ROAD_GEOM_FC1 to FC5.
 * Condition rows per link are first gathered into RDFPL_TEMP_CND_LINKS from three unioned sources:
 * strand conditions, lane conditions of type 13 and dividers. That table is then joined with each
 * geometry table to fill RDFPL_ROUTGUID_CND_FC1..5 and is dropped at the end. compilePrepare
 * returns null and compileFinish does nothing, so all output lives in these tables.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

/**
 * Compiles condition points layers for Routing and Guidance
 */
public class CompileCndRoutGuidLayers extends LayersCompiler {

	@Override
	public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory,
			String tempDirectoryName) throws Exception {

		//Prepare temporary table with condition signs for links
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_CND_LINKS");
		// The other condition compilers use the same scratch table name, so runs against one
		// database must not overlap. AT_REF is 1 when the strand or lane node is the link's
		// reference node, 0 when it is the non-reference node, and -1 otherwise. Divider rows
		// always get -1, with SEQ_NUM 0 for the from-link and 1 for the to-link.
		map.sqlUpdate("create table RDFPL_TEMP_CND_LINKS"
				+ " (CONDITION_ID number(10), LINK_ID number(10), AT_REF number(1), CONDITION_TYPE number(10), SEQ_NUM number(10))");
		
		// Pure condition points
		map.sqlUpdate("insert into RDFPL_TEMP_CND_LINKS (CONDITION_ID, LINK_ID, AT_REF, CONDITION_TYPE, SEQ_NUM) "
				+ "select CONDITION_ID, RDF_NAV_STRAND.LINK_ID, "
				+ "case "+ 
				    "when RDF_LINK.REF_NODE_ID = RDF_NAV_STRAND.NODE_ID then 1 " + 
				    "when RDF_LINK.NONREF_NODE_ID = RDF_NAV_STRAND.NODE_ID then 0 " + 
					"else -1 end as AT_REF "+
				", CONDITION_TYPE, SEQ_NUM  "+
				"from RDF_NAV_STRAND " + 
				"inner join RDF_CONDITION on RDF_NAV_STRAND.NAV_STRAND_ID = RDF_CONDITION.NAV_STRAND_ID " +
				"inner join RDF_LINK on RDF_NAV_STRAND.LINK_ID = RDF_LINK.LINK_ID " +
				"where "
				+ "CONDITION_TYPE in (4, 5, 7, 8, 9, 14, 20, 39) "
				+ "union "
				//LANE conditions
				+ "select distinct rdf_condition.CONDITION_ID, RDF_LANE.LINK_ID, "
				+ "case "
				+   "when RDF_LINK.REF_NODE_ID = RDF_LANE_NAV_STRAND.NODE_ID then 1 "
				+   "when RDF_LINK.NONREF_NODE_ID = RDF_LANE_NAV_STRAND.NODE_ID then 0 " 
				+   "else -1 end as AT_REF "
				+   ", CONDITION_TYPE, SEQ_NUM "
				+ "from rdf_condition "
				+ "inner join rdf_lane_nav_strand on rdf_condition.condition_id = rdf_lane_nav_strand.condition_id "
				+ "inner join rdf_lane on rdf_lane_nav_strand.lane_id = rdf_lane.lane_id "
				+ "inner join rdf_link on rdf_lane.link_id = rdf_link.link_id " +
				"where "
				+ "condition_type = 13 "
				+ "union "
				// dividers
				+ "select CONDITION_ID, LINK_ID, -1 AS AT_REF, CONDITION_TYPE, SEQ_NUM from "
				+ "( "
				+ "	select FROM_LINK_ID as LINK_ID, NODE_ID, DIVIDER_ID as CONDITION_ID, CONDITION_TYPE, 0 as SEQ_NUM from RDF_CONDITION_DIVIDER "
				+ "	union "
				+ "	select TO_LINK_ID as LINK_ID, null as NODE_ID, DIVIDER_ID as CONDITION_ID, CONDITION_TYPE, 1 as SEQ_NUM from RDF_CONDITION_DIVIDER "
				+ ") DIVIDERS");
		// The commit is placed after the fill and before the index build.
		map.commit();
		// The LINK_ID index serves the five joins with the geometry tables below.
		map.sqlUpdate("create index IDX_CND_LINKS on RDFPL_TEMP_CND_LINKS (LINK_ID);");
		map.commit();
		
		
		// Each pass handles one geometry table, so a link present in several of them yields its
		// conditions in each matching output table.
		for (int i = 1; i <= 5; i++) {
		
			// On Oracle the table is index-organized and NOLOGGING. Its primary key (TILED_KEY,
			// CONDITION_ID, SEQ_NUM) makes the insert fail if the join produces the same triple
			// twice.
			map.sqlUpdateIgnoreErrors("drop table RDFPL_ROUTGUID_CND_FC" + i);

			// condition points for links		
			map.sqlUpdate( 
						"create table RDFPL_ROUTGUID_CND_FC" + i + "(" +
								"CONDITION_ID number(10), " +
								"TILED_KEY number(20), " +
								"AT_REF number(1), " +							
								"FEATURE_TYPE number(10), " +
								"SEQ_NUM NUMBER(3), " +
								"constraint T_PK_RG_CND_FC" + i + " primary key (TILED_KEY, CONDITION_ID, SEQ_NUM)" +
							  ") " + (map.getDatabaseType() == Map.DB_ORACLE ? "ORGANIZATION INDEX NOLOGGING PCTTHRESHOLD 50 OVERFLOW PCTFREE 0" : ""));
			
			// The inner join keeps only conditions whose link appears in this geometry table, and
			// the ordering matches the primary key.
			map.sqlUpdate("insert into RDFPL_ROUTGUID_CND_FC" + i + " " +
							"SELECT l.CONDITION_ID as CONDITION_ID, " +
							       "g.TILED_KEY, " +
							       "l.AT_REF as AT_REF, " +							
							       "l.CONDITION_TYPE as FEATURE_TYPE, " +
							       "l.SEQ_NUM as SEQ_NUM " +				       
							       "from RDFPL_TEMP_CND_LINKS l " +
							       "inner join RDFPL_ROAD_GEOM_FC" + i + " g on l.LINK_ID = g.LINK_ID " +
							       "order by g.TILED_KEY, l.CONDITION_ID, l.SEQ_NUM");
			// Committing per table keeps finished tables when a later one fails.
			map.commit();
		}
		
		// The scratch table is removed once all five tables are filled.
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_CND_LINKS");
		
		return null;
	} 

	@Override
	public void compileFinish() throws SQLException {
		
	}	

}
