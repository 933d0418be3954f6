package com.velvorix.rdf_psf_lite_compiler.dici;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * One transit system's id and names, plus name/value pairs for the GenericAtt table.
 */
public class TransitSystem {

	long systemId;
	ArrayList<Name> names;

	/** GenericAtt table needs a name, value pair */
	LinkedList<PairOfStrings> genericAtts = new LinkedList<PairOfStrings>();
	
	String productTier = null;
}
