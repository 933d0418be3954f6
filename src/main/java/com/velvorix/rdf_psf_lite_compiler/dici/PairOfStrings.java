package com.velvorix.rdf_psf_lite_compiler.dici;

/**
 * A generic attribute of a DICI object: a key, which is an attribute name or a pseudo-XPath such
 * as "a/b#attr", and its text value. GenericAttWriter stores the key as ATTRIBUTE_TYPE and the
 * value as ATTRIBUTE_VALUE.
 * <p>
 * The fields are final because one instance can sit in several lists at once: the attributes of a
 * transit company are added to every line of that company.
 */
public class PairOfStrings {

	final String key;

	final String value;

	public PairOfStrings(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
