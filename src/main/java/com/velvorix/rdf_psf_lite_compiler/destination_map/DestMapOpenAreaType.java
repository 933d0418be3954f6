/*
 * Parses open-area kinds by exact text; "VIRTUAL OPEN" needs the space, so "VIRTUAL_OPEN" gives
 * INVALID, as does any other text.
 */
package com.velvorix.rdf_psf_lite_compiler.destination_map;

public enum DestMapOpenAreaType 
{
	INVALID,
	CLOSED,
	VIRTUAL_OPEN,
	OPEN;
	
	public static DestMapOpenAreaType convertString(String strType)
	{
		DestMapOpenAreaType eReturnType = INVALID;
		
		if(strType.equals("CLOSED"))
		{
			eReturnType = DestMapOpenAreaType.CLOSED;
		}
		else if(strType.equals("VIRTUAL OPEN"))
		{
			eReturnType = DestMapOpenAreaType.VIRTUAL_OPEN;
		}
		else if(strType.equals("OPEN"))
		{
			eReturnType = DestMapOpenAreaType.OPEN;
		}
		
		return eReturnType;
	}
}
