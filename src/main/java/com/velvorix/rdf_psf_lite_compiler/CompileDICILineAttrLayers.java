/*
 * Loads DICI XML data into the database and derives one line-attribute layer table from the
 * virtual connections it yields. With no input directories it logs an error and returns null
 * without touching the database. Otherwise it loads the XML, rereads table metadata and fills the
 * first layer's table from RDFPL_VIRTUAL_CONNECTION_7. It always returns null.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite_compiler.dici.DICIXML2DB;

import java.sql.SQLException;

public class CompileDICILineAttrLayers extends LayersCompiler {

	@Override
	public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory, String tempDirectoryName) throws Exception {
		if (fileRootDirectory == null || fileRootDirectory.length == 0) {
			log.error("The Discover Cities table \"DICI_VIRT_CONNS\" does not seem to exist - DICI layers will not be compiled.");			
			return null;
		}
		else {
			// The loader receives the map connection and the directories, and loadXML writes its
			// data into the database.
			DICIXML2DB dici = new DICIXML2DB(map, fileRootDirectory);
			dici.loadXML();
	
			//Refresh MapMetadata
			log.info("Refreshing map Metadata...");
			// Metadata is reread so the tables created by the load are known to the map.
			map.readTablesAndForeignKeys();
			
			// Only the first entry of layersToCompile names the output table.
			String tableName = layersToCompile[0].tableName;		
			map.sqlUpdateIgnoreErrors("drop table "+ tableName);
			map.sqlUpdate(
					  "create table "+ tableName +" "
					+ "(tiled_key number(20) primary key, feature_type number(1), "
					+ "functional_class number(1), speed_category number(1), travel_direction char(1), "
					+ "condition_ids varchar(100), access_mask number(10))" + (map.getDatabaseType() == Map.DB_ORACLE ? " ORGANIZATION INDEX NOLOGGING PCTTHRESHOLD 50 OVERFLOW PCTFREE 0" : "")
			);
	
			// Every virtual connection gets the same fixed attributes: feature type 7, class 6,
			// speed category 8, direction 'B' and access mask 16. Because tiled_key is the primary
			// key, a repeated key in the source would fail this insert.
			map.sqlUpdate("insert into " + tableName + " (tiled_key, feature_type, functional_class, speed_category, travel_direction, condition_ids, access_mask) " +
					   "select tiled_key, 7 as feature_type, 6 as functional_class, 8 as speed_category, 'B' as travel_direction, " +
					   	  "null as condition_ids, 16 as access_mask " +
					   "from RDFPL_VIRTUAL_CONNECTION_7 " +
					   "order by tiled_key");
			
			map.commit();
			return null;
		}
	}

	@Override
	public void compileFinish() throws SQLException {
	}

}
