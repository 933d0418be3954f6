/*
 * Stages building footprints in Oracle tables together with each building's name, height, ground
 * clearance and CF id, then returns a query over their boundary points. compilePrepare returns
 * null when RDF_BUILDING is absent. Otherwise it resolves one name and one CF id with a HAS_3DLM
 * flag per building, joins these onto every face link, and expands the links into ordered geometry
 * points in RDFPL_TEMP_BUILDINGS2. compileFinish drops that table, so it must follow consumption
 * of the returned query.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.DefaultFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

/** 
 * Compile building layers.
 */
public class CompileBuildingLayers extends LayersCompiler {

	public CompileBuildingLayers() {
	}
	
	public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory, String tempDir) throws Exception {

		// Callers get null in place of a query when the building table is missing, and nothing is
		// staged.
		if (!map.tableExists("RDF_BUILDING")) {
			log.error("No RDF_BUILDING tables found in RDF. Probably older RDF release, so buildings will be compiled as standard carto polygons.");
			return null;
		}

		// When the column is missing, both building loads select the literal 0 instead, so the
		// column list of RDFPL_TEMP_BUILDINGS is the same either way.
		boolean hasClearance = map.tableColumnExists("RDF_BUILDING", "GROUND_CLEARANCE");
		
		map.getDatabaseConnection().setAutoCommit(true);

		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_BUILDING_NAMES1");
		map.sqlUpdate("create table RDFPL_TEMP_BUILDING_NAMES1 (building_id number(10), name varchar2(150))");
		// Uses the same naming rule as the carto names: the base name, or base (translation) when
		// the two differ and the language is not in the listed set. It reads only owner 'B'
		// non-exonym names of type 'B', and min() keeps one name per building.
		map.sqlUpdate("insert into RDFPL_TEMP_BUILDING_NAMES1 (building_id, name) " +
			"select fns.FEATURE_ID as BUILDING_ID " + 
			"      , min(case when fnt.NAME is null or fnt.NAME = fne.NAME then fne.NAME else " + 
			" case when fne.LANGUAGE_CODE in ('BOS','CZE','EST','HUN','LAV','LIT','MLT','MNE','MOL','POL','RUM','SCR','SLO','SLV','TUR','VIE') " +
			" then fne.NAME   " + 
			" else fne.NAME || ' (' || fnt.NAME || ')' end end) as NAME " + 
			"from RDF_FEATURE_NAMES fns " + 
			"join RDF_FEATURE_NAME  fne on fns.NAME_ID = fne.NAME_ID " + 
			"left outer join RDF_FEATURE_NAME_TRANS fnt on fns.NAME_ID = fnt.NAME_ID " + 
			"where fns.NAME_TYPE = 'B' and fns.IS_EXONYM = 'N' and fns.OWNER = 'B' " +
			"group by fns.FEATURE_ID");
		
		map.sqlUpdate("create unique index i_rdfpl_tmp_building_names on RDFPL_TEMP_BUILDING_NAMES1(building_id)");
		map.analyzeTable("RDFPL_TEMP_BUILDING_NAMES1");

		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_BUILDING_CF1");
		map.sqlUpdate("create table RDFPL_TEMP_BUILDING_CF1 (building_id number(10), cf_id number(10), has_3dlm char(1))");
		// has_3dlm is 'Y' when the CF id has an owner 'V' row in RDF_FILE_FEATURE, and 'N'
		// otherwise. The unique index below requires each building to end up with at most one
		// distinct (cf_id, has_3dlm) pair; a second pair makes the index creation fail.
		map.sqlUpdate("insert into RDFPL_TEMP_BUILDING_CF1 (BUILDING_ID, CF_ID, HAS_3DLM) " +
			"select distinct building_id, cb.cf_id," +
			" case when ff.file_id is null then 'N' else 'Y' end as HAS_3DLM " +
			" from RDF_CF_BUILDING cb left outer join RDF_FILE_FEATURE ff on cb.cf_id = ff.feature_id and ff.owner = 'V'");
		map.commit();
		map.sqlUpdate("create unique index tmp_idx_tb on RDFPL_TEMP_BUILDING_CF1 (BUILDING_ID)");
		map.analyzeTable("RDFPL_TEMP_BUILDING_CF1");

		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_BUILDING_CF");
		map.sqlUpdate("create table RDFPL_TEMP_BUILDING_CF (building_id number(10), cf_id number(10), has_3dlm char(1))");
		// Extends the CF data to every RDF_BUILDING row. A building with no CF gets a null cf_id
		// and has_3dlm 'N', so the inner joins on cb in the loads below drop no building for lack
		// of a CF.
		map.sqlUpdate("insert into RDFPL_TEMP_BUILDING_CF (BUILDING_ID,CF_ID,HAS_3DLM) " +
			"select distinct b.building_id, tb.cf_id," +
			" case when has_3dlm is null then 'N' else has_3dlm end as HAS_3DLM " + 
			"from RDF_BUILDING b" +
			" left outer join RDFPL_TEMP_BUILDING_CF1 tb on b.building_id = tb.building_id");
		map.commit();
		map.sqlUpdate("drop table RDFPL_TEMP_BUILDING_CF1");

		map.sqlUpdate("create unique index i_rdfpl_tmp_building_cf on RDFPL_TEMP_BUILDING_CF(building_id)");
		map.analyzeTable("RDFPL_TEMP_BUILDING_CF");

		// Get building and face ids, form a basic table
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_BUILDINGS");
		
		map.sqlUpdate("create table RDFPL_TEMP_BUILDINGS ( " +
		" building_id number(10), feature_type number(10), " +
		" face_id number(10), fl_seq_num number(10), lg_seq_num number(10), " + 
		" is_exterior char(1), inverted char(1), link_id number(10), height number(4), ground_clearance number(4), cf_id number(10), has_3dlm char(1), " +
		" name varchar2(150))");

		// First load: buildings that have an entry in the name table, carrying that name onto
		// every face link.
		map.sqlUpdate("insert into RDFPL_TEMP_BUILDINGS " +
		"(building_id,feature_type,face_id,fl_seq_num,is_exterior,link_id,inverted,name,height,ground_clearance,cf_id,has_3dlm) " +
		"select b.building_id, b.feature_type, bf.face_id, fl.seq_num as fl_seq_num, fl.is_exterior, fl.link_id, " + 
		"fl.inverted, n.name, b.height, " + 
		(hasClearance ?"b.ground_clearance" : "0 as ground_clearance") + ", cb.cf_id, cb.has_3dlm " +
		"from RDF_BUILDING_FACE bf, RDF_FACE_LINK fl, RDF_BUILDING b, RDFPL_TEMP_BUILDING_NAMES1 n, RDFPL_TEMP_BUILDING_CF cb " + 
		"where b.building_id = n.building_id and " + 
		"b.building_id = bf.building_id and bf.face_id = fl.face_id and b.building_id = cb.building_id");
		
		map.commit();

		// Second load: buildings without a name entry, with name left null. The not exists test
		// means no building is loaded by both inserts.
		map.sqlUpdate("insert into RDFPL_TEMP_BUILDINGS " +
		"(building_id,feature_type,face_id,fl_seq_num,is_exterior,link_id,inverted,height,ground_clearance,cf_id,has_3dlm) " +
		"select b.building_id, b.feature_type, bf.face_id, fl.seq_num as fl_seq_num, fl.is_exterior, fl.link_id, " + 
		"fl.inverted, b.height, " +
		(hasClearance ? "b.ground_clearance" : "0 as ground_clearance") + ", cb.cf_id, cb.has_3dlm from " +
		" RDF_BUILDING_FACE bf, RDF_FACE_LINK fl, RDF_BUILDING b, RDFPL_TEMP_BUILDING_CF cb where " + 
		"b.building_id = bf.building_id and bf.face_id = fl.face_id and b.building_id = cb.building_id " +
		"and not exists (select 1 from RDFPL_TEMP_BUILDING_NAMES1 n1 where b.building_id = n1.building_id) ");

		map.commit();

		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_BUILDING_NAMES1");
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_BUILDING_CF");
		// The link_id index serves the join with RDF_LINK_GEOMETRY in the next step.
		map.sqlUpdate("create index i_rdfpl_tmp_bldngs on RDFPL_TEMP_BUILDINGS(link_id)");
		map.analyzeTable("RDFPL_TEMP_BUILDINGS");

		// Get lat and lon
		
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_BUILDINGS2");
		map.sqlUpdate("create table RDFPL_TEMP_BUILDINGS2 (lat number(10), lon number(10), " + 
			"is_exterior char(1), " + 
			"building_id number(10), face_id number(10), feature_type number(10), height number(10), " + 
			"ground_clearance number(4), cf_id number(10), has_3dlm char(1), name varchar2(150), fl_seq_num number(10), " +
			"lg_seq_num number(10))");

		// Inverted links get negated point sequences, so ascending order reads them backwards:
		// 0,1,2 becomes 0,-1,-2, read as points 2,1,0. The ORDER BY mirrors the final query's sort
		// key.
		map.sqlUpdate("insert into RDFPL_TEMP_BUILDINGS2 " +
		"(lat,lon,is_exterior,building_id,face_id,feature_type,height," + 
		"ground_clearance,cf_id,has_3dlm," + 
		"name,fl_seq_num,lg_seq_num) " +
		"select lat as lat, lon as lon, is_exterior, building_id, face_id, " +
		"       feature_type, height, " + 
		"       ground_clearance, cf_id, has_3dlm, " +
		"       name, fl_seq_num, (case a.inverted when 'Y' then -lg.seq_num else lg.seq_num end) as lg_seq_num " +
		"from RDFPL_TEMP_BUILDINGS a, RDF_LINK_GEOMETRY lg " +
		"where a.link_id = lg.link_id " +
		"order by building_id * 4294901760 + face_id, fl_seq_num, (case a.inverted when 'Y' then -lg.seq_num else lg.seq_num end)");
	
		map.commit();
		
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_BUILDINGS");

		// Get an estmate of the size.
		if (map.tableExists("RDF_BUILDING_FACE")) {
			// Without RDF_BUILDING_FACE this assignment is skipped, and estimatedNumMapObjects
			// keeps whatever value it already had.
			estimatedNumMapObjects = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from RDF_BUILDING_FACE"));
		}
		
		// Autocommit, which was on during staging, is switched off before the query is handed
		// back.
		map.getDatabaseConnection().setAutoCommit(false);
		
		// line_num merges building_id and face_id into one key. Sorting by it, then by face link
		// order, then by signed point order keeps each face's points contiguous and in boundary
		// order. feature_type appears twice in the select list.
		String query="" +
		"select lat, lon, is_exterior, building_id * 4294901760 + face_id as line_num, " + 
		"       feature_type, building_id, face_id, feature_type, height, ground_clearance, cf_id, has_3dlm, name " +
		"from " + 
		" RDFPL_TEMP_BUILDINGS2 a order by building_id * 4294901760 + face_id, fl_seq_num, lg_seq_num";

		return new MapObjectQuery(map, 
             query,
             true, // compact line table 
             new DefaultFeatureTypeSelector(layersToCompile, false),
             true, // Always include names
             tempDir);
	}
	
	/**
	 * This drops the staging table that the returned query reads, so it must run only after that
	 * query has been consumed.
	 */
	public void compileFinish() throws SQLException {
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_BUILDINGS2");
		map.sqlUpdateIgnoreErrors("drop table RDFPL_CARTO_AREA_BUILDINGS");
	}	
}
