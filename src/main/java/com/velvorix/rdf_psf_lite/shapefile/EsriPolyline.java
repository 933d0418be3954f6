package com.velvorix.rdf_psf_lite.shapefile;

/**
 * A shapefile PolyLine record (shape type 3). The points of all parts follow each other in one
 * array, in file order.
 */
public class EsriPolyline extends OMGraphic {

	private final double[] latLons;

	/**
	 * @param latLons lat0, lon0, lat1, lon1, ... in degrees
	 */
	public EsriPolyline(double[] latLons) {
		super(latLons);
		this.latLons = latLons;
	}

	/**
	 * @return lat0, lon0, lat1, lon1, ... in degrees
	 */
	public double[] getLatLonArray() {
		return this.latLons;
	}
}
