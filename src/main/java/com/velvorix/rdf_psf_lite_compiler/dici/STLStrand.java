/*
 * Data holder for one strand: its ids, name, action, source file and line number, and ordered
 * lists of referenced stop and link ids.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import java.util.ArrayList;

public class STLStrand {

	String gmlId;
	
	String strandName;

	long strandId;
	
	ArrayList<Long> stlStopReferenceList = new ArrayList<Long>();

	ArrayList<Long> stlLinkReferenceList = new ArrayList<Long>();

	String action;
	
	int lineNumber;
	
	String fileName;

}
