package com.velvorix.rdf_psf_lite_compiler.destination_map;

/**
 * Tile address; both fields are public and can be changed directly.
 */
public class DestMapTileAddress {
	
	/**
	 * x-coordinate
	 */
	public int x;
	
	/**
	 * y-coordinate
	 */
	public int y;
	
	/**
	 * constructor
	 * @param x -- x-coordinate
	 * @param y -- y-coordinate
	 */
	public DestMapTileAddress (int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	/**
	 * constructor
	 */
	public DestMapTileAddress ()
	{
		// Both coordinates start at -1, so an unset address is not mistaken for tile (0, 0).
		x = -1;
		y = -1;
	}

}
