/*
 * Builds the SQL that yields point rows for RDF_CF records of cf_type 'R' that have both a ref and
 * a nref intersection, and wraps it in a MapObjectQuery for the layers being compiled.
 * compilePrepare first indexes and analyzes RDF_CF so the joins on both intersection ids can use
 * indexes, then sets estimatedNumMapObjects from a row count; compileFinish does nothing.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

public class CompileRoadOverviewLayer extends LayersCompiler {

    @Override
    public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory, String tempDir)
            throws Exception {

        //i need indexes on nref and ref here
        map.sqlUpdateIgnoreErrors("create index i_cf_ref_int on RDF_CF (ref_intersection_id)");
        // With errors ignored, a run on a database where these indexes already exist carries on
        // instead of stopping here.
        map.sqlUpdateIgnoreErrors("create index i_cf_nref_int on RDF_CF (nref_intersection_id)");
        map.analyzeTable("RDF_CF");

        // The count takes every RDF_CF row with a ref intersection, whatever its cf_type or nref
        // value, so it only approximates the rows the query returns.
        estimatedNumMapObjects = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery(
                "select count(*) from RDF_CF where ref_intersection_id is not null"));

        // Both halves group the 'R' records by their (ref, nref) pair; the first reads node
        // coordinates through the ref intersection, the second through the nref one, so each pair
        // gives at most two rows. UNION ALL keeps both rows, and ORDER BY line_num sorts the
        // combined result.
        String sqlTileSegmentSelect =
                "SELECT MAX(n.lat) AS lat, "
                + "MAX(n.lon) AS lon, "
                + "0 AS zlevel, "
                + "MAX(cfr.cf_id)  AS line_num      , "
                + "6 AS feature_type, "
                + "-1 AS carto_id, "
                + "6 AS feature_type, "
                + "MAX(cl.link_id) AS link_id, "
                + "CAST('Y' AS CHAR(1)) AS long_haul, "
                + "CAST(' ' AS CHAR(1)) AS name "
                + "  FROM rdf_node n, rdf_cf_node cn, rdf_cf cfn, rdf_cf cfr, rdf_cf_link cl "
                + " WHERE n.node_id = cn.node_id "
                + "AND cn.cf_id = cfn.cf_id "
                + "AND cfn.cf_id = cfr.ref_intersection_id "
                + "   AND cfr.cf_id = cl.cf_id "
                + "AND cfn.cf_type IN ('I' , 'O') "
                + "AND cfr.cf_type = 'R' "
                + "AND cfr.ref_intersection_id  IS NOT NULL "
                + "   AND cfr.nref_intersection_id IS NOT NULL "
                + " GROUP BY cfr.ref_intersection_id, cfr.nref_intersection_id "
                + "UNION ALL "
                + "SELECT MAX(n.lat) AS lat, "
                + "MAX(n.lon) AS lon , "
                + "0 AS zlevel, "
                + "MAX(cfr.cf_id)  AS line_num      , "
                + "6 AS feature_type, "
                + "-1 AS carto_id, "
                + "6 AS feature_type, "
                + "MAX(cl.link_id) AS link_id      , "
                + "CAST('Y' AS CHAR(1)) AS long_haul, "
                + "CAST(' ' AS CHAR(1)) AS name "
                + "  FROM rdf_node n, rdf_cf_node cn, rdf_cf cfn, rdf_cf cfr, rdf_cf_link cl "
                + " WHERE n.node_id = cn.node_id "
                + "AND cn.cf_id = cfn.cf_id "
                + "AND cfn.cf_id = cfr.nref_intersection_id "
                + "   AND cfr.cf_id = cl.cf_id "
                + "AND cfn.cf_type IN ('I', 'O') "
                + "AND cfr.cf_type = 'R' "
                + "   AND cfr.ref_intersection_id  IS NOT NULL "
                + "AND cfr.nref_intersection_id IS NOT NULL "
                + " GROUP BY cfr.ref_intersection_id, cfr.nref_intersection_id "
                + " ORDER BY line_num";

        // tempDir is passed through to the query; fileRootDirectory is not used.
        return new MapObjectQuery(map,
                sqlTileSegmentSelect,
                layersToCompile, true,
                false,
                true,
                tempDir);
    }

    /**
     * Nothing is dropped, so the two indexes made in compilePrepare stay on RDF_CF.
     */
    @Override
    public void compileFinish() throws SQLException {
    }
}
