package com.velvorix.rdf_psf_lite.map_object;

/**
 * A point; latLonZ holds one position.
 */
public class MapDisplayObjectPoint extends MapDisplayObject {

	/**
	 * @param latLonZ lat, lon and usually z in degrees, kept without copying
	 * @param name name or id, or null
	 */
	public MapDisplayObjectPoint(double[] latLonZ, String name) {
		super(latLonZ, name);
	}
}
