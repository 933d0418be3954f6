/*
 * Stages POI names and locations in two temporary tables, then returns a query that joins them
 * with chain ids and sends the rows to layers through PoiFeatureTypeSelector. compilePrepare drops
 * any leftover tables and rebuilds both on every run, and compileFinish drops them again.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.PoiFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

/**
* Compiles the POI layers.
*
*/
public class CompilePoiLayers extends LayersCompiler {
 		
	@Override
	public MapObjectQueryInterface compilePrepare(String[] dataRootFileDirectory, String tempDir) throws Exception {
		map.sqlUpdateIgnoreErrors("drop table tmp_poi_names");
		map.sqlUpdate("create table tmp_poi_names ( POI_ID NUMBER(10) NOT NULL, NAME VARCHAR2(400))");

		// the transcribed name is appended in parentheses unless it is missing, equal, or the language is one of the listed ones
		map.sqlUpdate("insert into tmp_poi_names select pns.POI_ID AS POI_ID," +
			"        MIN(CASE WHEN PNT.NAME IS NULL or PNT.NAME = PN.NAME or pn.LANGUAGE_CODE " +
			"           in ('BOS','CZE','EST','HUN','LAV','LIT','MLT','MNE','MOL','POL','RUM','SCR','SLO','SLV','TUR','VIE') " +
			"           then pn.NAME else pn.NAME || ' (' || pnt.NAME || ')' end) as NAME " +
			"from RDF_POI_NAMES pns LEFT OUTER JOIN RDF_POI_NAME PN ON PNS.NAME_ID = PN.NAME_ID " +
			"LEFT OUTER JOIN RDF_POI_NAME_TRANS PNT ON PNS.NAME_ID = PNT.NAME_ID " +
			"where PNS.IS_EXONYM = 'N' and PNS.NAME_TYPE = 'B' " +
			"group by pns.POI_ID");
		// Grouping by POI_ID with MIN keeps one name per POI, which the unique index requires.
		// When a POI has several base names, the smallest resulting string wins.
		map.sqlUpdate("create unique index irdfpl_poi_names on tmp_poi_names(poi_id)");
		map.analyzeTable("tmp_poi_names");
		

		map.sqlUpdateIgnoreErrors("drop table tmp_poi_loc");
		map.sqlUpdate("CREATE TABLE tmp_poi_loc ( " +
				"lat                 NUMBER(10) NOT NULL, " +
				"lon                 NUMBER(10) NOT NULL, " +
				"poi_id              NUMBER(10) NOT NULL, " +
				"national_importance CHAR(1)    NOT NULL, " +
				"cat_id              NUMBER(10) NOT NULL " +
				" )");
		// Each POI address gives one row, so a POI with several addresses yields several objects,
		// and a null NATIONAL_IMPORTANCE becomes 'N' to satisfy the NOT NULL column.
		map.sqlUpdate("insert into tmp_poi_loc " +
				"select loc.LAT, loc.LON, " +
				"pad.POI_ID, " +
				"       CASE WHEN P.NATIONAL_IMPORTANCE IS NULL THEN 'N' ELSE P.NATIONAL_IMPORTANCE END AS NATIONAL_IMPORTANCE, " +
				"p.CAT_ID " +
				"from RDF_POI p join RDF_POI_ADDRESS pad on p.POI_ID = pad.POI_ID " +
				"join RDF_LOCATION loc on pad.LOCATION_ID = loc.LOCATION_ID");
		map.commit();
		
		// This counts POIs rather than address rows, so the estimate can be lower than the query's
		// row count.
		estimatedNumMapObjects = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from RDF_POI"));
		
		// The left joins keep POIs that have no base name or no chain, leaving NAME or CHAIN_ID
		// null, and population is fixed at -1.
		String sqlQueryText = "select loc.LAT, loc.LON, loc.POI_ID," +
				" loc.CAT_ID AS FEATURE_TYPE, loc.CAT_ID AS FEATURE_TYPE," +
				"        loc.NATIONAL_IMPORTANCE AS CAPITAL_INDICATOR," +
				" -1 AS POPULATION, PNS.NAME, PCHS.CHAIN_ID " +
				"from tmp_poi_loc loc " +
				"left outer join tmp_poi_names PNS on loc.POI_ID = PNS.POI_ID " +
				"left outer join RDF_POI_CHAINS PCHS on loc.POI_ID = PCHS.POI_ID";
		
		return new MapObjectQuery(map, sqlQueryText, true, new PoiFeatureTypeSelector(layersToCompile), true, tempDir);
	}

	@Override
	public void compileFinish() throws SQLException {
		// Errors are ignored so cleanup still succeeds if compilePrepare failed before creating a
		// table.
		map.sqlUpdateIgnoreErrors("drop table tmp_poi_loc");
		map.sqlUpdateIgnoreErrors("drop table tmp_poi_names");
	}
}
