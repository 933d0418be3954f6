/*
 * Parses area kinds from text by exact, case-sensitive match; any other string yields INVALID, and
 * a null string throws NullPointerException.
 */
package com.velvorix.rdf_psf_lite_compiler.destination_map;

public enum DestMapAreaType 
{
	INVALID,
	HOLLOW,
	VIRTUAL;
	
	public static DestMapAreaType convertString(String strType)
	{
		DestMapAreaType eReturnType = INVALID;
		
		if(strType.equals("HOLLOW"))
		{
			eReturnType = DestMapAreaType.HOLLOW;
		}
		else if(strType.equals("VIRTUAL"))
		{
			eReturnType = DestMapAreaType.VIRTUAL;
		}
		
		
		return eReturnType;
	}
}
