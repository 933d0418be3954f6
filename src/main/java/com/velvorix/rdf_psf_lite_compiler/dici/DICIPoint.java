package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Class containing common fields for all DICI Point features
 * 
 */
public abstract class DICIPoint {
	/**
	 * Parses the String id as a long, falling back to the part after the last
	 * '-'. Returns -1 if neither can be parsed.
	 */
	long getIDasLong() {
		// -1 is the result when neither parse succeeds, so callers must treat -1 as "no numeric
		// id".
		long res = -1;
		try {
			// A plain numeric id such as "42" is used as it is.
			res = Long.parseLong(id);
		} catch (NumberFormatException nufe) {
			try {
				// Fallback: only the text after the last '-' is parsed, after trimming. For
				// example "stop - 42" gives " 42", then 42. "abc-" still fails and leaves -1.
				res = Long.parseLong(id.substring(id.lastIndexOf('-') + 1)
						.trim());
			} catch (NumberFormatException e) {
				// A failed parse is logged, not thrown, so one bad id does not stop the compile.
				Logger.getLogger(getClass())
						.error(
								"Cannot create id as long from \"" + id + "\"",
								e);
			}
		}
		return res;
	}

	/** Feature type. */
	FeatureType featureType;

	/** Name of the file this feature was taken from. */
	String filePath;

	/** Line number the feature started in. */
	int lineNumber;

	/** Feature id. */
	String id;

	/** The names of this feature. */
	ArrayList<Name> names = new ArrayList<Name>(1);

	/** Add a name to the list of names; the official name goes first */
	protected void addName(Name name) {
		// Null names and names with null or empty text are dropped without notice.
		if (null == name || null == name.text || 0 == name.text.length())
			return;
		// The field is package-visible and can be set to null from outside, so the list is
		// recreated here before use.
		if (names == null) {
			names = new ArrayList<Name>(1);
		}
		// An official name is inserted at index 0. If several official names are added, the last
		// one added comes first.
		if (name.isOFFICIAL_NAME)
			names.add(0, name);
		else
			names.add(name);
	}

	/**
	 * Returns a compilable map object containing the content of this point.
	 * 
	 * @return the compilable map object
	 */
	public abstract CompilableMapObject getCompilableMapObject();

	long pvid;
	long latY;
	long lonX;
}
