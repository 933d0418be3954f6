package com.velvorix.rdf_psf_lite.shapefile;

/**
 * One ring of a shapefile Polygon record (shape type 5): a polygon record of one ring, or one
 * element of an {@link EsriPolygonList}. The ring is closed as stored, the last vertex repeating
 * the first.
 */
public class EsriPolygon extends OMGraphic {

	private final double[] latLons;

	/**
	 * @param latLons lat0, lon0, lat1, lon1, ... in degrees
	 */
	public EsriPolygon(double[] latLons) {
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
