/*
 * Works out, through a chain of SQL staging tables, which road links get a transport restriction
 * sign, at which end node and with which feature type, then writes the result into one table per
 * fc keyed by TILED_KEY. Target links are those with a condition of type 23 and at least one
 * restriction value. Each target is paired with the non-target links that touch its end nodes, and
 * those pairings decide the end node and whether the sign is shown. Each stage is created, filled,
 * indexed and analyzed before the next one reads it. Every intermediate table is dropped by the
 * end, leaving RDFPL_CALCULATED_SIGN_FC1 to FC5.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

/**
 * The class takes care of the road signs feature types that
 * require boolean calculations.
 */
public class CompileRoadSignCalculatedLayers extends LayersCompiler {

    /**
     * RDFPL_ROAD_GEOM_FC1 to FC5 must already hold TILED_KEY and LINK_ID when this runs, since the
     * last stage joins with them; fileRootDirectory and tempDir are not used.
     */
    @Override
    public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory, String tempDir)
            throws Exception {
           
        //Create indexes on link in order to obtain right data faster
        map.sqlUpdateIgnoreErrors("create index NX_RDF_LINK_REFNODE on RDF_LINK (REF_NODE_ID)");
        // Both node columns are indexed because the connected-link search below matches nodes
        // against each of them.
        map.sqlUpdateIgnoreErrors("create index NX_RDF_LINK_NREFNODE on RDF_LINK (NONREF_NODE_ID)");

        //Retrieve relevant data (from the set of target links) that has a sign to be displayed
        map.sqlUpdateIgnoreErrors("drop table RDFPL_TMP_TAR_LINKS");
        // Dropping first, with errors ignored, lets this create work whether or not an earlier run
        // left the table behind.
        map.sqlUpdate("create table RDFPL_TMP_TAR_LINKS (LINK_ID number(10) not null, "
                + "REF_NODE_ID number(10) not null, "
                + "NONREF_NODE_ID number(10) not null, "
                + "CONDITION_ID number(10), "
                + "DIRECTION_CLOSURE number(1), "
                + "TRUCKS char(1) not null, "
                + "DELIVERIES char(1) not null, "
                + "WEIGHT_RESTRICTION number(10), "
                + "HEIGHT_RESTRICTION number(10), "
                + "LENGTH_RESTRICTION number(10), "
                + "WIDTH_RESTRICTION number(10), "
                + "WEIGHT_PER_AXLE_RESTRICTION number(10), "
                + "HAZARDOUS_MATERIAL_TYPE number(3))");

        // Rows are per condition, not per link: a link with several qualifying conditions appears
        // several times. Inner joins leave out any condition without an RDF_ACCESS or
        // RDF_CONDITION_TRANSPORT row, and at least one of the six restriction columns must be
        // non-null.
        String sqlInsertTargetLinks =
                        "insert into RDFPL_TMP_TAR_LINKS"
                        + " select "
                        + "RDF_LINK.LINK_ID, "
                        + "RDF_LINK.REF_NODE_ID, "
                        + "RDF_LINK.NONREF_NODE_ID, "
                        + "RDF_CONDITION.CONDITION_ID, "
                        + "RDF_CONDITION_TRANSPORT.DIRECTION_CLOSURE, "                        
                        + "RDF_ACCESS.TRUCKS, "                        
                        + "RDF_ACCESS.DELIVERIES, "                        
                        + "RDF_CONDITION_TRANSPORT.WEIGHT_RESTRICTION, "                        
                        + "RDF_CONDITION_TRANSPORT.HEIGHT_RESTRICTION, "                        
                        + "RDF_CONDITION_TRANSPORT.LENGTH_RESTRICTION, "                        
                        + "RDF_CONDITION_TRANSPORT.WIDTH_RESTRICTION, "                        
                        + "RDF_CONDITION_TRANSPORT.WEIGHT_PER_AXLE_RESTRICTION, "                        
                        + "RDF_CONDITION_TRANSPORT.HAZARDOUS_MATERIAL_TYPE"
                        + " from RDF_LINK"
                        + " inner join RDF_NAV_STRAND"
                        + " on RDF_LINK.LINK_ID = RDF_NAV_STRAND.LINK_ID"
                        + " inner join RDF_CONDITION"
                        + " on RDF_NAV_STRAND.NAV_STRAND_ID = RDF_CONDITION.NAV_STRAND_ID"
                        + " inner join RDF_CONDITION_TRANSPORT"
                        + " on RDF_CONDITION.CONDITION_ID = RDF_CONDITION_TRANSPORT.CONDITION_ID"
                        + " inner join RDF_ACCESS"                        
                        + " on RDF_CONDITION.ACCESS_ID = RDF_ACCESS.ACCESS_ID"
                        + " where RDF_CONDITION.CONDITION_TYPE = 23"
                        + " and ( (WEIGHT_RESTRICTION is not null) or (HEIGHT_RESTRICTION is not null) or (LENGTH_RESTRICTION is not null)"
                        + " or (WIDTH_RESTRICTION is not null) or (WEIGHT_PER_AXLE_RESTRICTION is not null) or (HAZARDOUS_MATERIAL_TYPE is not null))";
  
        map.sqlUpdate(sqlInsertTargetLinks);

        //create indexes on link in order to obtain right data faster
        map.sqlUpdate("create index IDX_TAR_LINK_ID on RDFPL_TMP_TAR_LINKS (LINK_ID)");
        // Node indexes serve the joins on REF_NODE_ID and NONREF_NODE_ID in the connected-link and
        // pairing stages.
        map.sqlUpdate("create index IDX_TAR_REFNODE on RDFPL_TMP_TAR_LINKS (REF_NODE_ID)");
        map.sqlUpdate("create index IDX_TAR_NREF_NODE on RDFPL_TMP_TAR_LINKS (NONREF_NODE_ID)");

        // Statistics are gathered after the insert and the indexes, so the joins that follow are
        // planned on the filled table.
        map.analyzeTable("RDFPL_TMP_TAR_LINKS");
        
        //Retrieve connected links thru certain nodes, all of these are checked only to decide whether to display certain icon at the displayed road crossing
        map.sqlUpdateIgnoreErrors("drop table RDFPL_TMP_CON_LINKS");
        map.sqlUpdate("create table RDFPL_TMP_CON_LINKS (LINK_ID number(10) not null, "
                + "REF_NODE_ID number(10) not null, "
                + "NONREF_NODE_ID number(10) not null)");

        // The four branches find, for each target, every other link whose ref or non-ref node
        // equals the target's ref or non-ref node, keeping only links with an RDF_NAV_LINK row.
        // UNION removes repeated rows, so a link met from two targets is stored once. A link that
        // is itself a target can still appear here when it touches another target.
        map.sqlUpdate("INSERT INTO RDFPL_TMP_CON_LINKS "
                + "SELECT RDF_LINK.LINK_ID, RDF_LINK.REF_NODE_ID, RDF_LINK.NONREF_NODE_ID "
                + "FROM RDFPL_TMP_TAR_LINKS "
                + "INNER JOIN RDF_LINK ON RDFPL_TMP_TAR_LINKS.REF_NODE_ID = RDF_LINK.REF_NODE_ID "
                + "INNER JOIN RDF_NAV_LINK ON RDF_LINK.LINK_ID = RDF_NAV_LINK.LINK_ID "
                + "WHERE RDF_LINK.LINK_ID <> RDFPL_TMP_TAR_LINKS.LINK_ID "
                + "UNION "
                + "SELECT RDF_LINK.LINK_ID, RDF_LINK.REF_NODE_ID, RDF_LINK.NONREF_NODE_ID "
                + "FROM RDFPL_TMP_TAR_LINKS "
                + "INNER JOIN RDF_LINK ON RDFPL_TMP_TAR_LINKS.REF_NODE_ID = RDF_LINK.NONREF_NODE_ID "
                + "INNER JOIN RDF_NAV_LINK ON RDF_LINK.LINK_ID = RDF_NAV_LINK.LINK_ID "
                + "WHERE RDF_LINK.LINK_ID <> RDFPL_TMP_TAR_LINKS.LINK_ID "
                + "UNION "
                + "SELECT RDF_LINK.LINK_ID, RDF_LINK.REF_NODE_ID, RDF_LINK.NONREF_NODE_ID "
                + "FROM RDFPL_TMP_TAR_LINKS "
                + "INNER JOIN RDF_LINK ON RDFPL_TMP_TAR_LINKS.NONREF_NODE_ID = RDF_LINK.REF_NODE_ID "
                + "INNER JOIN RDF_NAV_LINK ON RDF_LINK.LINK_ID = RDF_NAV_LINK.LINK_ID "
                + "WHERE RDF_LINK.LINK_ID <> RDFPL_TMP_TAR_LINKS.LINK_ID "
                + "UNION "
                + "SELECT RDF_LINK.LINK_ID, RDF_LINK.REF_NODE_ID, RDF_LINK.NONREF_NODE_ID "
                + "FROM RDFPL_TMP_TAR_LINKS "
                + "INNER JOIN RDF_LINK ON RDFPL_TMP_TAR_LINKS.NONREF_NODE_ID = RDF_LINK.NONREF_NODE_ID "
                + "INNER JOIN RDF_NAV_LINK ON RDF_LINK.LINK_ID = RDF_NAV_LINK.LINK_ID "
                + "WHERE RDF_LINK.LINK_ID <> RDFPL_TMP_TAR_LINKS.LINK_ID");

        //create index on LINK_ID in order to obtain right data faster
        map.sqlUpdate("create unique index IDX_CON_LINK_ID on RDFPL_TMP_CON_LINKS(LINK_ID)");

        //Filter only the links out of target links, hence the checks will be performed only for connected links
        map.sqlUpdateIgnoreErrors("drop table RDFPL_TMP_OUTER_LINKS");
        // Outer links are the connected links that are not targets; only they are compared against
        // target ends later.
        map.sqlUpdate("CREATE TABLE RDFPL_TMP_OUTER_LINKS ("
                + "LINK_ID NUMBER(10) NOT NULL, "
                + "REF_NODE_ID NUMBER(10) NOT NULL, "
                + "NONREF_NODE_ID NUMBER(10) NOT NULL)");

        // NOT IN behaves as a plain filter here because LINK_ID in RDFPL_TMP_TAR_LINKS is declared
        // not null; a null in that list would make the condition keep no rows.
        map.sqlUpdate("INSERT INTO RDFPL_TMP_OUTER_LINKS SELECT LINK_ID, REF_NODE_ID, NONREF_NODE_ID "
                + "FROM RDFPL_TMP_CON_LINKS WHERE LINK_ID NOT IN (SELECT LINK_ID FROM RDFPL_TMP_TAR_LINKS)");

        // The unique index holds because rows come from RDFPL_TMP_CON_LINKS, which already has a
        // unique index on LINK_ID.
        map.sqlUpdate("CREATE UNIQUE INDEX IDX_OUTER_LINK_ID ON RDFPL_TMP_OUTER_LINKS(LINK_ID)");
        map.sqlUpdate("create index IDX_CON_REFNODE on RDFPL_TMP_OUTER_LINKS (REF_NODE_ID)");
        map.sqlUpdate("create index IDX_CON_NREF_NODE on RDFPL_TMP_OUTER_LINKS (NONREF_NODE_ID)");

        map.analyzeTable("RDFPL_TMP_OUTER_LINKS");

        //Join target links with related outer links so that we get only what is necessary
        map.sqlUpdateIgnoreErrors("drop table RDFPL_TMP_TAR_OUTER_LINKS");

        // One row per target row and touching outer link, with the target's restriction columns
        // beside the outer link's two nodes, which are what the sign calculation compares against.
        map.sqlUpdate("create table RDFPL_TMP_TAR_OUTER_LINKS ("
                + "LINK_ID number(10) not null, "
                + "REF_NODE_ID number(10) not null, "
                + "NONREF_NODE_ID number(10) not null,"
                + "CONDITION_ID number(10), "
                + "DIRECTION_CLOSURE number(1), "
                + "TRUCKS char(1) not null, "
                + "DELIVERIES char(1) not null, "
                + "WEIGHT_RESTRICTION number(10), "
                + "HEIGHT_RESTRICTION number(10), "
                + "LENGTH_RESTRICTION number(10), "
                + "WIDTH_RESTRICTION number(10), "
                + "WEIGHT_PER_AXLE_RESTRICTION number(10), "
                + "HAZARDOUS_MATERIAL_TYPE number(3), "
                + "OUTER_LINK_ID number(10) not null, "
                + "OUTER_REF_NODE_ID number(10) not null, "
                + "OUTER_NONREF_NODE_ID number(10) not null)");

        // The four branches cover each pairing of a target end with an outer-link end. UNION drops
        // identical rows, but a target row still appears once per distinct outer link touching it,
        // e.g. a target whose ends meet three outer links yields three rows.
        map.sqlUpdate("insert into RDFPL_TMP_TAR_OUTER_LINKS "
                + "SELECT TAR.LINK_ID, TAR.REF_NODE_ID, TAR.NONREF_NODE_ID, TAR.CONDITION_ID, TAR.DIRECTION_CLOSURE, "
                + "TAR.TRUCKS, TAR.DELIVERIES, TAR.WEIGHT_RESTRICTION, TAR.HEIGHT_RESTRICTION, "
                + "TAR.LENGTH_RESTRICTION, TAR.WIDTH_RESTRICTION, TAR.WEIGHT_PER_AXLE_RESTRICTION, "
                + "TAR.HAZARDOUS_MATERIAL_TYPE, "
                + "RDFPL_TMP_OUTER_LINKS.LINK_ID OUTER_LINK_ID, RDFPL_TMP_OUTER_LINKS.REF_NODE_ID OUTER_REF_NODE_ID, "
                + "RDFPL_TMP_OUTER_LINKS.NONREF_NODE_ID OUTER_NONREF_NODE_ID "
                + "FROM RDFPL_TMP_TAR_LINKS TAR INNER JOIN RDFPL_TMP_OUTER_LINKS "
                + "ON TAR.REF_NODE_ID = RDFPL_TMP_OUTER_LINKS.REF_NODE_ID "
                + "UNION "
                + "SELECT TAR.LINK_ID, TAR.REF_NODE_ID, TAR.NONREF_NODE_ID, TAR.CONDITION_ID, TAR.DIRECTION_CLOSURE, "
                + "TAR.TRUCKS, TAR.DELIVERIES, TAR.WEIGHT_RESTRICTION, TAR.HEIGHT_RESTRICTION, "
                + "TAR.LENGTH_RESTRICTION, TAR.WIDTH_RESTRICTION, TAR.WEIGHT_PER_AXLE_RESTRICTION, "
                + "TAR.HAZARDOUS_MATERIAL_TYPE, "
                + "RDFPL_TMP_OUTER_LINKS.LINK_ID OUTER_LINK_ID, RDFPL_TMP_OUTER_LINKS.REF_NODE_ID OUTER_REF_NODE_ID, "
                + "RDFPL_TMP_OUTER_LINKS.NONREF_NODE_ID OUTER_NONREF_NODE_ID "
                + "FROM RDFPL_TMP_TAR_LINKS TAR INNER JOIN RDFPL_TMP_OUTER_LINKS "
                + "ON TAR.REF_NODE_ID = RDFPL_TMP_OUTER_LINKS.NONREF_NODE_ID "
                + "UNION "
                + "SELECT TAR.LINK_ID, TAR.REF_NODE_ID, TAR.NONREF_NODE_ID, TAR.CONDITION_ID, TAR.DIRECTION_CLOSURE, "
                + "TAR.TRUCKS, TAR.DELIVERIES, TAR.WEIGHT_RESTRICTION, TAR.HEIGHT_RESTRICTION, "
                + "TAR.LENGTH_RESTRICTION, TAR.WIDTH_RESTRICTION, TAR.WEIGHT_PER_AXLE_RESTRICTION, "
                + "TAR.HAZARDOUS_MATERIAL_TYPE, "
                + "RDFPL_TMP_OUTER_LINKS.LINK_ID OUTER_LINK_ID, RDFPL_TMP_OUTER_LINKS.REF_NODE_ID OUTER_REF_NODE_ID, "
                + "RDFPL_TMP_OUTER_LINKS.NONREF_NODE_ID OUTER_NONREF_NODE_ID "
                + "FROM RDFPL_TMP_TAR_LINKS TAR INNER JOIN RDFPL_TMP_OUTER_LINKS "
                + "ON TAR.NONREF_NODE_ID = RDFPL_TMP_OUTER_LINKS.REF_NODE_ID "
                + "UNION "
                + "SELECT TAR.LINK_ID, TAR.REF_NODE_ID, TAR.NONREF_NODE_ID, TAR.CONDITION_ID, TAR.DIRECTION_CLOSURE, "
                + "TAR.TRUCKS, TAR.DELIVERIES, TAR.WEIGHT_RESTRICTION, TAR.HEIGHT_RESTRICTION, "
                + "TAR.LENGTH_RESTRICTION, TAR.WIDTH_RESTRICTION, TAR.WEIGHT_PER_AXLE_RESTRICTION, "
                + "TAR.HAZARDOUS_MATERIAL_TYPE, "
                + "RDFPL_TMP_OUTER_LINKS.LINK_ID OUTER_LINK_ID, RDFPL_TMP_OUTER_LINKS.REF_NODE_ID OUTER_REF_NODE_ID, "
                + "RDFPL_TMP_OUTER_LINKS.NONREF_NODE_ID OUTER_NONREF_NODE_ID "
                + "FROM RDFPL_TMP_TAR_LINKS TAR INNER JOIN RDFPL_TMP_OUTER_LINKS "
                + "ON TAR.NONREF_NODE_ID = RDFPL_TMP_OUTER_LINKS.NONREF_NODE_ID");

        map.sqlUpdateIgnoreErrors("drop table RDFPL_CALCULATED_SIGN_TMP1");
        
        //Calculate links that should show sign and at what position it should be shown
        //also what sign should be shown
        map.sqlUpdate("CREATE TABLE RDFPL_CALCULATED_SIGN_TMP1 ("
                + "LINK_ID NUMBER(10), "
                + "NODE_ID NUMBER(10), "
                + "SHOW_SIGN NUMBER(1), "
                + "AT_REF NUMBER(1), "
                + "CONDITION_ID NUMBER(10), "
                + "EXCEPT_FOR_LOADING NUMBER(1), "
                + "FEATURE_TYPE NUMBER(10))");

        // NODE_ID and AT_REF take the target's ref node when the outer link touches it, otherwise
        // its non-ref node. Example: target ref 100, non-ref 200, outer link ref 200, non-ref 300
        // gives NODE_ID 200 and AT_REF 0; SHOW_SIGN is 1 for DIRECTION_CLOSURE 1 or 3 and 0 for 2.
        // FEATURE_TYPE takes the first non-null restriction in the order weight, height, length,
        // width, per-axle, hazardous, so height plus hazardous yields only 9999232.
        map.sqlUpdate("INSERT INTO RDFPL_CALCULATED_SIGN_TMP1 "
                + "select distinct LINK_ID, "
                + "case when REF_NODE_ID = OUTER_REF_NODE_ID OR REF_NODE_ID = OUTER_NONREF_NODE_ID "
                + "then REF_NODE_ID else NONREF_NODE_ID END as NODE_ID, "
                + "case "
                + "when DIRECTION_CLOSURE = 1 then 1 "
                + "when DIRECTION_CLOSURE = 2 and (REF_NODE_ID = OUTER_REF_NODE_ID OR REF_NODE_ID = OUTER_NONREF_NODE_ID) then 1 "
                + "when DIRECTION_CLOSURE = 3 and (NONREF_NODE_ID = OUTER_REF_NODE_ID OR NONREF_NODE_ID = OUTER_NONREF_NODE_ID) then 1 "
                + "else 0 end as SHOW_SIGN, "
                + "case when REF_NODE_ID = OUTER_REF_NODE_ID OR REF_NODE_ID = OUTER_NONREF_NODE_ID "
                + "then 1 else 0 end as AT_REF, "
                + "CONDITION_ID, "
                + "case when TRUCKS = 'Y' and DELIVERIES = 'N' then 1 else 0 end as EXCEPT_FOR_LOADING, "
                // 9999231 - Weight limit
                // 9999232 - Height limit
                // 9999233 - Length limit
                // 9999234 - Width limit
                // 9999235 - axle limit
                // 9999236 - (excl. loading) - Weight limit
                // 9999237 - Hazardous car
                + "case when WEIGHT_RESTRICTION is not null "
                + "then case when TRUCKS = 'Y' and DELIVERIES = 'N' then 9999236 else 9999231 end "
                + "when HEIGHT_RESTRICTION is not null then 9999232 "
                + "when LENGTH_RESTRICTION is not null then 9999233 "
                + "when WIDTH_RESTRICTION is not null then 9999234 "
                + "when WEIGHT_PER_AXLE_RESTRICTION is not null then 9999235 "
                + "when HAZARDOUS_MATERIAL_TYPE is not null then 9999237 "
                + "end as FEATURE_TYPE "
                + "from RDFPL_TMP_TAR_OUTER_LINKS");

        //commit the results of this (big) statement before moving on
        map.commit();
        
        // A target touching outer links at both ends can keep one row for each end here.
        map.sqlUpdateIgnoreErrors("drop table RDFPL_CALCULATED_SIGN_TMP2");
        //keep only the rows whose sign is shown
        
        map.sqlUpdate("CREATE TABLE RDFPL_CALCULATED_SIGN_TMP2 (LINK_ID NUMBER(10), NODE_ID NUMBER(10), "
                + "AT_REF NUMBER(1), FEATURE_TYPE NUMBER(10), CONDITION_ID NUMBER(10), EXCEPT_FOR_LOADING NUMBER(1))");

        // Rows with SHOW_SIGN 0 are dropped, so a target end where the sign is not shown produces
        // nothing in the FC tables.
        map.sqlUpdate("INSERT INTO RDFPL_CALCULATED_SIGN_TMP2 "
                + "select distinct "
                + "LINK_ID, NODE_ID, AT_REF, FEATURE_TYPE, "
                + "CONDITION_ID, "
                + "EXCEPT_FOR_LOADING from RDFPL_CALCULATED_SIGN_TMP1 where SHOW_SIGN > 0");

        map.commit();                
        // The (NODE_ID, AT_REF) index serves the SEQ_NUM subquery, which looks up rows at the same
        // node and end; the LINK_ID index serves the join with the geometry tables.
        map.sqlUpdate("create index IDX_CND_SIGN1 on RDFPL_CALCULATED_SIGN_TMP2 (NODE_ID, AT_REF)");
        map.commit();
        map.sqlUpdate("create index IDX_CND_SIGN2 on RDFPL_CALCULATED_SIGN_TMP2 (LINK_ID)");
        map.analyzeTable("RDFPL_CALCULATED_SIGN_TMP2");
        map.commit();
        
        // The link staging tables and TMP1 are no longer read once TMP2 is filled.
        map.sqlUpdateIgnoreErrors("drop table RDFPL_TMP_TAR_LINKS");
        map.sqlUpdateIgnoreErrors("drop table RDFPL_TMP_CON_LINKS");
        map.sqlUpdateIgnoreErrors("drop table RDFPL_TMP_OUTER_LINKS");
        map.sqlUpdateIgnoreErrors("drop table RDFPL_TMP_TAR_OUTER_LINKS");
        map.sqlUpdateIgnoreErrors("drop table RDFPL_CALCULATED_SIGN_TMP1");

        // SEQ_NUM is one plus the count of TMP2 rows at the same node and end with a larger
        // CONDITION_ID, so conditions 10, 20 and 30 at one node end get 3, 2 and 1. Each TMP2 row
        // is joined to every geometry row with its LINK_ID, giving one output row per such
        // geometry row.
        for (int fc = 1; fc <= 5; fc++) {
            // Each table is dropped and recreated, so its rows come only from this run.
            map.sqlUpdateIgnoreErrors("drop table RDFPL_CALCULATED_SIGN_FC" + fc);
            // The primary key rejects a second row with the same tile key, condition and end, so
            // the insert below fails on such duplicates. Only Oracle gets the
            // index-organized clause; other databases get a plain table.
            map.sqlUpdate( "create table RDFPL_CALCULATED_SIGN_FC" + fc + "("
                        + "TILED_KEY number(20), "
                        + "LINK_ID number(10), "
                        + "CONDITION_ID number(10), "
                        + "AT_REF number(1), "
                        + "FEATURE_TYPE number(10), "
                        + "EXCEPT_FOR_LOADING number(1), "
                        + "SEQ_NUM NUMBER(3), "
                        + "constraint T_PK_CALC_SIGN_FC" + fc + " primary key (TILED_KEY, CONDITION_ID, AT_REF)"
                        + ")" 
                        // index-organized table clause only for Oracle
                        + (map.getDatabaseType() == Map.DB_ORACLE ?
                          " ORGANIZATION INDEX NOLOGGING PCTTHRESHOLD 50 OVERFLOW PCTFREE 0"
                          : ""));
            
            //join with geometry
            map.sqlUpdate(   "insert into RDFPL_CALCULATED_SIGN_FC" + fc + " "
                        + "select "
                            + "RDFPL_ROAD_GEOM_FC" + fc + ".TILED_KEY, "
                            + "a.LINK_ID, "                        
                            + "a.CONDITION_ID, "
                            + "a.AT_REF, "
                            + "a.FEATURE_TYPE, "
                            + "a.EXCEPT_FOR_LOADING, "
                            + "(select 1 + count(*) from RDFPL_CALCULATED_SIGN_TMP2 b "
                            + "where b.at_ref = a.at_ref and b.node_id = a.node_id and b.condition_id > a.condition_id "
                        + ") as SEQ_NUM "
                        + "from RDFPL_CALCULATED_SIGN_TMP2 a "
                        + "inner join RDFPL_ROAD_GEOM_FC" + fc + " on a.LINK_ID = RDFPL_ROAD_GEOM_FC" + fc + ".LINK_ID "
                        + "order by tiled_key, a.node_id, seq_num desc");
            // Each fc's rows are committed before the next table is dropped and rebuilt.
            map.commit();
        }

        // TMP2 is dropped only after the loop, because each of the five inserts reads it.
        map.sqlUpdateIgnoreErrors("drop table RDFPL_CALCULATED_SIGN_TMP2");
        // No query is returned; the output of this compiler is the five RDFPL_CALCULATED_SIGN_FC
        // tables.
        return null;
    }

    /**
     * Nothing is left to clean up here: every staging table except the five outputs is already
     * dropped in compilePrepare.
     */
    @Override
    public void compileFinish() throws SQLException {
    }
}
