package com.velvorix.rdf_psf_lite.shapefile;

import com.velvorix.rdf_psf_lite.util.WgsRectangle;

/**
 * Base of the geometries that {@link ShpInputStream} reads from a shapefile record. Coordinates are
 * WGS84 decimal degrees.
 */
public abstract class OMGraphic {

	private final WgsRectangle wgsBoundingBox;

	/**
	 * @param latLons vertices as lat0, lon0, lat1, lon1, ... in degrees; at least one vertex
	 */
	protected OMGraphic(double[] latLons) {
		double bottom = latLons[0], top = latLons[0], left = latLons[1], right = latLons[1];
		for (int i = 2; i < latLons.length; i += 2) {
			bottom = Math.min(bottom, latLons[i]);
			top = Math.max(top, latLons[i]);
			left = Math.min(left, latLons[i + 1]);
			right = Math.max(right, latLons[i + 1]);
		}
		this.wgsBoundingBox = new WgsRectangle(left, right, bottom, top);
	}

	protected OMGraphic(WgsRectangle wgsBoundingBox) {
		this.wgsBoundingBox = wgsBoundingBox;
	}

	/**
	 * @return the smallest rectangle holding all vertices
	 */
	public WgsRectangle getWgsBoundingBox() {
		return this.wgsBoundingBox;
	}
}
