/*
 * Turns the DICI virtual connections into line map objects. The XML under the given root
 * directories is loaded into the map database through DICIXML2DB, and the map's table and
 * foreign-key metadata is re-read. It then returns a MapObjectQuery whose SQL yields both end
 * nodes of each connection in DICI_VIRT_CONNS, joined to RDF_NODE. Without any root directory
 * nothing is loaded and null is returned.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.DefaultFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite_compiler.dici.DICIXML2DB;

public class CompileDICILineLayers extends LayersCompiler
{
	@Override
	public MapObjectQueryInterface compilePrepare (String[] astrFileRootDirectories, String tempDir) throws Exception
	{
		String                    q             ;
		// Null and an empty array are handled alike: only an error is logged, and control falls
		// through to the final return null.
		if ((astrFileRootDirectories == null) || (astrFileRootDirectories.length == 0))
		{
	    	log.error("The Discover Cities table \"DICI_VIRT_CONNS\" does not seem to exist - DICI layers will not be compiled.");
		}
		else
		{
		    DICIXML2DB dicXml = new DICIXML2DB(map, astrFileRootDirectories);
		    dicXml.loadXML();

		    log.info("Refreshing map Metadata...");
		    // The metadata is re-read after the load and before tableExists, so the check reflects
		    // what the load left in the database.
		    map.readTablesAndForeignKeys();
		    // If the table is absent, the estimate keeps its previous value, yet the query below
		    // is still built and returned.
		    if (map.tableExists("DICI_VIRT_CONNS"))
		        estimatedNumMapObjects = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from DICI_VIRT_CONNS"));
			// Each connection gives two rows, one per end node; "union all" keeps both, and
			// ordering by line_num puts each connection's two points next to each other. Which of
			// the two comes first is not fixed, so both carry the connection id as link_id.
			q = "Select nde.LAT\n"+
				"     , nde.LON\n"+
				"     , nde.ZLEVEL as zlevel \n"+
				"     , vc.virt_conn_id as line_num \n"+
				"     , 7 as feature_type \n"+
				"     , 7 as feature_type \n"+
				"     , vc.virt_conn_id as link_id \n"+
				"     , 'N' as long_haul \n"+
				"     , CONNECTION_TYPE as name \n"+
				"     , -1 as CARTO_ID \n"+
				"  from DICI_VIRT_CONNS vc \n"+
				" inner join RDF_NODE nde \n"+
				"    on vc.FR_NODE_PVID = nde.NODE_ID \n"+
				" union all  \n"+
				"Select nde.LAT\n"+
				"     , nde.LON\n"+
				"     , nde.ZLEVEL as zlevel \n"+
				"     , vc.virt_conn_id as line_num \n"+
				"     , 7 as feature_type \n"+
				"     , 7 as feature_type \n"+
				"     , vc.virt_conn_id as link_id \n"+
				"     , 'N' as long_haul \n"+
				"     , CONNECTION_TYPE as name \n"+
				"     , -1 as CARTO_ID \n"+
				"  from DICI_VIRT_CONNS vc \n"+
				" inner join RDF_NODE nde \n"+
				"         on vc.TO_NODE_PVID = nde.NODE_ID  \n"+
				" order by line_num \n";
			return new MapObjectQuery(this.map, q, true, new DefaultFeatureTypeSelector(this.layersToCompile, true), true, tempDir);
		}
		return null;
	}
}
