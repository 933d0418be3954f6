/*
 * Parses name kinds ignoring case, unlike the sibling enums: "synonym" gives SYNONYM, unmatched
 * text gives INVALID, and null throws.
 */
package com.velvorix.rdf_psf_lite_compiler.destination_map;

public enum DestMapNameType 
{
	INVALID,
	BASE,
	SYNONYM,
	EXONYM, 
	ABBREVIATION;
	
	public static DestMapNameType getType(String strType)
	{
		DestMapNameType eRet = INVALID;
		
		if(strType.equalsIgnoreCase("BASE"))
		{
			eRet = BASE;
		}
		else if(strType.equalsIgnoreCase("SYNONYM"))
		{
			eRet = SYNONYM;
		}
		else if(strType.equalsIgnoreCase("EXONYM"))
		{
			eRet = EXONYM;
		}
		else if(strType.equalsIgnoreCase("ABBREVIATION"))
		{
			eRet = ABBREVIATION;
		}
		
		return eRet;
	}
}
