/*
 * Builds one admin place table per road functional class 1 to 5 directly with SQL and returns no
 * query, so this compiler yields no map objects itself. For each class it drops and recreates the
 * table from layersToCompile, fills it from RDFPL_ROAD_GEOM_FC<n> joined to links and the admin
 * hierarchy of both road sides, and commits. to_char supplies the number-to-text cast of the
 * active database type, and compileFinish has nothing to clean up.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

/**
 * Builds one table per road functional class holding the left/right admin place ids of each road segment
 */
public class CompileRoadAdminLayers extends LayersCompiler 
{
	@Override
	public MapObjectQueryInterface compilePrepare(String[] rootDirs, String tempPath) throws Exception 
	{
		for (int fc=1; fc<=5; fc++)
		{
			// Layer fc-1 holds the table for class fc, so fewer than five layers throws an index
			// exception.
			String tableName = layersToCompile[fc-1].tableName;
		
			// Errors are ignored so a first run without the table still proceeds.
			map.sqlUpdateIgnoreErrors("drop table " + tableName);
			
			// Index-organized table options are added only for Oracle.
			map.sqlUpdate("create table " + tableName + " (tiled_key number(20) primary key, " +
						  "admin_place_ids varchar2(4000))" + (map.getDatabaseType() == Map.DB_ORACLE ? " ORGANIZATION INDEX NOLOGGING PCTTHRESHOLD 50 OVERFLOW PCTFREE 0" : "")); 
			
			// Five comma-separated fields: country, order1, order2, order8, builtup; each holds
			// the left id and, when the right differs, "/" plus the right id. Every id except
			// order8 is stored as its difference from the left order8_id; with country 900 on both
			// sides, order1 1010 left and 1020 right, order2 and builtup null, order8 1000, the
			// value is "-100,10/20,,1000,". A left id with a null right id gives "x/", a null left
			// with a right id gives "/x".
			map.sqlUpdate("insert into " + tableName + " (tiled_key, admin_place_ids) " +
						"select tiled_key, " +
						to_char("hl.country_id - hl.order8_id") + " || case when hl.country_id = hr.country_id then '' else '/' || " + to_char("hr.country_id - hl.order8_id") + " end || ',' || " +
						"case when hl.order1_id is null then '' else " + to_char("hl.order1_id  - hl.order8_id") + " end || " +
						"case when (hl.order1_id is null and hr.order1_id is null) or (hl.order1_id = hr.order1_id) then '' " +
							"else '/' || case when hr.order1_id is null then '' else " + to_char("hr.order1_id  - hl.order8_id") + " end end || ',' || " +
						"case when hl.order2_id is null then '' else " + to_char("hl.order2_id  - hl.order8_id") + " end || " +
						"case when (hl.order2_id is null and hr.order2_id is null) or (hl.order2_id = hr.order2_id) then '' " +
							"else '/' || case when hr.order2_id is null then '' else " + to_char("hr.order2_id  - hl.order8_id") + " end end || ',' || " +
						to_char("hl.order8_id") + " || case when hr.order8_id = hl.order8_id then '' else '/' || " + to_char("hr.order8_id - hl.order8_id") + " end || ',' || " +
						"case when hl.builtup_id is null then '' else " + to_char("hl.builtup_id  - hl.order8_id") + " end || " +
						"case when (hl.builtup_id is null and hr.builtup_id is null) or (hl.builtup_id = hr.builtup_id) then '' " +
							"else '/' || case when hr.builtup_id is null then '' else " + to_char("hr.builtup_id  - hl.order8_id") + " end end as admin_place_ids " +
	
						"from RDFPL_ROAD_GEOM_FC" + fc + " fc join RDF_LINK l on fc.link_id = l.link_id " +
						"join RDF_ADMIN_HIERARCHY hl on l.left_admin_place_id  = hl.admin_place_id " +
						"join RDF_ADMIN_HIERARCHY hr on l.right_admin_place_id = hr.admin_place_id " +
						"order by tiled_key");
			// Each class table is committed before the next is built.
			map.commit();
		}

		return null;
	}
	
	// number to string conversion in the SQL dialect of the current database type
	private String to_char(String num) throws Exception
	{
		// Produces the text cast for the active database; PostgreSQL uses a format of up to 18
		// digits, and an unknown type throws.
		if (map.getDatabaseType() == Map.DB_ORACLE)
			return "to_char(" + num + ")";
		if (map.getDatabaseType() == Map.DB_MYSQL)
			return "cast(" + num + " as char )";
		if (map.getDatabaseType() == Map.DB_SQLSERVER)
			return "cast(" + num + " as varchar)";
		if (map.getDatabaseType() == Map.DB_SQLITE)
			return "cast(" + num + " as text)";
		if (map.getDatabaseType() == Map.DB_POSTGRESQL)
			return "to_char(" + num + ",'FM999999999999999999')";
			
		throw new Exception("Unknown database type " + map.getDatabaseType());
	}

	
	@Override
	public void compileFinish() throws SQLException
	{
	}
}
