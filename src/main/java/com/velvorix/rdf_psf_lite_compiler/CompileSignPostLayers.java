/*
 * Builds the point query for sign posts. Each sign is placed at whichever end node of its
 * originating link is nearer, by the sum of longitude and latitude differences, to the reference
 * node of its first destination link. The feature type is fixed at 8888889 and the result is
 * returned as a MapObjectQuery over the configured layers.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

public class CompileSignPostLayers extends LayersCompiler {

	@Override
	public MapObjectQueryInterface compilePrepare(String[] fileRootDirectories, String tempDir) throws Exception {
		// The estimate only counts the sign origins instead of running the full join below
		estimatedNumMapObjects = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from RDF_SIGN_ORIGIN"));
		// For example, a reference-node distance of 3 against a non-reference distance of 5 picks
		// the reference node. Because the test uses a strict <, a tie picks the non-reference
		// node. Signs with no destination number 1 are left out by the join.
		String sqlStatementText =
				"select case when abs(orn.lon-drn.lon)+abs(orn.lat-drn.lat) < abs(onn.lon-drn.lon)+abs(onn.lat-drn.lat) then orn.lon else onn.lon end as lon, " +
				"case when abs(orn.lon-drn.lon)+abs(orn.lat-drn.lat) < abs(onn.lon-drn.lon)+abs(onn.lat-drn.lat) then orn.lat else onn.lat end as lat, " +
				"orn.zlevel, orn.zlevel, 8888889 as feature_type, 8888889 as feature_type, so.sign_id " +
				"from rdf_sign_origin so, rdf_link olnr, rdf_link olnn, rdf_node orn, rdf_node onn, " +
				"     rdf_sign_destination sd, rdf_link dlnr, rdf_node drn " +
				"where so.originating_link_id = olnr.link_id " +
				"and so.originating_link_id = olnn.link_id " +
				"and olnr.ref_node_id = orn.node_id " +
				"and olnn.nonref_node_id = onn.node_id " +
				"and so.sign_id = sd.sign_id " +
				"and sd.destination_number = 1 " +
				"and sd.dest_link_id = dlnr.link_id " +
				"and dlnr.ref_node_id = drn.node_id";
		return new MapObjectQuery(map, sqlStatementText, this.layersToCompile, true, true, true, tempDir);
	}

	@Override
	public void compileFinish() throws SQLException{

	}
}
