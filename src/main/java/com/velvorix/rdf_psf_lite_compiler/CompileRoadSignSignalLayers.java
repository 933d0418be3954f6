/*
 * Builds one table per functional class of traffic signal and driver alert conditions, each placed
 * on a link and a node end. Two inserts fill one staging table. Type 11 conditions get feature
 * code 9999211 and a null importance and sign location. Type 16 conditions joined to their driver
 * alert row get 9999216 and carry those two values. Each of the five RDFPL_ROAD_GEOM_FC tables
 * then receives the staged rows on its links, keyed by tiled key and numbered per node end, and
 * the staging table is dropped after the last pass.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

public class CompileRoadSignSignalLayers extends LayersCompiler{

    /**
     * The arguments are not read; all output goes to database tables and null is returned.
     */
    @Override
    public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory, String tempDir) throws Exception {
        map.sqlUpdateIgnoreErrors("create index NX_RDF_LINK_REFNODE on RDF_LINK (REF_NODE_ID);");
        map.sqlUpdateIgnoreErrors("create index NX_RDF_LINK_NREFNODE on RDF_LINK (NONREF_NODE_ID);");
        map.sqlUpdateIgnoreErrors("drop table RDFPL_ROAD_SIGN_SIGNAL_TMP1");
        map.sqlUpdate("CREATE TABLE RDFPL_ROAD_SIGN_SIGNAL_TMP1 (LINK_ID NUMBER(10), NODE_ID NUMBER(10), AT_REF NUMBER(1), FEATURE_TYPE NUMBER(10), CONDITION_ID NUMBER(10), IMPORTANCE_IND NUMBER(2), SIGNAL_SIGN_LOCATION NUMBER(1))");
        // AT_REF uses the same end test as the second insert: 1 at the reference node, 0 at the
        // non-reference node, and null if neither matches. Committing before the second insert
        // keeps the first batch even if the second one fails.
        map.sqlUpdate("insert into RDFPL_ROAD_SIGN_SIGNAL_TMP1 " +
                "select " +
                "RDF_NAV_STRAND.LINK_ID, " +
                "RDF_NAV_STRAND.NODE_ID, " +
                "case when RDF_LINK.REF_NODE_ID = RDF_NAV_STRAND.NODE_ID then 1 " +
                "when RDF_LINK.NONREF_NODE_ID = RDF_NAV_STRAND.NODE_ID then 0 " +
                "end as AT_REF, " +
                "9999211 as FEATURE_TYPE, " +
                "RDF_CONDITION.CONDITION_ID as CONDITION_ID, " +
                "NULL as IMPORTANCE_IND, " +
                "NULL as SIGNAL_SIGN_LOCATION " +
                "from RDF_CONDITION " +
                "inner join RDF_NAV_STRAND " +
                "on RDF_CONDITION.NAV_STRAND_ID = RDF_NAV_STRAND.NAV_STRAND_ID " +
                "inner join RDF_LINK " +
                "on RDF_NAV_STRAND.LINK_ID = RDF_LINK.LINK_ID " +
                "where RDF_CONDITION.CONDITION_TYPE = 11");
        // Driver Alerts
        map.commit();
        // Only type 16 conditions that have a driver alert row are staged, since the join is
        // inner.
        map.sqlUpdate("insert into RDFPL_ROAD_SIGN_SIGNAL_TMP1 " +
                "select " +
                "RDF_NAV_STRAND.LINK_ID, " +
                "RDF_NAV_STRAND.NODE_ID, " +
                "case when RDF_LINK.REF_NODE_ID = RDF_NAV_STRAND.NODE_ID then 1 " +
                "when RDF_LINK.NONREF_NODE_ID = RDF_NAV_STRAND.NODE_ID then 0 " +
                "end as AT_REF, " +
                "9999216 as FEATURE_TYPE, " +
                "RDF_CONDITION.CONDITION_ID as CONDITION_ID, " +
                "RDF_CONDITION_DRIVER_ALERT.IMPORTANCE_IND as IMPORTANCE_IND, " +
                "RDF_CONDITION_DRIVER_ALERT.SIGNAL_SIGN_LOCATION as SIGNAL_SIGN_LOCATION " +
                "from RDF_CONDITION " +
                "inner join RDF_CONDITION_DRIVER_ALERT " +
                "on RDF_CONDITION.CONDITION_ID = RDF_CONDITION_DRIVER_ALERT.CONDITION_ID " +
                "inner join RDF_NAV_STRAND " +
                "on RDF_CONDITION.NAV_STRAND_ID = RDF_NAV_STRAND.NAV_STRAND_ID " +
                "inner join RDF_LINK " +
                "on RDF_NAV_STRAND.LINK_ID = RDF_LINK.LINK_ID " +
                "where RDF_CONDITION.CONDITION_TYPE = 16" );
        map.commit();

        // Built after both inserts: the node and end index serves the SEQ_NUM subquery, and the
        // LINK_ID index serves the geometry join.
        map.sqlUpdate("create index IDX_TRAFFIC_SS1 on RDFPL_ROAD_SIGN_SIGNAL_TMP1 (NODE_ID, AT_REF);");
        map.commit();
        map.sqlUpdate("create index IDX_TRAFFIC_SS2 on RDFPL_ROAD_SIGN_SIGNAL_TMP1 (LINK_ID);");
        map.commit();

        for (int fc=1; fc<=5; fc++) {
            // Drop any previous table; errors are ignored if it does not exist
            map.sqlUpdateIgnoreErrors("drop table RDFPL_ROAD_SIGN_SIGNAL_FC"+fc);
            // The primary key rejects a second row for the same tiled key and condition, and such
            // a row fails the whole insert.
            map.sqlUpdate("create table RDFPL_ROAD_SIGN_SIGNAL_FC"+fc+"("
                    + "TILED_KEY number(20), "
                    + "CONDITION_ID number(10), "
                    + "AT_REF number(1), "
                    + "FEATURE_TYPE number(10), "
                    + "IMPORTANCE_IND number(2), "
                    + "SIGNAL_SIGN_LOCATION number(1), "
                    + "SEQ_NUM NUMBER(3), "
                    + "constraint T_PK_RSS_SIGN_FC"+fc+" primary key (TILED_KEY, CONDITION_ID)"
                    + ")" + (map.getDatabaseType() == Map.DB_ORACLE ? " ORGANIZATION INDEX NOLOGGING PCTTHRESHOLD 50 OVERFLOW PCTFREE 0" : ""));

            // SEQ_NUM counts rows from both sources together, so a signal and a driver alert at
            // the same node end share one sequence. With signal condition 50 and alert condition
            // 40 there, 50 gets 1 and 40 gets 2.
            map.sqlUpdate("insert into RDFPL_ROAD_SIGN_SIGNAL_FC"+fc+" "
                    + "select "
                    + "RDFPL_ROAD_GEOM_FC"+fc+".TILED_KEY, "
                    + "a.CONDITION_ID, "
                    + "a.AT_REF, "
                    + "a.FEATURE_TYPE, "
                    + "a.IMPORTANCE_IND, "
                    + "a.SIGNAL_SIGN_LOCATION, "
                    + "(select 1 + count(*) from RDFPL_ROAD_SIGN_SIGNAL_TMP1 b "
                    + "where b.at_ref = a.at_ref and b.node_id = a.node_id and b.condition_id > a.condition_id ) as SEQ_NUM "
                    + "from RDFPL_ROAD_SIGN_SIGNAL_TMP1 a "
                    + "inner join RDFPL_ROAD_GEOM_FC"+fc+" "
                    + "on a.LINK_ID = RDFPL_ROAD_GEOM_FC"+fc+".LINK_ID "
                    + "order by tiled_key, a.node_id, seq_num desc");
            map.commit();
        }

        // Dropped only after every class has read it.
        map.sqlUpdateIgnoreErrors("drop table RDFPL_ROAD_SIGN_SIGNAL_TMP1");
        return null;
    }

    @Override
    public void compileFinish() throws SQLException {

    }
}
