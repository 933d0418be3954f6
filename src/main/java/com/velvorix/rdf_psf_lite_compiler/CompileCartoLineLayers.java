/*
 * Stages carto line features with their names and returns a query over their link geometry.
 * compilePrepare builds two name tables, one keyed by carto and one by named place. It then loads
 * every carto link into RDFPL_TEMP_LINES with the carto's own name, its named place's name, or
 * none, and drops the name tables. The returned query joins the staged links to RDF_LINK_GEOMETRY
 * as it runs. compileFinish drops RDFPL_TEMP_LINES, so it must wait until that query has been
 * consumed.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.LineFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

/** 
 * Compiles linear features layers 
 */
public class CompileCartoLineLayers extends LayersCompiler {

	public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory, String tempDir) throws Exception {

		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_LINES");
		// Holds one row per carto link; the link_id index added after all loads serves the
		// geometry join in the final query.
		map.sqlUpdate("create table RDFPL_TEMP_LINES ( " +
		" carto_id number(10), named_place_id number(10), link_id number(10), feature_type number(10), " + 
		" lg_seq_num number(10), long_haul char(1), " +  
		" name varchar2(160))");
		
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_CARTOLINENAMES1");
		map.sqlUpdate("create table RDFPL_TEMP_CARTOLINENAMES1 " +
			"( carto_id number(10), " +
			" name varchar2(160) " +
			") ");

		// Names come from owner 'C' non-exonym names of type 'B', joined directly to RDF_CARTO so
		// only existing cartos get rows. A differing translation is appended in parentheses unless
		// the language is in the listed set, for example 'A (B)' versus just 'A' for POL. min()
		// keeps one name per carto, which the unique index requires.
		map.sqlUpdate("insert into RDFPL_TEMP_CARTOLINENAMES1 (carto_id, name) " +
			"Select crt.CARTO_ID " +
			"      , min(case when fnt.NAME is null or fnt.NAME = fne.NAME then fne.NAME else " + 
			" case when fne.LANGUAGE_CODE  in ('BOS','CZE','EST','HUN','LAV','LIT','MLT','MNE','MOL','POL','RUM','SCR','SLO','SLV','TUR','VIE') " +
			" then fne.NAME   " + 
			" else fne.NAME || ' (' || fnt.NAME || ')' end end) as NAME " + 
			"       from RDF_CARTO crt " +
			"      inner join RDF_FEATURE_NAMES fns on crt.CARTO_ID = fns.FEATURE_ID " +
			"                                      and fns.NAME_TYPE = 'B' " +
			"                                      and fns.IS_EXONYM = 'N' " +
			"                                      and fns.OWNER = 'C' " +
			"      inner join RDF_FEATURE_NAME  fne on fns.NAME_ID = fne.NAME_ID " +
			"       left join RDF_FEATURE_NAME_TRANS fnt on fns.NAME_ID = fnt.NAME_ID " +
			"      group by crt.CARTO_ID ");
		
		map.commit();

		map.sqlUpdate("create unique index i_rdfpl_tmp_cartoarean1 on RDFPL_TEMP_CARTOLINENAMES1(carto_id)");
		map.analyzeTable("RDFPL_TEMP_CARTOLINENAMES1");

		// Loads cartos with their own name. Names from the named place, for the cartos without one,
		// and unnamed cartos follow.
		map.sqlUpdate("insert into RDFPL_TEMP_LINES " +
				"(carto_id,feature_type,link_id,long_haul,name) " +
				"select c.carto_id, c.feature_type, cl.link_id, cl.long_haul, n.name from RDF_CARTO c, RDF_CARTO_LINK cl, RDFPL_TEMP_CARTOLINENAMES1 n " + 
				"where c.carto_id = n.carto_id and " + 
				"c.carto_id = cl.carto_id ");
		
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_CARTOLINENAMES2");
		map.sqlUpdate("create table RDFPL_TEMP_CARTOLINENAMES2 " +
			"( named_place_id number(10), " +
			" name varchar2(160) " +
			")");

		// Keyed by named place id and built only from named places that some carto references,
		// using owner 'A' names and the same naming rule.
		map.sqlUpdate("insert into RDFPL_TEMP_CARTOLINENAMES2 (named_place_id, name) " +
			"Select crt.NAMED_PLACE_ID " +
			"      , min(case when fnt.NAME is null or fnt.NAME = fne.NAME then fne.NAME else " + 
			" case when fne.LANGUAGE_CODE  in ('BOS','CZE','EST','HUN','LAV','LIT','MLT','MNE','MOL','POL','RUM','SCR','SLO','SLV','TUR','VIE') " +
			" then fne.NAME   " + 
			" else fne.NAME || ' (' || fnt.NAME || ')' end end) as NAME " + 
			"  from RDF_CARTO crt " +
			" inner join RDF_FEATURE_NAMES fns on crt.NAMED_PLACE_ID = fns.FEATURE_ID " +
			"                                 and fns.NAME_TYPE = 'B' " +
			"                                 and fns.IS_EXONYM = 'N' " +
			"                                 and fns.OWNER = 'A' " +
			" inner join RDF_FEATURE_NAME  fne on fns.NAME_ID = fne.NAME_ID " +
			"  left join RDF_FEATURE_NAME_TRANS fnt on fns.NAME_ID = fnt.NAME_ID " +
			" group by crt.NAMED_PLACE_ID ");
		
		map.commit();

		map.sqlUpdate("create unique index i_rdfpl_tmp_cartoarean2 on RDFPL_TEMP_CARTOLINENAMES2(named_place_id)");
		map.analyzeTable("RDFPL_TEMP_CARTOLINENAMES2");

		// The not exists test skips cartos already loaded with their own name, so no carto link is
		// inserted twice by these two loads.
		map.sqlUpdate("insert into RDFPL_TEMP_LINES " +
				"(carto_id,feature_type,link_id,long_haul,name) " +
				"select c.carto_id, c.feature_type, cl.link_id, cl.long_haul, n.name from RDF_CARTO c, RDF_CARTO_LINK cl, RDFPL_TEMP_CARTOLINENAMES2 n " + 
				"where c.named_place_id = n.named_place_id and " + 
				"c.carto_id = cl.carto_id and not exists (select 1 from RDFPL_TEMP_CARTOLINENAMES1 n1 where c.carto_id = n1.carto_id)");

		map.commit();
		
		// Cartos that match neither name table get a null name, since name is left out of the
		// column list.
		map.sqlUpdate("insert into RDFPL_TEMP_LINES " +
				"(carto_id,feature_type,link_id,long_haul) " +
				"select c.carto_id, c.feature_type, cl.link_id, cl.long_haul from " +
				"RDF_CARTO c, RDF_CARTO_LINK cl where " + 
				"c.carto_id = cl.carto_id and not exists (select 1 from RDFPL_TEMP_CARTOLINENAMES1 n1 where c.carto_id = n1.carto_id) " +
				"and not exists (select 1 from RDFPL_TEMP_CARTOLINENAMES2 n2 where c.named_place_id = n2.named_place_id)");

		map.commit();

		// Both name tables must outlive all three loads, because the later loads test them with
		// not exists.
		map.sqlUpdate("drop table RDFPL_TEMP_CARTOLINENAMES1");
		map.sqlUpdate("drop table RDFPL_TEMP_CARTOLINENAMES2");
		map.sqlUpdate("create index i_rdfpl_tmp_lines on RDFPL_TEMP_LINES(link_id)");
		map.analyzeTable("RDFPL_TEMP_LINES");

		// Get an estmate of the size.
		estimatedNumMapObjects = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from RDF_CARTO_LINK"));
		
		// line_num merges carto_id and link_id into one key, so the points of each carto link form
		// one consecutive run. Within a run they follow lg.seq_num as stored, and zlevel is passed
		// along with each point.
		String query="select lg.lat, lg.lon, lg.zlevel as zlevel, l.carto_id * 4294901760 + lg.link_id as line_num, l.feature_type, " +
		"       l.carto_id, l.feature_type, l.link_id, l.long_haul, l.name " +
		"from RDFPL_TEMP_LINES l, RDF_LINK_GEOMETRY lg where l.link_id = lg.link_id " +
		"order by l.carto_id * 4294901760 + lg.link_id, lg.seq_num";

		return new MapObjectQuery(map, 
                query,
                true, // compact line table 
                new LineFeatureTypeSelector(layersToCompile),
                true, // Always include names
                tempDir);
	}
	
	/**
	 * This drops the staging table that the query from compilePrepare reads.
	 */
	public void compileFinish() throws SQLException {
		map.sqlUpdate("drop table RDFPL_TEMP_LINES");
	}
}
