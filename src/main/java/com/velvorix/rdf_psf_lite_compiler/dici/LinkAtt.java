/*
 * Holds one link's pedestrian attributes for LinkAttWriter; the two location fields are
 * PathLocation ordinals that default to NONE.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

/**
 * Class for link attribute persistence
 * 
 */
public class LinkAtt {
	long linkPvid;

	String pedestrianCoverage;

	int sidewalkLocation = DICIXML2DB.PathLocation.NONE.ordinal();

	int stairLocation = DICIXML2DB.PathLocation.NONE.ordinal();

	String gradeDirection = "NONE";

	boolean streetLight;
}
