package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

/**
 * A map object with a geometry in WGS84 degrees, before it is written to a layer table.
 */
public abstract class MapDisplayObject {

	/**
	 * Positions as lat, lon, z triples in degrees (z is a level number or 0), for example
	 * {lat0, lon0, z0, lat1, lon1, z1}. The array given to the constructor is kept as it is, so it may
	 * be null, empty or of another length, and it may be shared with other objects.
	 */
	public double[] latLonZ;
	/** Name or id of the object, or null */
	public String name;
	/** Layer the object belongs to, or null */
	public LayerTileLoaderMapDisplay layer;
	/** TILED_KEY of the object in its layer; 0 until one is assigned */
	public long tiledKey;

	/**
	 * @param latLonZ positions as lat, lon, z triples in degrees, kept without copying
	 * @param name name or id, or null
	 */
	protected MapDisplayObject(double[] latLonZ, String name) {
		this.latLonZ = latLonZ;
		this.name = name;
	}
}
