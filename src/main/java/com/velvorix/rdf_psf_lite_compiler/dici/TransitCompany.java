/*
 * Plain holder for a transit company, with an id defaulting to -1, no name and an empty list of
 * attribute string pairs.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import java.util.LinkedList;

public class TransitCompany {
	// defaults
	{
		this.companyId = -1;
		this.companyName = null;
		this.companyAttributes = new LinkedList<PairOfStrings>();
	}

	// instance variables
	long companyId;
	String companyName;
	LinkedList<PairOfStrings> companyAttributes;
}
