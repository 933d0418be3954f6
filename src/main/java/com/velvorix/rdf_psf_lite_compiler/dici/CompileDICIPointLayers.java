package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This compiler serves as its own query interface: readNext yields one point per row of
 * DICI_TRANSIT_STOPS and then of DICI_ACCESSPOINTS, as far as these tables exist.
 */
public class CompileDICIPointLayers extends LayersCompiler implements MapObjectQueryInterface
{
	
	
	protected FeatureType  featTypeTransitStop;  // cat 9999021
	protected FeatureType  featTypeAccessPoint;	  // cat 9999022	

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
		// Both feature types come from the RDFPL_DICI_POINT layer, which must be a
		// LayerTileLoaderMapDisplay for the cast to hold.
		featTypeAccessPoint   = map.featureTypes.findFeatureTypeInLayers( DICI_CAT_ACCESSPOINT, new LayerTileLoaderMapDisplay[] { (LayerTileLoaderMapDisplay)map.layers.getLayerByTableName("RDFPL_DICI_POINT")});
		featTypeTransitStop   = map.featureTypes.findFeatureTypeInLayers( DICI_CAT_TRANSITSTOP, new LayerTileLoaderMapDisplay[] { (LayerTileLoaderMapDisplay)map.layers.getLayerByTableName("RDFPL_DICI_POINT")});
		// A table that does not exist (no DICI data loaded) gives no points.
		stops        = map.tableExists("DICI_TRANSIT_STOPS") ? map.prepareForAnyDB("select STOP_ID, STR_NAME, FILEPATH, LINE, PVID, LONX, LATY from DICI_TRANSIT_STOPS").executeQuery() : null;
		accessPoints = map.tableExists("DICI_ACCESSPOINTS") ? map.prepareForAnyDB("select ACC_POINT_ID, NAMES, FILEPATH, LINE, ACC_POINT_PVID, LONX, LATY from DICI_ACCESSPOINTS").executeQuery() : null;
	    return this;
	}
	
	
	@Override
	public void compileFinish() throws SQLException 
	{
		log.info("Discover Cities transit stops and access points are compiled into RDFPL_DICI_POINT; no point attribute layer is compiled, their further attributes can be found in the DICI_% tables");
		
	}

	

	private boolean cancelled = false;
	private ResultSet stops, accessPoints;

    public CompileDICIPointLayers()
    {
        super();

    }

    public CompilableMapObject[] readNext() throws Exception
    {
    	CompilableMapObject[] nxtObj = null;
    	ResultSet rs = (stops != null && stops.next()) ? stops : (accessPoints != null && accessPoints.next()) ? accessPoints : null;
    	if (rs != null)
    	{
    		// Columns: id, name, file name, line, POI id, then the position in 1e-5 degrees.
    		CompilableMapObject obj = new CompilableMapObject(rs == stops ? featTypeTransitStop : featTypeAccessPoint, new String[]{rs.getString(1), rs.getString(2),
    				Integer.toString(rs == stops ? DICI_CAT_TRANSITSTOP : DICI_CAT_ACCESSPOINT), rs.getString(3), rs.getString(4), rs.getString(5)});
    		obj.add(rs.getInt(6), rs.getInt(7), 0, true, false, 0);
    		nxtObj = new CompilableMapObject[]{obj};
    	}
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
    	return new int[]{Types.NUMERIC, Types.VARCHAR, Types.NUMERIC, Types.VARCHAR, Types.NUMERIC, Types.NUMERIC}; // types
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
