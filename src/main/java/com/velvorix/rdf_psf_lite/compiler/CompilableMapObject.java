package com.velvorix.rdf_psf_lite.compiler;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.util.IntArray;

/**
 * A map object on its way into a layer table: a feature type, attribute values in the order of the
 * query's columns, and its points in 1e-5 degrees.
 */
public class CompilableMapObject {

	public enum GeometryType { GEOM_POINT, GEOM_LINE, GEOM_POLYGON }

	public FeatureType featureType;
	protected String[] attributes;
	/** Longitudes in 1e-5 degrees */
	public IntArray x;
	/** Latitudes in 1e-5 degrees */
	public IntArray y;
	/** Z-levels */
	public IntArray z;
	/** 1 for points of an exterior ring, 0 else */
	public IntArray exterior;
	/** Null until set, then taken as given; else derived from the points (see getGeometryType()) */
	protected GeometryType geometryType;
	private boolean polygonPoints;

	public CompilableMapObject(FeatureType featureType, String[] attributes) {
		this(featureType, attributes, 4, 16, null);
	}

	/**
	 * @param initialPoints number of points held before the coordinate arrays grow
	 * @param growBy number of points added when they grow
	 */
	public CompilableMapObject(FeatureType featureType, String[] attributes, int initialPoints, int growBy,
			GeometryType geometryType) {
		this.featureType = featureType;
		this.attributes = attributes;
		this.geometryType = geometryType;
		x = new IntArray(initialPoints, growBy);
		y = new IntArray(initialPoints, growBy);
		z = new IntArray(initialPoints, growBy);
		exterior = new IntArray(initialPoints, growBy);
	}

	public CompilableMapObject(String[] attributes) {
		this(null, attributes);
	}

	public CompilableMapObject(String[] attributes, int initialPoints, int growBy) {
		this(null, attributes, initialPoints, growBy, null);
	}

	/**
	 * Adds a point.
	 * @param lonX longitude in 1e-5 degrees
	 * @param latY latitude in 1e-5 degrees
	 * @param zLevel z-level or height
	 * @param isExterior the point belongs to an exterior ring (or to a closed outline)
	 * @param polygon the point belongs to a polygon ring
	 * @param unused always 0
	 */
	public void add(int lonX, int latY, int zLevel, boolean isExterior, boolean polygon, int unused) {
		x.add(lonX);
		y.add(latY);
		z.add(zLevel);
		exterior.add(isExterior ? 1 : 0);
		polygonPoints |= isExterior || polygon;
	}

	public String[] getAttributes() {
		return attributes;
	}

	/**
	 * @return the geometry type given, else a point for one point, a polygon for ring points, a line else
	 */
	public GeometryType getGeometryType() {
		if (geometryType != null)
			return geometryType;
		if (x.size() == 1)
			return GeometryType.GEOM_POINT;
		return polygonPoints ? GeometryType.GEOM_POLYGON : GeometryType.GEOM_LINE;
	}
}
