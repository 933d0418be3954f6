/*
 * Returns a query that places Natural Guidance objects at an end point of each associated link, or
 * returns null without building anything when RDF_ASSO is missing.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.SQLException;

public class CompileNaturalGuidanceLayers extends LayersCompiler {
	@Override
	public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory, String tempDir) throws Exception {
		if (!map.tableExists("RDF_ASSO")){
			log.error("No RDF_ASSO_* tables found in RDF. Omitting Natural Guidance layer.");
			return null;
		}		

		// The estimate counts association rows, while the query can return up to two rows per
		// link.
		estimatedNumMapObjects = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from RDF_ASSO_NATURAL_GUIDANCE"));

// the first or last point of the associated link is taken, depending on the direction

		String sql = "select lg.lat, lg.lon, 8888091 as feature_type, 8888091 as feature_type, al.asso_id, al.link_id, min(name) as name " +
				"from rdf_link_geometry lg " +
				"  inner join rdf_asso_link al on (lg.link_id = al.link_id) " +
				"  inner join rdf_asso_natural_guidance ang on (al.asso_id = ang.asso_id) " +
				"  left outer join rdf_asso_names ans on (al.asso_id = ans.asso_id) " +
				"  left outer join rdf_asso_name an on (ans.name_id = an.name_id) " +
				"where name_type = 'B' and is_exonym = 'N' " +
				"  and ((ang.direction <> 'F' and lg.seq_num = 0) or (ang.direction <> 'T' and lg.seq_num = 999999)) " +
				"group by lg.lat, lg.lon, al.asso_id, al.link_id";

		return new MapObjectQuery(map, sql, layersToCompile, true, true, true, tempDir);
	}

	@Override
	public void compileFinish() throws SQLException {
	}
}
