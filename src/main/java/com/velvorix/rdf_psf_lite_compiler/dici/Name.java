/*
 * Holds one name string with its language and a set of type flags. setNameType sets a flag from
 * the first letter of a type word, in either case. toString puts the bracketed language and one
 * brace tag for each set flag in front of the text.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

public class Name {

	String text;

	String language;

	boolean isPhoneme;

	boolean isTransliteration;

	boolean isOFFICIAL_NAME;

	boolean isALTERNATE_NAME;

	boolean isLONG_NAME;

	boolean isSHORT_NAME;

	boolean isINFORMAL_NAME;

	protected void setNameType(String nameType) {
		// Only the first character decides, so "Official" and "o" both set the official flag. An
		// unknown letter changes nothing, repeated calls can set several flags, and an empty
		// string makes charAt throw.
		switch (nameType.charAt(0)) {
		case 'o':
		case 'O':
			isOFFICIAL_NAME = true;
			break;
		case 'a':
		case 'A':
			isALTERNATE_NAME = true;
			break;
		case 'i':
		case 'I':
			isINFORMAL_NAME = true;
			break;
		case 's':
		case 'S':
			isSHORT_NAME = true;
			break;
		case 'l':
		case 'L':
			isLONG_NAME = true;
			break;
		default: // do nothing
		}
	}

	protected String getNameMetaAsString() {
		// Tags come out in a fixed order whatever order the flags were set in: language "en" with
		// official and short set gives "[en]{OFFICIAL}{SHORT}". A null language prints as
		// "[null]".
		String meta = '[' + language + ']';
		if (isALTERNATE_NAME)
			meta = meta + "{ALTERNATE}";
		if (isINFORMAL_NAME)
			meta = meta + "{INFORMAL}";
		if (isLONG_NAME)
			meta = meta + "{LONG}";
		if (isOFFICIAL_NAME)
			meta = meta + "{OFFICIAL}";
		if (isSHORT_NAME)
			meta = meta + "{SHORT}";
		return meta;
	}

	public String toString() {
		return getNameMetaAsString() + text;
	}
}
