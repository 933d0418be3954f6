/*
 * For each of five functional classes, rebuilds a height table keyed by tiled key by joining the
 * rows of the matching RDFPL_ROAD_GEOM_FC table with RDF_LINK_HEIGHT on link id. compilePrepare
 * first checks the source height table, then for each class runs drop, create, insert and commit
 * in that order. It returns null on every path, and compileFinish does no work.
 */
package com.velvorix.rdf_psf_lite_compiler.ADAS;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

public class CompileBasicHeightLayers extends LayersCompiler {
	
	@Override
	public MapObjectQueryInterface compilePrepare(String[] astrFileRootDirectories, String tempDir) throws Exception {
		//Confirm the link height table exists
		if (!map.tableExistsAndNotEmpty("RDF_LINK_HEIGHT")) {
			log.error("Table RDF_LINK_HEIGHT does not exist or is empty. Cannot compile this layer.");
			// Returning here happens before any drop, so height tables from an earlier run stay as
			// they were.
			return null;
		}
		for (int fc=1; fc<=5; fc++) {	
			// Errors are ignored so that a first run, when the table does not yet exist, still
			// goes on to the create.
			map.sqlUpdateIgnoreErrors("drop table RDFPL_BASIC_HEIGHT_FC" + fc);
			// The index-organized, no-logging storage clause is added only for Oracle;
			// other types get a plain table.
			String sqlCreate = "create table RDFPL_BASIC_HEIGHT_FC" + fc + "("+
							"TILED_KEY number(20), " +
							"LINK_ID             number(10), " +
							"DTM_MIN_HEIGHT      number(10), " +
							"DTM_MAX_HEIGHT      number(10), " +
							"DTM_AVG_HEIGHT      number(10), " +
							"DTM_REF_ZCOORD      number(10), " +
							"DTM_NONREF_ZCOORD   number(10), " +
							"PRIMARY KEY(TILED_KEY) "+

							")" + (map.getDatabaseType()==Map.DB_ORACLE ? " ORGANIZATION INDEX PCTTHRESHOLD 50 OVERFLOW PCTFREE 0 NOLOGGING" : "");
			map.sqlUpdate(sqlCreate);
			
			// The left outer join keeps every road geometry row; a link with no RDF_LINK_HEIGHT
			// row gets null in all five height columns.
			String sqlInsert = "insert into RDFPL_BASIC_HEIGHT_FC" + fc + "(" +
					"TILED_KEY, " +
					"LINK_ID, " +
					"DTM_MIN_HEIGHT, " +
					"DTM_MAX_HEIGHT, " +
					"DTM_AVG_HEIGHT, " +
					"DTM_REF_ZCOORD, " +
					"DTM_NONREF_ZCOORD " +
					")"+
					" select rgm.TILED_KEY, "+
					"rgm.LINK_ID, "+
					"lh.link_minimum_height as DTM_MIN_HEIGHT, " +
					"lh.link_maximum_height as DTM_MAX_HEIGHT, "+
					"lh.link_average_height as DTM_AVG_HEIGHT, "+
					"lh.ref_node_zcoord as DTM_REF_ZCOORD, "+
					"lh.nref_node_zcoord as DTM_NONREF_ZCOORD "+
					"from RDFPL_ROAD_GEOM_FC" + fc + " rgm " +
					"left outer join RDF_LINK_HEIGHT lh on rgm.link_id = lh.link_id";
			map.sqlUpdate(sqlInsert);
			// Each class is committed on its own, so a failure in a later class leaves the earlier
			// classes' tables filled.
			map.commit();
		}
		
		return null;
	}
	
	
	
	@Override
	public void compileFinish() throws SQLException {
	}
	

}
