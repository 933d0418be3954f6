/*
 * Converts connector kinds between the enum and upper-case text. The two methods are inverses for
 * every constant except INVALID: any unrecognised string parses to INVALID, and INVALID prints as
 * an empty string.
 */
package com.velvorix.rdf_psf_lite_compiler.destination_map;

public enum DestMapConnectorType 
{
	INVALID,
	SKYWALK,
	ELEVATOR,
	ESCALATOR,
	RAMP,
	STAIRS,
	SHUTTLE,
	MOVINGSIDEWALK,
	OTHER;
	
	public static DestMapConnectorType convertFromString(String strType)
	{
		// Matching is exact and case-sensitive, so "Ramp" gives INVALID; a null argument throws
		// NullPointerException.
		DestMapConnectorType eReturnType = DestMapConnectorType.INVALID;
	
		if(strType.equals("RAMP"))
		{
			eReturnType = DestMapConnectorType.RAMP;
		}
		else if(strType.equals("STAIRS"))
		{
			eReturnType = DestMapConnectorType.STAIRS;
		}
		else if(strType.equals("ELEVATOR"))
		{
			eReturnType = DestMapConnectorType.ELEVATOR;
		}
		else if(strType.equals("ESCALATOR"))
		{
			eReturnType = DestMapConnectorType.ESCALATOR;
		}
		else if(strType.equals("SHUTTLE"))
		{
			eReturnType = DestMapConnectorType.SHUTTLE;
		}
		else if(strType.equals("MOVINGSIDEWALK"))
		{
			eReturnType = DestMapConnectorType.MOVINGSIDEWALK;
		}
		else if(strType.equals("SKYWALK"))
		{
			eReturnType = DestMapConnectorType.SKYWALK;
		}
		else if(strType.equals("OTHER"))
		{
			eReturnType = DestMapConnectorType.OTHER;
		}
	
		return eReturnType;
	}
	
	
	
	public static String convertToString(DestMapConnectorType eConnectorType)
	{
		// Identity comparison means a null argument falls through every test and returns the empty
		// string, the same as INVALID.
		String strReturn = "";
		if(eConnectorType == DestMapConnectorType.RAMP)
		{
			strReturn = "RAMP";
		}
		else if(eConnectorType == DestMapConnectorType.STAIRS)
		{
			strReturn = "STAIRS";
		}
		else if(eConnectorType == DestMapConnectorType.ELEVATOR)
		{
			strReturn = "ELEVATOR";
		}
		else if(eConnectorType == DestMapConnectorType.ESCALATOR)
		{
			strReturn = "ESCALATOR";
		}
		else if(eConnectorType == DestMapConnectorType.SHUTTLE)
		{
			strReturn = "SHUTTLE";
		}
		else if(eConnectorType == DestMapConnectorType.MOVINGSIDEWALK)
		{
			strReturn = "MOVINGSIDEWALK";
		}
		else if(eConnectorType == DestMapConnectorType.SKYWALK)
		{
			strReturn = "SKYWALK";
		}
		else if(eConnectorType == DestMapConnectorType.OTHER)
		{
			strReturn = "OTHER";
		}

		return strReturn;
	}

};
