/*
 * Builds one speed limit table per functional class 1 to 5. Each table is filled from the road
 * geometry of that class joined with nav links and a temporary table of the speed unit for each
 * country. The temporary table must exist until compileFinish drops it, so compileFinish has to
 * follow compilePrepare. No map object query is produced and null is returned.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

public class CompileSpeedLimitLayer extends LayersCompiler
{
  @Override
  public MapObjectQueryInterface compilePrepare(String fileRootDirectories[], String tempDir) throws Exception {
	// Temporary table of ISO codes and speed limit unit:
	map.sqlUpdateIgnoreErrors("drop table TEMP_COUNTRY_SPEED_UNIT");
	// ISO_COUNTRY_CODE is the primary key, so the insert below fails if one country code appears
	// with two different units, because DISTINCT spans both columns.
	map.sqlUpdate("create table TEMP_COUNTRY_SPEED_UNIT (ISO_COUNTRY_CODE char(3) primary key, SPEED_LIMIT_UNIT CHAR(1))");
	map.sqlUpdate("insert into TEMP_COUNTRY_SPEED_UNIT (ISO_COUNTRY_CODE, SPEED_LIMIT_UNIT) select distinct ISO_COUNTRY_CODE, SPEED_LIMIT_UNIT from RDF_COUNTRY");
	map.commit();
	map.analyzeTable("TEMP_COUNTRY_SPEED_UNIT");
	
	 for (int fc = 1; fc <= 5; fc++) {
		 map.sqlUpdateIgnoreErrors("drop table RDFPL_SPEED_LIMITS_FC" + fc);
	         map.sqlUpdate("create table RDFPL_SPEED_LIMITS_FC" + fc + " ("+
		        	"TILED_KEY number(20) primary key, "+
		        	"LINK_ID number(10), FROM_REF_SPEED_LIMIT number(3), TO_REF_SPEED_LIMIT number(3), SPEED_LIMIT_UNIT CHAR(1))"+
		        	(map.getDatabaseType()==Map.DB_ORACLE ? " ORGANIZATION INDEX NOLOGGING PCTTHRESHOLD 50 OVERFLOW PCTFREE 0" : ""));
		// A row is kept when either direction has a limit. Links whose country code has no row in
		// the unit table are dropped by the inner join.
		map.sqlUpdate("insert into RDFPL_SPEED_LIMITS_FC" + fc + "(TILED_KEY, LINK_ID, FROM_REF_SPEED_LIMIT, TO_REF_SPEED_LIMIT, SPEED_LIMIT_UNIT) "+
			 "select TILED_KEY, g.LINK_ID, FROM_REF_SPEED_LIMIT, TO_REF_SPEED_LIMIT, SPEED_LIMIT_UNIT "+
			 "from RDFPL_ROAD_GEOM_FC" + fc + " g "+
			 "join RDF_NAV_LINK n on g.LINK_ID = n.LINK_ID "+
			 "join TEMP_COUNTRY_SPEED_UNIT c on n.ISO_COUNTRY_CODE = c.ISO_COUNTRY_CODE " +
			 "where FROM_REF_SPEED_LIMIT is not null or TO_REF_SPEED_LIMIT is not null "+
		         "order by TILED_KEY"); // ORDER BY for making an efficient index-organized table
		map.commit();
	 }

	return null;
  }
  @Override
public void compileFinish() throws SQLException{
	  // The unit table is kept across all five classes and dropped only here.
	  map.sqlUpdateIgnoreErrors("drop table TEMP_COUNTRY_SPEED_UNIT");
  }
}
