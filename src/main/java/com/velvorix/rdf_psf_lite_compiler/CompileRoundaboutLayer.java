package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.util.LongArray;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Groups roundabout links (intersection_category 4) that share nodes and labels every link with
 * the smallest link id in its group. The labels are then written per road geometry table.
 */
public class CompileRoundaboutLayer extends LayersCompiler {
    @Override
    public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory, String tempDir) throws Exception {

        // Find all links with the roundabout intersection category and group connected ones by their lowest link id

        // Count roundabout links to size the array
        int numIntersectionLinks = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from RDF_NAV_LINK where intersection_category = 4"));

        // Turn off auto-commit for the batched inserts; restored afterwards
        boolean autoCommitSave = map.getDatabaseConnection().getAutoCommit();
        map.getDatabaseConnection().setAutoCommit(false);

        // Find all roundabout links and their nodes
        LongArray linkNode1Node2 = new LongArray(numIntersectionLinks*3, 100);

        // <node id, index in linkNode1Node2>
        HashMap<Long, Integer> nodesRoundabout = new HashMap<>(); // Contains both ref and nonref nodes

        // Flat layout per link: [linkId, refNode, nonrefNode]. Map values are always the index of
        // a link id (a multiple of 3), never a link id itself. After loading, a node points at the
        // last link read that touches it.
        try (PreparedStatement selectRoundaboutLinks = map.prepareForAnyDB("select l.link_id, l.ref_node_id, l.nonref_node_id from rdf_link l join rdf_nav_link n on l.link_id = n.link_id where n.intersection_category = 4")) {
            // Loop all rdf_nav_link records looking for intersection_category = roundabout
            try (ResultSet r = selectRoundaboutLinks.executeQuery()) {
                while (r.next()) {
                    // Link ids are read as int and later bound as int, so they must fit in an int.
                    int linkId = r.getInt(1);
                    long refNodeId = r.getLong(2);
                    long nonRefNodeId = r.getLong(3);
                    linkNode1Node2.add(linkId);
                    linkNode1Node2.add(refNodeId);
                    linkNode1Node2.add(nonRefNodeId);

                    // Map both nodes to this link's array index
                    nodesRoundabout.put(refNodeId, linkNode1Node2.size()-3);
                    nodesRoundabout.put(nonRefNodeId, linkNode1Node2.size()-3);
                }
            }
        }

        // Cluster together based on ref node or nonref node
        log.info("Clustering links into roundabouts");

        // Repeat until no node changes. A node's pointer only moves to a smaller link id, so the
        // loop ends. Links 7 (A-B), 3 (B-C) and 9 (C-A) end with A, B and C all pointing at link
        // 3.
        boolean changes = true;
        while (changes) {
            changes = false;
            // Read all roundabout links
            for (int i=0; i<linkNode1Node2.size(); i=i+3) {
                long myLinkId = linkNode1Node2.get(i);
                long myRefNodeId = linkNode1Node2.get(i+1);
                // Never null, because both nodes of every link were put in the map during loading.
                long refNodesMinLinkId = linkNode1Node2.get(nodesRoundabout.get(myRefNodeId).intValue());
                long myNonRefNodeId = linkNode1Node2.get(i+2);
                long nonRefNodesMinLinkId = linkNode1Node2.get(nodesRoundabout.get(myNonRefNodeId).intValue());

                // If the link id is less than the one that's mapped to :this: ref_node_id mark :me: as something lower
                if (myLinkId < refNodesMinLinkId) {
                    nodesRoundabout.put(myRefNodeId, i);
                    changes = true;
                } else if (nonRefNodesMinLinkId < refNodesMinLinkId) {
                    // The other node that we connect to is lower than something that already connects to us, merge them together by pointing back to them
                    // Map :my node: back to :other node:, and that other node when looked up will have the correct min link id
                    nodesRoundabout.put(myRefNodeId, nodesRoundabout.get(myNonRefNodeId));
                    changes = true;
                }

                if (myLinkId < nonRefNodesMinLinkId) {
                    nodesRoundabout.put(myNonRefNodeId, i);
                    changes = true;
                } else if (refNodesMinLinkId < nonRefNodesMinLinkId) {
                    // The other node that we connect to is lower than something that already connects to us, merge them together by pointing back to them
                    // Map :my node: back to :other node:, and that other node when looked up will have the correct min link id
                    nodesRoundabout.put(myNonRefNodeId, nodesRoundabout.get(myRefNodeId));
                    changes = true;
                }
            }
        }

        // Just load the min linkID into a temp table and join back to the road geometry table
        log.info("Writing roundabout records");
        map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_ROUNDABOUT");
        map.sqlUpdate("create table RDFPL_TEMP_ROUNDABOUT (link_id number(10), min_link_id number(10))");

        try (PreparedStatement insertMinLinkIds = map.prepareForAnyDB("insert into RDFPL_TEMP_ROUNDABOUT (link_id, min_link_id) values (?,?)")) {
            // Read all roundabout links
            for (int i=0; i<linkNode1Node2.size(); i=i+3) {
                long linkId = linkNode1Node2.get(i);
                // After convergence both nodes of a link give the same minimum, so the ref node
                // alone is enough.
                long minLinkId = linkNode1Node2.get(nodesRoundabout.get(linkNode1Node2.get(i+1)).intValue());

                insertMinLinkIds.setInt(1, (int)linkId);
                insertMinLinkIds.setInt(2, (int)minLinkId);
                insertMinLinkIds.addBatch();
                // i steps by 3, so this flushes every 30000 slots (10000 links), plus the first
                // row alone at i=0. The logged figures count array slots, three per link.
                if (i%10000==0) {
                    log.info(i + " of " + (linkNode1Node2.size()) + " records inserted");
                    insertMinLinkIds.executeBatch();
                    map.commit();
                }
            }

            // Finish out the last amount.
            insertMinLinkIds.executeBatch();
            map.commit();
            // Restored only after the final commit.
            map.getDatabaseConnection().setAutoCommit(autoCommitSave);
        }

        // Each link id is written once, so link_id is unique.
        map.sqlUpdate("create unique index i_rdfpl_tmp_roundabout on RDFPL_TEMP_ROUNDABOUT(link_id)");
        map.analyzeTable("RDFPL_TEMP_ROUNDABOUT");

        // now with the grouping done, insert into the road geometry tables as a join
        for (int fc=1; fc<=5; fc++) {
            // layersToCompile must hold at least five entries; index 0 is FC1.
            String tableName = layersToCompile[fc-1].tableName;

            map.sqlUpdateIgnoreErrors("drop table "+tableName);
            // tiled_key is the sole key, so a tiled key joined to two roundabout links fails the
            // insert.
            map.sqlUpdate("create table "+tableName+" (tiled_key number(20) primary key, "
                    + "min_link_id number(10)"
                    + ")" + (map.getDatabaseType() == Map.DB_ORACLE ? " ORGANIZATION INDEX NOLOGGING PCTTHRESHOLD 50 OVERFLOW PCTFREE 0" : ""));
            map.sqlUpdate("insert into "+tableName+" (tiled_key, min_link_id) "
                    + "select rgm.TILED_KEY, r.min_link_id "
                    + "from RDFPL_ROAD_GEOM_FC"+fc+" rgm "
                    + "join RDFPL_TEMP_ROUNDABOUT r on rgm.link_id = r.link_id "
                    + "order by rgm.TILED_KEY");
            map.commit();
        }

        // Dropped only after all five tables have read it.
        map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_ROUNDABOUT");
        return null;
    }

    @Override
    public void compileFinish() throws SQLException {

    }
}
