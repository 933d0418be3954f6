package com.velvorix.rdf_psf_lite;

/**
 * A feature type of DefaultFeatureTypes.xml: a number (an RDF category id or a number that a compiler
 * sets), a name and the kind of geometry its objects have.
 */
public class FeatureType {

	public enum Geometry { POINT, LINE, AREA, OBJECT_3D }

	public int featureTypeNum;
	public String name;
	public Geometry geometry;

	public FeatureType(int featureTypeNum, String name, Geometry geometry) {
		this.featureTypeNum = featureTypeNum;
		this.name = name;
		this.geometry = geometry;
	}
}
