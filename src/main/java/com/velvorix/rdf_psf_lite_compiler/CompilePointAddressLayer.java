/*
 * Builds the point address layer query from RDF_ADDRESS_POINT, or returns null to skip the layer
 * when that table does not exist. Each row gives display coordinates when set, else the plain
 * ones, the address point id, the constant 1111 twice as feature type, and a name prefixed with
 * the building name when present.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.DefaultFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

public class CompilePointAddressLayer extends LayersCompiler
{
	@Override
	public MapObjectQueryInterface compilePrepare(String[] rootDirs, String tempPath) throws Exception 
	{
		if (!map.tableExists("RDF_ADDRESS_POINT"))
		{
			log.info("Table RDF_ADDRESS_POINT doesn't exist. Skipping compilation of Point Address layer");
			return null;
		}

		// The row count of the whole table serves as the estimated number of map objects.
		estimatedNumMapObjects = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from RDF_ADDRESS_POINT"));

		// PostgreSQL does not get the empty-string comparison
		String q = ""
        
        + "select case when DISPLAY_LAT is null " + (map.getDatabaseType() == Map.DB_POSTGRESQL ? "" : "or DISPLAY_LAT = '' ")+ "then LAT else DISPLAY_LAT end as LAT \n" 
        
        + "     , case when DISPLAY_LON is null " + (map.getDatabaseType() == Map.DB_POSTGRESQL ? "" : "or DISPLAY_LON = '' ")+ "then LON else DISPLAY_LON end as LON \n"
        
        + "     , APNT.ADDRESS_POINT_ID \n"
        
        + "     , 1111 as FEATURE_TYPE \n"
        + "     , 1111 as FEATURE_TYPE \n"
        
    	+ "     , case when BUILDING_NAME is null then ADDRESS else BUILDING_NAME || ' ' || ADDRESS end as NAME \n"
    	
    	+ "  from RDF_ADDRESS_POINT apnt \n";
		
        return new MapObjectQuery(map, q, true, new DefaultFeatureTypeSelector(layersToCompile, true), true, tempPath);
	}
}
