/*
 * Holds one platform of a transit stop, with id and level defaulting to -1 and names starting as
 * null.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import java.util.LinkedList;

public class TransitStopPlatform {

	{
		platformId = -1;
		platformLevel = -1;
	}

	long platformId;
	int platformLevel;
	LinkedList<Name> names;
}
