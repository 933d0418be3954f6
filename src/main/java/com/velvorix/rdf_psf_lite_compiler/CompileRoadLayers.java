/*
 * Builds the temporary table RDFPL_TEMP_ROADS of navigable links with feature type, long-haul flag
 * and an optional display name, then returns a query over it joined with link geometry. A per-link
 * names table is filled first, named links are inserted from it, links without a name follow, and
 * the names table is then dropped. compileFinish drops RDFPL_TEMP_ROADS.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

public class CompileRoadLayers extends LayersCompiler 
{
	@Override
	public MapObjectQueryInterface compilePrepare(String[] rootDirs, String tempPath) throws Exception 
	{
		// Errors are ignored so leftovers of an earlier run are removed and a missing table does
		// not fail.
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_ROADS");
		
		map.sqlUpdate("create table RDFPL_TEMP_ROADS ( named_place_id number(10), link_id number(10), feature_type number(10),  lg_seq_num number(10), long_haul char(1), name varchar2(180))");
		
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_ROADNAMES");
		
        map.sqlUpdate("create table RDFPL_TEMP_ROADNAMES ( link_id number(10), name varchar2(180) )");
        
        // Picks one name per link from non-exonym names of type 'B'; when a differing
        // transliteration exists and the language is not listed, the name becomes "Name (Trans)",
        // and min keeps the smallest of several candidates.
        map.sqlUpdate("insert into RDFPL_TEMP_ROADNAMES (link_id, name) " +
        		"Select rdl.LINK_ID      "+
        		", min(case when rdt.STREET_NAME is not null "+
        				 "                 and rdn.STREET_NAME <> rdt.STREET_NAME  "+
        				 "                 and rdn.LANGUAGE_CODE not  in ('BOS','CZE','EST','HUN','LAV','LIT','MLT','MNE','MOL','POL','RUM','SCR','SLO','SLV','TUR','VIE')"+
        				 "               then rdn.STREET_NAME || ' (' || rdt.STREET_NAME || ')'  "+
        				 "             else rdn.STREET_NAME end ) as name "+
				"  from RDF_ROAD_LINK rdl "+
				" inner join RDF_ROAD_NAME rdn on rdl.ROAD_NAME_ID = rdn.ROAD_NAME_ID "+
		         "                             and rdn.IS_EXONYM = 'N' "+
		         "                             and rdn.NAME_TYPE = 'B' "+
		         "  left join RDF_ROAD_NAME_TRANS rdt on rdn.ROAD_NAME_ID = rdt.ROAD_NAME_ID "+
		         " group by rdl.LINK_ID ");
        
		map.commit();
		
		// Unique because the grouping leaves one row per link; the index serves the join and the
		// not exists check below.
		map.sqlUpdate("create unique index i_rdfpl_tmp_roadname on RDFPL_TEMP_ROADNAMES(link_id)");
		map.analyzeTable("RDFPL_TEMP_ROADNAMES");
		
		// Feature type is functional class minus one, so class 1 becomes 0.
		map.sqlUpdate("insert into RDFPL_TEMP_ROADS (feature_type,link_id,long_haul,name) "+
					  "select nl.functional_class - 1 as feature_type, nl.link_id, nls.long_haul_nav, rn.name"+
					 "   from rdf_nav_link nl, rdf_nav_link_status nls , RDFPL_TEMP_ROADNAMES rn "+
					 "  where nl.link_id = rn.link_id and nl.status_id = nls.status_id");

		map.commit();
		
		// Only links without a names row are added here, with a null name, so no link comes from
		// both inserts.
		map.sqlUpdate("insert into RDFPL_TEMP_ROADS (feature_type,link_id,long_haul) "+
					  "select nl.functional_class - 1 as feature_type, nl.link_id, nls.long_haul_nav"+
					 "   from rdf_nav_link nl, rdf_nav_link_status nls "+
					 "  where nl.status_id = nls.status_id" +
					 "   and not exists (select 1 from RDFPL_TEMP_ROADNAMES n where nl.link_id = n.link_id)");
		map.commit();
		
		// The names table is only needed for the two inserts above.
		map.sqlUpdate("drop table RDFPL_TEMP_ROADNAMES");		
		map.sqlUpdate("create index i_rdfpl_tmp_roads on RDFPL_TEMP_ROADS(link_id)");

		map.analyzeTable("RDFPL_TEMP_ROADS");

		// The estimate counts all rows of RDF_NAV_LINK rather than the rows of the temporary
		// table.
		estimatedNumMapObjects = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from RDF_NAV_LINK"));
		
		// Rows are ordered by link and shape point sequence, and link_id also serves as line_num,
		// so each link's points arrive together in drawing order.
		String query = "select lg.lat, lg.lon, lg.zlevel as zlevel, lg.link_id as line_num, l.feature_type, l.feature_type, l.link_id, l.long_haul, l.name " +
		 		   "from RDFPL_TEMP_ROADS l, RDF_LINK_GEOMETRY lg " +
				   "where l.link_id = lg.link_id order by lg.link_id, lg.seq_num";
		
		return new MapObjectQuery(map, query, layersToCompile, true, false, true, tempPath);
	}
	
	@Override
	public void compileFinish() throws SQLException
	{
		// Errors are ignored so a table that is already gone does not fail the finish step.
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_ROADS");
	}
}
