package com.velvorix.rdf_psf_lite.map_object;

/**
 * A polygon ring, or a single corner position, in latLonZ. A ring read from GML repeats its first
 * position at the end.
 */
public class MapDisplayObjectPolygon extends MapDisplayObject {

	/**
	 * @param latLonZ positions as lat, lon, z triples in degrees, kept without copying
	 * @param name name or id, or null
	 */
	public MapDisplayObjectPolygon(double[] latLonZ, String name) {
		super(latLonZ, name);
	}

	/**
	 * Reverses the order of the positions, so that a counter-clockwise ring becomes clockwise. Each
	 * lat, lon, z triple stays together. The reversed positions go into a new array, so objects that
	 * share the old array keep the old order. A null array stays null.
	 */
	public void reverseCoordList() {
		if (latLonZ == null)
			return;
		double[] reversed = latLonZ.clone();
		int count = latLonZ.length / 3;
		for (int i = 0; i < count; i++)
			System.arraycopy(latLonZ, (count - 1 - i) * 3, reversed, i * 3, 3);
		latLonZ = reversed;
	}
}
