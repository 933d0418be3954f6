/*
 * Builds one driver alert table per functional class from driver alert conditions. Each condition
 * is first staged in a temporary table with its link, its node, which end of the link that node
 * is, and a feature type code; only joined rows whose SEQ_NUM is 0 are kept. Then, for each of the
 * five RDFPL_ROAD_GEOM_FC tables, the staged rows whose link appears there are copied out under
 * that table's tiled key, with a sequence number per node end. The staging table must exist and be
 * indexed before the loop, since every pass reads it, and it is dropped only after the fifth pass.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

public class CompileRoadSignDriverAlertLayers extends LayersCompiler {
    /**
     * Does all of the work and returns null; the two arguments are not read here.
     */
    @Override
    public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory, String tempDir) throws Exception {
        // Failures are ignored, so an index that already exists from an earlier run does not stop
        // the compile.
        map.sqlUpdateIgnoreErrors("create index NX_RDF_LINK_REFNODE on RDF_LINK (REF_NODE_ID);");
        map.sqlUpdateIgnoreErrors("create index NX_RDF_LINK_NREFNODE on RDF_LINK (NONREF_NODE_ID);");
        // Dropping first lets a rerun start from an empty staging table; the error when the table
        // is absent is ignored, while the create below must succeed.
        map.sqlUpdateIgnoreErrors("drop table RDFPL_DRIVER_ALERT_TMP1");
        map.sqlUpdate("CREATE TABLE RDFPL_DRIVER_ALERT_TMP1 (LINK_ID NUMBER(10), NODE_ID NUMBER(10), AT_REF NUMBER(1), FEATURE_TYPE NUMBER(10), CONDITION_ID NUMBER(10), IMPORTANCE_IND NUMBER(2), SIGNAL_SIGN_LOCATION NUMBER(1))");
        // AT_REF is 1 when the strand's node is the link's reference node, 0 when it is the
        // non-reference node, and null otherwise. FEATURE_TYPE is 9999100 plus the sign type, e.g.
        // type 7 gives 9999107. The where list keeps exactly the types the case maps, so types 3
        // and 38 to 40 never reach it and FEATURE_TYPE is never null for lack of a mapping.
        map.sqlUpdate("INSERT INTO RDFPL_DRIVER_ALERT_TMP1 " +
                "select " +
                "RDF_NAV_STRAND.LINK_ID, " +
                "RDF_NAV_STRAND.NODE_ID, " +
                "case when RDF_LINK.REF_NODE_ID = RDF_NAV_STRAND.NODE_ID then 1 " +
                "when RDF_LINK.NONREF_NODE_ID = RDF_NAV_STRAND.NODE_ID then 0 " +
                "end as AT_REF, " +
                "case when TRAFFIC_SIGN_TYPE = 1 then 9999101 " +
                "when TRAFFIC_SIGN_TYPE = 2 then 9999102 " +
                "when TRAFFIC_SIGN_TYPE = 4 then 9999104 " +
                "when TRAFFIC_SIGN_TYPE = 5 then 9999105 " +
                "when TRAFFIC_SIGN_TYPE = 6 then 9999106 " +
                "when TRAFFIC_SIGN_TYPE = 7 then 9999107 " +
                "when TRAFFIC_SIGN_TYPE = 8 then 9999108 " +
                "when TRAFFIC_SIGN_TYPE = 9 then 9999109 " +
                "when TRAFFIC_SIGN_TYPE = 10 then 9999110 " +
                "when TRAFFIC_SIGN_TYPE = 11 then 9999111 " +
                "when TRAFFIC_SIGN_TYPE = 12 then 9999112 " +
                "when TRAFFIC_SIGN_TYPE = 13 then 9999113 " +
                "when TRAFFIC_SIGN_TYPE = 14 then 9999114 " +
                "when TRAFFIC_SIGN_TYPE = 15 then 9999115 " +
                "when TRAFFIC_SIGN_TYPE = 16 then 9999116 " +
                "when TRAFFIC_SIGN_TYPE = 17 then 9999117 " +
                "when TRAFFIC_SIGN_TYPE = 18 then 9999118 " +
                "when TRAFFIC_SIGN_TYPE = 19 then 9999119 " +
                "when TRAFFIC_SIGN_TYPE = 20 then 9999120 " +
                "when TRAFFIC_SIGN_TYPE = 21 then 9999121 " +
                "when TRAFFIC_SIGN_TYPE = 22 then 9999122 " +
                "when TRAFFIC_SIGN_TYPE = 23 then 9999123 " +
                "when TRAFFIC_SIGN_TYPE = 24 then 9999124 " +
                "when TRAFFIC_SIGN_TYPE = 25 then 9999125 " +
                "when TRAFFIC_SIGN_TYPE = 26 then 9999126 " +
                "when TRAFFIC_SIGN_TYPE = 27 then 9999127 " +
                "when TRAFFIC_SIGN_TYPE = 28 then 9999128 " +
                "when TRAFFIC_SIGN_TYPE = 29 then 9999129 " +
                "when TRAFFIC_SIGN_TYPE = 30 then 9999130 " +
                "when TRAFFIC_SIGN_TYPE = 31 then 9999131 " +
                "when TRAFFIC_SIGN_TYPE = 32 then 9999132 " +
                "when TRAFFIC_SIGN_TYPE = 33 then 9999133 " +
                "when TRAFFIC_SIGN_TYPE = 34 then 9999134 " +
                "when TRAFFIC_SIGN_TYPE = 35 then 9999135 " +
                "when TRAFFIC_SIGN_TYPE = 36 then 9999136 " +
                "when TRAFFIC_SIGN_TYPE = 37 then 9999137 " +
                "when TRAFFIC_SIGN_TYPE = 41 then 9999141 " +
                "when TRAFFIC_SIGN_TYPE = 42 then 9999142 " +
                "when TRAFFIC_SIGN_TYPE = 43 then 9999143 " +
                "when TRAFFIC_SIGN_TYPE = 44 then 9999144 " +
                "when TRAFFIC_SIGN_TYPE = 45 then 9999145 " +
                "when TRAFFIC_SIGN_TYPE = 46 then 9999146 " +
                "when TRAFFIC_SIGN_TYPE = 47 then 9999147 " +
                "when TRAFFIC_SIGN_TYPE = 48 then 9999148 " +
                "when TRAFFIC_SIGN_TYPE = 49 then 9999149 " +
                "when TRAFFIC_SIGN_TYPE = 50 then 9999150 " +
                "when TRAFFIC_SIGN_TYPE = 51 then 9999151 " +
                "when TRAFFIC_SIGN_TYPE = 52 then 9999152 " +
                "when TRAFFIC_SIGN_TYPE = 53 then 9999153 " +
                "when TRAFFIC_SIGN_TYPE = 54 then 9999154 " +
                "when TRAFFIC_SIGN_TYPE = 55 then 9999155 " +
                "when TRAFFIC_SIGN_TYPE = 56 then 9999156 " +
                "when TRAFFIC_SIGN_TYPE = 57 then 9999157 " +
                "when TRAFFIC_SIGN_TYPE = 58 then 9999158 " +
                "end as FEATURE_TYPE, " +
                "RDF_CONDITION_DRIVER_ALERT.CONDITION_ID as CONDITION_ID, " +
                "RDF_CONDITION_DRIVER_ALERT.IMPORTANCE_IND as IMPORTANCE_IND, " +
                "RDF_CONDITION_DRIVER_ALERT.SIGNAL_SIGN_LOCATION as SIGNAL_SIGN_LOCATION " +
                "from RDF_CONDITION_DRIVER_ALERT " +
                "inner join RDF_CONDITION " +
                "on RDF_CONDITION_DRIVER_ALERT.CONDITION_ID = RDF_CONDITION.CONDITION_ID " +
                "inner join RDF_NAV_STRAND " +
                "on RDF_CONDITION.NAV_STRAND_ID = RDF_NAV_STRAND.NAV_STRAND_ID " +
                "inner join RDF_LINK " +
                "on RDF_NAV_STRAND.LINK_ID = RDF_LINK.LINK_ID " +
                "where TRAFFIC_SIGN_TYPE in (1, 2, 4, 5, 6, 7, 8, 9" +
                ", 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37" +
                ", 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58" +
                ") " +
                "and SEQ_NUM = 0");
        map.commit();

        // This index serves the SEQ_NUM subquery, which looks rows up by node and end; the LINK_ID
        // index below serves the join to each road geometry table. Both are built after the bulk
        // insert rather than before it.
        map.sqlUpdate("create index IDX_DRIVER_ALERT1 on RDFPL_DRIVER_ALERT_TMP1 (NODE_ID, AT_REF);");
        map.commit();
        map.sqlUpdate("create index IDX_DRIVER_ALERT2 on RDFPL_DRIVER_ALERT_TMP1 (LINK_ID);");
        map.commit();

        // One output table for each functional class from 1 to 5, each filled from the matching
        // RDFPL_ROAD_GEOM_FC table.
        for (int fc=1; fc<=5; fc++) {
            // Drop any previous table; errors are ignored if it does not exist
            map.sqlUpdateIgnoreErrors("drop table RDFPL_DRIVER_ALERT_FC"+fc);
            // The key allows a condition only once per tiled key, so a duplicate pair fails the
            // insert. The index-organized table clause is added only for Oracle.
            map.sqlUpdate("create table RDFPL_DRIVER_ALERT_FC"+fc+"("
                    + "TILED_KEY number(20), "
                    + "CONDITION_ID number(10), "
                    + "AT_REF number(1), "
                    + "FEATURE_TYPE number(10), "
                    + "IMPORTANCE_IND number(2), "
                    + "SIGNAL_SIGN_LOCATION number(1), "
                    + "SEQ_NUM NUMBER(3), "
                    + "constraint T_PK_DA_SIGN_FC"+fc+" primary key (TILED_KEY, CONDITION_ID)"
                    + ")" + (map.getDatabaseType() == Map.DB_ORACLE ? " ORGANIZATION INDEX NOLOGGING PCTTHRESHOLD 50 OVERFLOW PCTFREE 0" : ""));

            // SEQ_NUM is 1 plus the number of staged rows at the same node and end with a higher
            // condition id, counted over the whole staging table and not just this class. For
            // conditions 30, 20 and 10 at one node end, 30 gets 1, 20 gets 2 and 10 gets 3. A
            // staged row is copied once for each geometry row with its link, so a link with
            // several tiled keys yields several rows.
            map.sqlUpdate("insert into RDFPL_DRIVER_ALERT_FC"+fc+" "
                    + "select "
                    + "RDFPL_ROAD_GEOM_FC"+fc+".TILED_KEY, "
                    + "a.CONDITION_ID, "
                    + "a.AT_REF, "
                    + "a.FEATURE_TYPE, "
                    + "a.IMPORTANCE_IND, "
                    + "a.SIGNAL_SIGN_LOCATION, "
                    + "(select 1 + count(*) from RDFPL_DRIVER_ALERT_TMP1 b "
                    + "where b.at_ref = a.at_ref and b.node_id = a.node_id and b.condition_id > a.condition_id ) as SEQ_NUM "
                    + "from RDFPL_DRIVER_ALERT_TMP1 a "
                    + "inner join RDFPL_ROAD_GEOM_FC"+fc+" "
                    + "on a.LINK_ID = RDFPL_ROAD_GEOM_FC"+fc+".LINK_ID "
                    + "order by tiled_key, a.node_id, seq_num desc");
            map.commit();
        }

        // The staging table is dropped only after all five passes have read it.
        map.sqlUpdateIgnoreErrors("drop table RDFPL_DRIVER_ALERT_TMP1");

        // Null is returned; the results are the tables left in the database.
        return null;
    }

    @Override
    public void compileFinish() throws SQLException {

    }

}
