/*
 * Holds the latitude and longitude, in degrees, of one shapefile Point record.
 */
package com.velvorix.rdf_psf_lite.shapefile;

/**
 * A shapefile Point record (shape type 1).
 */
public class EsriPoint extends OMGraphic {

	private final double lat;
	private final double lon;

	public EsriPoint(double lat, double lon) {
		// A one-vertex array gives the base a bounding box whose corners both equal this point.
		super(new double[] { lat, lon });
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat() {
		return this.lat;
	}

	public double getLon() {
		return this.lon;
	}
}
