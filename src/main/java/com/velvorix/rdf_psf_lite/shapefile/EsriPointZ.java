package com.velvorix.rdf_psf_lite.shapefile;

/**
 * A shapefile PointZ record (shape type 11); the measure is not kept. It does not extend
 * {@link EsriPoint}, so that callers testing for EsriPoint first do not lose the z value.
 */
public class EsriPointZ extends OMGraphic {

	private final double lat;
	private final double lon;
	private final double z;

	public EsriPointZ(double lat, double lon, double z) {
		super(new double[] { lat, lon });
		this.lat = lat;
		this.lon = lon;
		this.z = z;
	}

	public double getLat() {
		return this.lat;
	}

	public double getLon() {
		return this.lon;
	}

	public double getZ() {
		return this.z;
	}
}
