/*
 * Builds the rows for the area and water layers in Oracle staging tables and returns a query over
 * them. compilePrepare first resolves one display name per carto and one per named place. It then
 * attaches a name to every face link of each carto and expands each link into its geometry points,
 * reversing the point order for inverted links. The intermediate tables are dropped along the way.
 * The returned MapObjectQuery reads RDFPL_TEMP_AREAS2, which compileFinish drops, so compileFinish
 * must run only after that query has been consumed.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.AreaFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.Connection;
import java.sql.SQLException;

/** 
 * Compiles area and water layers. 
 */
public class CompileAreaLayers extends LayersCompiler {

	public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory, String tempDir) throws Exception {

		// Autocommit stays on while the staging tables are built, and it is switched off again
		// just before the query is returned.
		Connection con = map.getDatabaseConnection();

		con.setAutoCommit(true);

		// Select carto_id, name with join on master name for the case where exonyms are used
		
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_AREA_NAMES1");
		// Holds one name per carto feature; the unique index created after the load depends on the
		// group by giving a single row per carto_id.
		map.sqlUpdate("create table RDFPL_TEMP_AREA_NAMES1 (carto_id number(10), name varchar2(180))");
		
		// The name is the base name, unless a translation exists, differs from it, and the base
		// language is outside the listed codes; then it becomes base (translation). For example,
		// base 'A' with translation 'B' gives 'A (B)' in a language not listed, but just 'A' for
		// POL. min() keeps the lowest of several candidates for one feature. Only non-exonym names
		// of type 'B' with owner 'C' are read.
		map.sqlUpdate("" +
			"insert into RDFPL_TEMP_AREA_NAMES1 (carto_id, name) " +
			"select fns.FEATURE_ID as CARTO_ID " +
			"      , min(case when fnt.NAME is null or fnt.NAME = fne.NAME " +
			"then fne.NAME " +
			"else " +
			" case when fne.LANGUAGE_CODE  in ('BOS','CZE','EST','HUN','LAV','LIT','MLT','MNE','MOL','POL','RUM','SCR','SLO','SLV','TUR','VIE') " +
			" then fne.NAME   " +
			" else fne.NAME || ' (' || fnt.NAME || ')' end end) as NAME " + 
			"  from RDF_FEATURE_NAMES fns " +
			" inner join RDF_FEATURE_NAME  fne on fns.NAME_ID = fne.NAME_ID  " +
			" left join RDF_FEATURE_NAME_TRANS fnt on fns.NAME_ID = fnt.NAME_ID " +
			" where fns.NAME_TYPE = 'B' and fns.IS_EXONYM = 'N' and fns.OWNER = 'C' " +
			" group by fns.FEATURE_ID ");
		
		map.commit();

		map.sqlUpdate("create unique index i_rdfpl_tmp_area_names on RDFPL_TEMP_AREA_NAMES1(carto_id)");
		map.analyzeTable("RDFPL_TEMP_AREA_NAMES1");

		// Select named_place_id, name with join on master name for the case where exonyms are used
		
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_AREA_NAMES2");
		map.sqlUpdate("create table RDFPL_TEMP_AREA_NAMES2 (named_place_id number(10), name varchar2(180))");

		// Uses the same naming rule, but for owner 'A' names, keyed by the named place id that a
		// carto can reference.
		map.sqlUpdate("" +
			"insert into RDFPL_TEMP_AREA_NAMES2 (named_place_id, name) " +
			"select fns.FEATURE_ID as CARTO_ID " +
			"      , min(case when fnt.NAME is null or fnt.NAME = fne.NAME " +
			"then fne.NAME " +
			"else " +
			" case when fne.LANGUAGE_CODE  in ('BOS','CZE','EST','HUN','LAV','LIT','MLT','MNE','MOL','POL','RUM','SCR','SLO','SLV','TUR','VIE') " +
			" then fne.NAME   " +
			" else fne.NAME || ' (' || fnt.NAME || ')' end end) as NAME " + 
			"  from RDF_FEATURE_NAMES fns " +
			" inner join RDF_FEATURE_NAME  fne on fns.NAME_ID = fne.NAME_ID  " +
			" left join RDF_FEATURE_NAME_TRANS fnt on fns.NAME_ID = fnt.NAME_ID " +
			" where fns.NAME_TYPE = 'B' and fns.IS_EXONYM = 'N' and fns.OWNER = 'A' " +
			" group by fns.FEATURE_ID ");
		
		map.commit();

		map.sqlUpdate("create unique index i_rdfpl_tmp_area_names2 on RDFPL_TEMP_AREA_NAMES2(named_place_id)");
		map.analyzeTable("RDFPL_TEMP_AREA_NAMES2");

		// Get carto and face ids, form a basic table
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_AREAS");
		
		map.sqlUpdate("create table RDFPL_TEMP_AREAS ( " +
		" carto_id number(10), named_place_id number(10), feature_type number(10), " +
		" face_id number(10), fl_seq_num number(10), lg_seq_num number(10), " + 
		" is_exterior char(1), inverted char(1), link_id number(10), name varchar2(180))");

		// Three loads cover the cartos: first those with their own name, then the others named
		// through their named place, then those with neither, whose name stays null.
		map.sqlUpdate("insert into RDFPL_TEMP_AREAS " +
		"(carto_id,feature_type,face_id,fl_seq_num,is_exterior,link_id,inverted,name) " +
		"select c.carto_id, c.feature_type, cf.face_id, fl.seq_num as fl_seq_num, fl.is_exterior, fl.link_id, " + 
		"fl.inverted, n.name from RDF_CARTO_FACE cf, RDF_FACE_LINK fl, RDF_CARTO c, RDFPL_TEMP_AREA_NAMES1 n " + 
		"where c.carto_id = n.carto_id and " + 
		"c.carto_id = cf.carto_id and cf.face_id = fl.face_id");
		
		map.commit();

		// The not exists test keeps a carto that already got its own name from being loaded again
		// under its named place's name.
		map.sqlUpdate("insert into RDFPL_TEMP_AREAS " +
		"(carto_id,feature_type,face_id,fl_seq_num,is_exterior,link_id,inverted,name) " +
		"select c.carto_id, c.feature_type, cf.face_id, fl.seq_num as fl_seq_num, fl.is_exterior, fl.link_id, " + 
		"fl.inverted, n.name from RDF_CARTO_FACE cf, RDF_FACE_LINK fl, RDF_CARTO c, RDFPL_TEMP_AREA_NAMES2 n " + 
		"where c.named_place_id = n.named_place_id and " + 
		"c.carto_id = cf.carto_id and cf.face_id = fl.face_id and " +
		"not exists (select 1 from RDFPL_TEMP_AREA_NAMES1 n1 where c.carto_id = n1.carto_id)");
		
		map.commit();

		// Name is absent from the column list, so these rows carry a null name.
		map.sqlUpdate("insert into RDFPL_TEMP_AREAS " +
		"(carto_id,feature_type,face_id,fl_seq_num,is_exterior,link_id,inverted) " +
		"select c.carto_id, c.feature_type, cf.face_id, fl.seq_num as fl_seq_num, fl.is_exterior, fl.link_id, " + 
		"fl.inverted from RDF_CARTO_FACE cf, RDF_FACE_LINK fl, RDF_CARTO c where " + 
		"c.carto_id = cf.carto_id and cf.face_id = fl.face_id and " +
		"not exists (select 1 from RDFPL_TEMP_AREA_NAMES1 n1 where c.carto_id = n1.carto_id) " + 
		"and not exists (select 1 from RDFPL_TEMP_AREA_NAMES2 n2 where c.named_place_id = n2.named_place_id) ");

		map.commit();

		// The name tables are only dropped once all three loads have read them; the link_id index
		// serves the join with RDF_LINK_GEOMETRY that follows.
		map.sqlUpdate("drop table RDFPL_TEMP_AREA_NAMES1");
		map.sqlUpdate("drop table RDFPL_TEMP_AREA_NAMES2");
		map.sqlUpdate("create index i_rdfpl_tmp_areas on RDFPL_TEMP_AREAS(link_id)");
		map.analyzeTable("RDFPL_TEMP_AREAS");

		// Get lat and lon
		
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_AREAS2");
		map.sqlUpdate("create table RDFPL_TEMP_AREAS2 (lat number(10), lon number(10), is_exterior char(1), " + 
		" carto_id number(10), face_id number(10), " + 
		" feature_type number(10), name varchar2(180), fl_seq_num number(10), lg_seq_num number(10))");
		// Each face link fans out into one row per geometry point. For an inverted link the
		// sequence is negated, so ascending order walks it backwards: sequences 0,1,2 become
		// 0,-1,-2, sort as -2,-1,0, and the points are read as 2,1,0.
		map.sqlUpdate("insert into RDFPL_TEMP_AREAS2 " +
		"(lat,lon,is_exterior,carto_id,face_id,feature_type,name,fl_seq_num,lg_seq_num) " +
		"select lat, lon, is_exterior, carto_id, face_id, feature_type, name, fl_seq_num, " +
        "       case a.inverted when 'Y' then -lg.seq_num else lg.seq_num end as lg_seq_num " +
		"from RDFPL_TEMP_AREAS a, RDF_LINK_GEOMETRY lg " +
		"where a.link_id = lg.link_id");
	
		map.commit();
		
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_AREAS");

		// Get an estmate of the size.
		estimatedNumMapObjects = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from RDF_CARTO_FACE"));
		
		con.setAutoCommit(false);
		
		// line_num merges carto_id and face_id into one key. Ordering by that key, then by face
		// link sequence, then by the signed point sequence keeps each face's points adjacent and
		// in boundary order.
		String query="" +
		"select lat, lon, is_exterior, carto_id * 4294901760 + face_id as line_num, " + 
		"       feature_type, carto_id, face_id, feature_type, name from " + 
		" RDFPL_TEMP_AREAS2 a order by carto_id * 4294901760 + face_id, fl_seq_num, lg_seq_num";

		return new MapObjectQuery(map, 
             query,
             true, // compact line table 
             new AreaFeatureTypeSelector(layersToCompile),
             true, // Always include names
             tempDir);
	}
	
	/**
	 * This drops the table the query from compilePrepare reads, so it belongs after that query has
	 * been consumed.
	 */
	public void compileFinish() throws SQLException {
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_AREAS2");
	}	
}
