/*
 * Lists the ways a destination mesh is produced and gives a readable label for each.
 */
package com.velvorix.rdf_psf_lite_compiler.destination_map;

public enum DestMapNavigationType 
{
	DEST_MAP_NAVIGATION_INVALID,
	DEST_MAP_NAVIGATION_GRID,
	DEST_MAP_NAVIGATION_VORONOI,
	DEST_MAP_NAVIGATION_INCLUDED_GRAPH;
	
	/**
	 * A static overload, separate from Enum.toString(), which still returns the constant name;
	 * INVALID or null yields an empty string.
	 */
	public static String toString(DestMapNavigationType eType)
	{
		String strRet ="";
		
		if(eType == DestMapNavigationType.DEST_MAP_NAVIGATION_GRID)
		{
			strRet = "Created Grid Graph";
		}
		else if(eType == DestMapNavigationType.DEST_MAP_NAVIGATION_VORONOI)
		{
			strRet = "Created Voronoi Graph";
		}
		else if(eType == DestMapNavigationType.DEST_MAP_NAVIGATION_INCLUDED_GRAPH)
		{
			strRet = "Builtin Navigation Graph";
		}
		
		return strRet;
	}
}
