package com.velvorix.rdf_psf_lite.shapefile;

/**
 * A shapefile PolyLineZ record (shape type 13); measures are not kept. The points of all parts
 * follow each other in one array, in file order. It does not extend {@link EsriPolyline}, so that
 * callers testing for EsriPolyline first do not lose the z values.
 */
public class EsriPolylineZ extends OMGraphic {

	private final double[] latLons;
	private final double[] zValues;

	/**
	 * @param latLons lat0, lon0, lat1, lon1, ... in degrees
	 * @param zValues one z per vertex
	 */
	public EsriPolylineZ(double[] latLons, double[] zValues) {
		super(latLons);
		this.latLons = latLons;
		this.zValues = zValues;
	}

	/**
	 * @return lat0, lon0, lat1, lon1, ... in degrees
	 */
	public double[] getLatLonArray() {
		return this.latLons;
	}

	/**
	 * @return one z per vertex, in the order of {@link #getLatLonArray()}
	 */
	public double[] getZValues() {
		return this.zValues;
	}
}
