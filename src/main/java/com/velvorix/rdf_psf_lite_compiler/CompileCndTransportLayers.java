/*
 * Builds transport condition-point tables RDFPL_TRANSPORT_CND_FC1..5 from conditions of types 23,
 * 25, 26 and 27. The matching strand conditions are staged per link in the shared scratch table
 * RDFPL_TEMP_CND_LINKS. That table is indexed on LINK_ID and joined with each RDFPL_ROAD_GEOM_FC
 * table, then dropped. compilePrepare returns null and compileFinish is empty, so these tables are
 * the whole output.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

/**
 * Compiles condition points layers
 */
public class CompileCndTransportLayers extends LayersCompiler {

	@Override
	public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory,
			String tempDirectoryName) throws Exception {

		//Prepare temporary table with condition signs for links
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_CND_LINKS");
		// Other condition compilers recreate the same scratch table, so their runs must not
		// overlap on one database. AT_REF is 1, 0 or -1 depending on whether the strand node is
		// the link's reference node, non-reference node or neither.
		map.sqlUpdate("create table RDFPL_TEMP_CND_LINKS"
				+ " (CONDITION_ID number(10), LINK_ID number(10), AT_REF number(1), CONDITION_TYPE number(10), SEQ_NUM number(10))");
		
		// Pure condition points
		map.sqlUpdate("insert into RDFPL_TEMP_CND_LINKS (CONDITION_ID, LINK_ID, AT_REF, CONDITION_TYPE, SEQ_NUM) "
				+ "select CONDITION_ID, RDF_NAV_STRAND.LINK_ID, "
				+ "case "+
				    "when RDF_LINK.REF_NODE_ID = RDF_NAV_STRAND.NODE_ID then 1 " + 
				    "when RDF_LINK.NONREF_NODE_ID = RDF_NAV_STRAND.NODE_ID then 0 " + 
					"else -1 end as AT_REF "+
				", CONDITION_TYPE, SEQ_NUM "+
				"from RDF_NAV_STRAND " + 
				"inner join RDF_CONDITION on RDF_NAV_STRAND.NAV_STRAND_ID = RDF_CONDITION.NAV_STRAND_ID " +
				"inner join RDF_LINK on RDF_NAV_STRAND.LINK_ID = RDF_LINK.LINK_ID " +
				"where CONDITION_TYPE in (23, 25, 26, 27)");
		// The staged rows are committed before the index is built on them.
		map.commit();
		map.sqlUpdate("create index IDX_CND_LINKS on RDFPL_TEMP_CND_LINKS (LINK_ID);");
		map.commit();
		
		
		for (int i = 1; i <= 5; i++) {
		
			// The table is rebuilt on every run. On Oracle it is index-organized on its primary
			// key (TILED_KEY, CONDITION_ID, SEQ_NUM), so a duplicate triple fails the insert.
			map.sqlUpdateIgnoreErrors("drop table RDFPL_TRANSPORT_CND_FC" + i);

			// condition points for links		
			map.sqlUpdate( 
						"create table RDFPL_TRANSPORT_CND_FC" + i + "(" +
								"CONDITION_ID number(10), " +
								"TILED_KEY number(20), " +
								"AT_REF number(1), " +							
								"FEATURE_TYPE number(10), " +
								"SEQ_NUM NUMBER(3), " +
								"constraint T_PK_TRANS_CND_FC" + i + " primary key (TILED_KEY, CONDITION_ID, SEQ_NUM)" +
							  ") " + (map.getDatabaseType() == Map.DB_ORACLE ? "ORGANIZATION INDEX NOLOGGING PCTTHRESHOLD 50 OVERFLOW PCTFREE 0" : ""));
			
			// Only conditions on links present in this geometry table are copied, in primary-key
			// order.
			map.sqlUpdate("insert into RDFPL_TRANSPORT_CND_FC" + i + " " +
							"SELECT c.CONDITION_ID as CONDITION_ID, " +
							       "g.TILED_KEY, " +
							       "c.AT_REF as AT_REF, " +							
							       "c.CONDITION_TYPE as FEATURE_TYPE, " +
							       "c.SEQ_NUM as SEQ_NUM " +				       
							       "from RDFPL_TEMP_CND_LINKS c " +
							       "inner join RDFPL_ROAD_GEOM_FC" + i + " g on c.LINK_ID = g.LINK_ID " +
							       "order by tiled_key, c.CONDITION_ID, c.SEQ_NUM;");
			// Each finished table is committed before the next pass.
			map.commit();
		}
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_CND_LINKS");
		
		return null;
	} 

	@Override
	public void compileFinish() throws SQLException {
		
	}	

}
