/*
 * Prepares the schematic transit line layers from the DICI tables. If STL_LINKS has no WKT column,
 * the XML under the given directories is loaded and the table metadata is read again; with no
 * directories, nothing is compiled. It then estimates the object count and returns a
 * MapObjectQuery over the joined strand links, transit lines and link geometry, using a
 * DefaultFeatureTypeSelector for the configured layers.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.DefaultFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite_compiler.dici.DICIXML2DB;

/**
 * Compiles the schematic transit line layers. If the DICI STL_LINKS (with its WKT column) is missing,
 * the DICI XML is loaded first; the RDF public transport table of that name does not count.
 */
public class CompileSTLLayers extends LayersCompiler {


	@Override
	public MapObjectQueryInterface compilePrepare(String fileRootDirectories[], String tempDir) throws Exception {
		// Test if needs to be loaded: 
		if (!map.tableColumnExists("STL_LINKS", "WKT")) {
			// With no directories there is nothing to load, so null is returned and these layers
			// are skipped.
			if (fileRootDirectories == null || fileRootDirectories.length==0) {
				log.warn("The Schematic Transit Line table \"STL_LINKS\" does not seem to exist - DICI layers will not be compiled.");
				return null;
			}
			// assume XML version
			DICIXML2DB diciLoader = new DICIXML2DB(map, fileRootDirectories);
			diciLoader.loadXML();
			log.info("Refreshing map Metadata...");
			// The metadata is re-read so that checks such as tableExists below can see the tables
			// the loader just created.
			map.readTablesAndForeignKeys();
		}

		// The estimate stays at its previous value when STL_LINKS does not exist.
		if (map.tableExists("STL_LINKS")) {
			estimatedNumMapObjects = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from STL_LINKS"));
		}

		// Missing line data falls back to feature type 9997012, color '444444' and the link id
		// used as the line id. For zlevel the tunnel check comes first, so a tunnel with
		// GROUND_LEVEL 'Above' still gets -1; otherwise 'Above' gives 1, 'Below' gives -1 and
		// anything else gives 0.
		String sqlStatmentText = 
				"Select distinct lnk.link_id as STL_LINK_ID \n"
						+ "     , lnk.wkt  \n"
						+ "     , lls.NAME  \n"
						+ "     , case when lls.FEATURE_TYPE is null then 9997012 else lls.FEATURE_TYPE end as FEATURE_TYPE  \n"
						+ "     , -1 as CARTO_ID  \n"
						+ "     , case when lls.FEATURE_TYPE is null then 9997012 else lls.FEATURE_TYPE end as FEATURE_TYPE  \n"
						+ "     , 'N' as LONG_HAUL  \n"
						+ "     , case when lls.line_id is null then lnk.LINK_ID else lls.line_id end as line_id  \n"
						+ "     , lnk.filepath  \n"
						+ "     , lnk.line  \n"
						+ "     , case when lls.color_key is null then '444444' else lls.color_key end as LINE_COLOR  \n"
						+ "     , lnk.GROUND_LEVEL  \n"
						+ "     , case when lnk.TUNNEL = 'true' then -1  \n"
						+ "       else case when lnk.GROUND_LEVEL = 'Above' then  1 \n"
						+ "                 when lnk.GROUND_LEVEL = 'Below' then -1 \n"
						+ "                 else 0 end end as zlevel  \n"
						+ "     , lls.NAME as TEXT  \n"
						+ "     , lnk.link_id  \n"
						+ "  from dici_strand_links dsl \n"
						+ " inner join dici_transit_lines lls on dsl.LINE_ID = lls.LINE_ID  \n"
						+ " inner join STL_LINKS lnk on dsl.LINK_ID = lnk.LINK_ID ";

		return new MapObjectQuery(map,sqlStatmentText, true, new DefaultFeatureTypeSelector(this.layersToCompile,true), true, tempDir);
	}

}
