package com.velvorix.rdf_psf_lite.util;

/**
 * Distances between WGS84 positions.
 */
public class DistanceUtils {

	/** Mean radius of the earth in metres */
	private static final double EARTH_RADIUS_M = 6371000.0;

	/**
	 * Distance in metres, measured on a plane through the two positions (longitudes scaled by the
	 * cosine of the mean latitude). Close to the great-circle distance for the short distances of a
	 * city or a building; 0.00001 degrees of latitude give about 1.1 m.
	 * @param lat1 latitude of the first position in degrees
	 * @param lon1 longitude of the first position in degrees
	 * @param lat2 latitude of the second position in degrees
	 * @param lon2 longitude of the second position in degrees
	 */
	public static double getKartesianDistanceInMeter(double lat1, double lon1, double lat2, double lon2) {
		double dLon = lon2 - lon1;
		// The shorter way round across the 180 degree meridian.
		if (dLon > 180)
			dLon -= 360;
		else if (dLon < -180)
			dLon += 360;
		double x = Math.toRadians(dLon) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		double y = Math.toRadians(lat2 - lat1);
		return EARTH_RADIUS_M * Math.sqrt(x * x + y * y);
	}
}
