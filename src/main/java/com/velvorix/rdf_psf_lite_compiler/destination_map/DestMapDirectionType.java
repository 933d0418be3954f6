/*
 * Parses hyphenated direction text into constants, with INVALID for anything else.
 */
package com.velvorix.rdf_psf_lite_compiler.destination_map;

public enum DestMapDirectionType 
{
	INVALID,
	ENTER_ONLY,
	EXIT_ONLY,
	ENTER_EXIT,
	NO_ENTRY;
	
	public static DestMapDirectionType convertString(String strType)
	{
		DestMapDirectionType eReturnType = INVALID;
		
		// Hyphens are required: "ENTER-ONLY" gives ENTER_ONLY, but "ENTER_ONLY" gives INVALID;
		// matching is case-sensitive and null throws.
		if(strType.equals("ENTER-ONLY"))
		{
			eReturnType = DestMapDirectionType.ENTER_ONLY;
		}
		else if(strType.equals("EXIT-ONLY"))
		{
			eReturnType = DestMapDirectionType.EXIT_ONLY;
		}
		else if(strType.equals("ENTER-EXIT"))
		{
			eReturnType = DestMapDirectionType.ENTER_EXIT;
		}
		else if(strType.equals("NO-ENTRY"))
		{
			eReturnType = DestMapDirectionType.NO_ENTRY;
		}
		
		
		return eReturnType;
	}
}
