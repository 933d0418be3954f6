package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This compiler serves as its own query interface, but readNext always yields null, so no DICI
 * point objects are produced.
 */
public class CompileDICIPointLayers extends LayersCompiler implements MapObjectQueryInterface
{
	
	
	protected FeatureType  featTypeTransitStop;  // cat 9999021
	protected FeatureType  featTypeAcessPoint;	  // cat 9999022	

	protected final static int DICI_CAT_TRANSITSTOP=9999021;
    protected final static int DICI_CAT_ACCESSPOINT=9999022;
    protected final static int DICI_CAT_SCHEMATIC_STOP=9999023;
    
    
	/**
	 * Prepares compilation; this compiler itself serves as the query interface.<br><br>
	 * 
	 * @param astrFileRootDirectories the directories to compile
	 * @param tempDir the temp dir
	 */
	@Override
	public MapObjectQueryInterface compilePrepare( String[] astrFileRootDirectories, String tempDir ) throws Exception
	{
	    return this;
	}
	
	
	@Override
	public void compileFinish() throws SQLException 
	{
		// Both feature types come from the RDFPL_DICI_POINT layer, which must be a
		// LayerTileLoaderMapDisplay for the cast to hold.
		featTypeAcessPoint    = map.featureTypes.findFeatureTypeInLayers( DICI_CAT_ACCESSPOINT, new LayerTileLoaderMapDisplay[] { (LayerTileLoaderMapDisplay)map.layers.getLayerByTableName("RDFPL_DICI_POINT")});
		featTypeTransitStop   = map.featureTypes.findFeatureTypeInLayers( DICI_CAT_TRANSITSTOP, new LayerTileLoaderMapDisplay[] { (LayerTileLoaderMapDisplay)map.layers.getLayerByTableName("RDFPL_DICI_POINT")});
		
		log.info("Discover Cities point attribute layers not implemented yet. All POIs are existing in the base map additional attributes can be found in TMP_DICI_% tables");
		
	}

	

	private boolean cancelled = false;

    public CompileDICIPointLayers()
    {
        super();

    }

    public CompilableMapObject[] readNext() throws Exception
    {
    	CompilableMapObject[] nxtObj = null;
            return nxtObj; 
    }

    /**
     * The name, type and size arrays run in parallel. Index i of each describes the same column,
     * so all three must keep 6 entries in the same order.
     */
    public String[] getColumnNames()
    {
        return new String[]{"DICI_ID","name","feature_type","filepath","line","POI_ID"};
    }

    public int[] getColumnTypes()
    {
    	// 2 and 12 are the java.sql.Types codes NUMERIC and VARCHAR.
    	return new int[]{2,  12, 2,  12, 2, 2}; // types
    }

    public int[] getColumnSizes()
    {
    	 return new int[]{18,4000 ,10,400,10,10}; // sizes
    }

    public void cancel() throws SQLException
    {
        // This only sets the flag that isCancelled reports.
        cancelled = true;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public Connection getConnection()
    {
        return map.getDatabaseConnection();
    }

    public String getQueryText()
    {
        return this.getClass().getName() + " compiling DICI Points";
    }



}
