package com.velvorix.rdf_psf_lite.map_object;

/**
 * A line through the positions of latLonZ, in their order.
 */
public class MapDisplayObjectPolyline extends MapDisplayObject {

	/**
	 * @param latLonZ positions as lat, lon, z triples in degrees, kept without copying
	 * @param name name or id, or null
	 */
	public MapDisplayObjectPolyline(double[] latLonZ, String name) {
		super(latLonZ, name);
	}
}
