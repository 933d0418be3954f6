/*
 * Builds city-center POI rows in two scratch tables and returns a query over them for layer
 * compilation. compilePrepare first reduces each POI's names to one display string in
 * tmp_cpoi_names. It then joins those names with RDF_CITY_POI and RDF_LOCATION into tmp_cpoi and
 * hands back a MapObjectQuery that reads tmp_cpoi. compileFinish drops both tables, so it belongs
 * after the returned query has been read.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.PoiFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

public class CompileCityCenterPoiLayers extends LayersCompiler {

	@Override
	public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory,
			String tempDirectoryName) throws Exception {
		// Creating POI Names 
		map.sqlUpdateIgnoreErrors("drop table tmp_cpoi_names");
		map.sqlUpdateIgnoreErrors("create table tmp_cpoi_names( "
					+ "POI_ID NUMBER(10) NOT NULL, "
					+ "NAME VARCHAR2(1000))");
		
		// Only base names (NAME_TYPE 'B') that are not exonyms are kept. A name with no
		// translation, or an identical one, is used as it is. For the listed language codes the
		// native name also stands alone. Otherwise the translation is appended in brackets, so
		// native "X" with translation "Y" becomes "X (Y)". min() with group by leaves one row per
		// POI when several names or translations join.
		map.sqlUpdate("insert into tmp_cpoi_names "+
								"select pns.POI_ID AS POI_ID,  " +
								       "min(case when pnt.NAME is null or pnt.NAME = pn.NAME then pn.NAME else " + 
								       	   "case when pn.LANGUAGE_CODE in ('BOS','CZE','EST','HUN','LAV','LIT','MLT','MNE','MOL','POL','RUM','SCR','SLO','SLV','TUR','VIE') " +
								           "then pn.NAME else pn.NAME || ' (' || pnt.NAME || ')' end end) as NAME " +
								"from RDF_CITY_POI_NAMES pns " +
								"LEFT OUTER JOIN RDF_CITY_POI_NAME PN ON PNS.NAME_ID = PN.NAME_ID " +
								"LEFT OUTER JOIN RDF_CITY_POI_NAME_TRANS PNT ON PNS.NAME_ID = PNT.NAME_ID " +
								"where PNS.IS_EXONYM = 'N' AND PNS.NAME_TYPE = 'B' " +
								"group by pns.POI_ID");
		
		// Creating base POI table
		map.sqlUpdateIgnoreErrors("drop table tmp_cpoi");
		map.sqlUpdateIgnoreErrors("create table tmp_cpoi("
				+ "POI_ID NUMBER(10) NOT NULL, "
				+ "LAT number(10) NOT NULL, "
				+ "LON number(10) NOT NULL, "
				+ "CAT_ID number(10), "
				+ "CAPITAL_COUNTRY char(1) NOT NULL, "
				+ "POPULATION number(10), "
				+ "NAME VARCHAR2(1000), "
				+ "CLAIMED_BY char(3), "
				+ "CONTROLLED_BY char(3))");
		
		// The inner join on tmp_cpoi_names drops POIs that have no qualifying name, and a null
		// CAPITAL_COUNTRY becomes 'N' to fit the NOT NULL column.
		map.sqlUpdate("INSERT into tmp_cpoi "
				+"SELECT CPOI.POI_ID, LOC.LAT, LOC.LON, CPOI.CAT_ID, "
				+		"CASE WHEN CPOI.CAPITAL_COUNTRY IS NULL THEN 'N' ELSE CPOI.CAPITAL_COUNTRY END AS CAPITAL_COUNTRY, "
				+		"CPOI.POPULATION, cpn.NAME, CPOI.CLAIMED_BY, CPOI.CONTROLLED_BY "
				+"FROM tmp_cpoi_names cpn inner join RDF_CITY_POI CPOI on cpn.POI_ID = CPOI.POI_ID "
				+ "JOIN RDF_LOCATION LOC ON CPOI.LOCATION_ID = LOC.LOCATION_ID");
		
		// The estimate counts every RDF_CITY_POI row, so it can be higher than the number of rows
		// left in tmp_cpoi after the name filter.
		this.estimatedNumMapObjects = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery( "select count(*) from RDF_CITY_POI"));
		
		String basePOIsQuery = "SELECT LAT, LON, POI_ID, CAT_ID AS FEATURE_TYPE, CAT_ID AS FEATURE_TYPE, " 
				+"CAPITAL_COUNTRY AS CAPITAL_INDICATOR, POPULATION, NAME, CLAIMED_BY, CONTROLLED_BY "
				+"FROM tmp_cpoi";
		return new MapObjectQuery(map, basePOIsQuery,
				true, new PoiFeatureTypeSelector(this.layersToCompile), true, tempDirectoryName);
	}
	
	@Override
	public void compileFinish() throws SQLException {
		// Errors are ignored here, so a table that was never created does not stop the cleanup.
		map.sqlUpdateIgnoreErrors("drop table tmp_cpoi");
		map.sqlUpdateIgnoreErrors("drop table tmp_cpoi_names");
	}

}
