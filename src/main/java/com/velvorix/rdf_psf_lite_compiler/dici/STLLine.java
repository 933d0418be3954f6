/*
 * Data holder for one line: its ids, name, feature type, colour keys, action, source file and line
 * number, and ordered lists of referenced strand and link ids.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import java.util.ArrayList;

public class STLLine {

	long lineId;

	String lineName;

	String gmlId;

	long featureType;

	String colourKey;

	String dashColourKey;

	ArrayList<Long> stlStrandReferenceList = new ArrayList<Long>();

	ArrayList<Long> stlLinkReferenceList = new ArrayList<Long>();

	String action;

	int lineNumber;
	
	String fileName;
}
