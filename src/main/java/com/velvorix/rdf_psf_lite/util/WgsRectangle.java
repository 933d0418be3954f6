package com.velvorix.rdf_psf_lite.util;

/**
 * Rectangle in WGS84 degrees: left/right are longitudes, bottom/top latitudes.
 */
public class WgsRectangle {

	public double left;
	public double right;
	public double bottom;
	public double top;

	public WgsRectangle(double left, double right, double bottom, double top) {
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
	}

	/**
	 * @return true if both rectangles share at least one point (touching edges count)
	 */
	public boolean overlaps(WgsRectangle r) {
		return left <= r.right && r.left <= right && bottom <= r.top && r.bottom <= top;
	}

}
