/*
 * Holds one access point from the DICI data, adding access-level, entrance and exit flags,
 * add/update/delete flags and three feature strings to the shared point fields; AccessPointWriter
 * stores these fields. It becomes a point-geometry compilable object and formats its names and
 * fields as text in one reused builder.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;

import org.apache.log4j.Logger;

public class AccessPoint extends DICIPoint 
{
	
	@Override
	public CompilableMapObject getCompilableMapObject() {
			
		// The object takes the feature type held by the superclass and an empty attribute array,
		// so no per-point attributes travel with it.
		return new CompilableMapObject(super.featureType, new String[] {}, 1, 10, CompilableMapObject.GeometryType.GEOM_POINT);
	}

	@Override
	public String toString()
	{
		// The point's own builder is cleared on each use, so the result holds only this call's text.
		sBil.setLength(0);
		sBil.append("AccessPoint @line: ");
		sBil.append(super.lineNumber).append(" Id=").append(super.id).append(" PVID=").append(super.pvid).append('\n');
		sBil.append('\t').append("lonX/latY=").append(lonX).append('/').append(latY).append('\n');

		if(names != null)
		{
			for(Name nm : names)
			{
				sBil.append('\t').append(nm.text).append(' ').append('[').append(nm.language).append("] ON=").append(nm.isOFFICIAL_NAME).append('\n');
			}
		}

		return sBil.toString();
	}
	
	public String getNames()
	{
		sBil.setLength(0);
		// Names are joined with ", " in list order, e.g. "North" and "Main" give "North, Main";
		// the separator is written only once the builder already holds text.
		for(Name name : names)
		{
			if(sBil.length() != 0)
			{
				sBil.append(',').append(' ');
			}

			sBil.append(name.text);
		}
		return sBil.toString();
	}
	
	public String getAccessPointHours() {
		return accessPointHours;
	}

	public void setAccessPointHours(String accessPointHours) {
		// A null value keeps whatever hours were set before.
		if (accessPointHours == null) {
			return;
		}
		// Values of 255 characters or more are logged and cut to their first 250, e.g. 300
		// characters become 250, which keeps them inside the 255-character ACC_POINT_HOURS column.
		if (accessPointHours.length() >= 255) {
			Logger
					.getLogger(getClass())
					.error(
							"AccessPointHours attribute too large in Access Point Id "
									+ id + " access point hours attributed as:\""
									+ accessPointHours
									+ "\" cutting the attribute value to \""
									+ accessPointHours.substring(0, 250) + "\"");
			this.accessPointHours = accessPointHours.substring(0, 250);
		} else {
			this.accessPointHours = accessPointHours;
		}
	}
	
	private final StringBuilder sBil = new StringBuilder();
	boolean hasAccessLevelUNDEFINED;
	
	int accessLevel;
	boolean accExitNOT_APPLICABLE;
	boolean accExitSTAIRS;
	boolean accExitESCALATOR;
	boolean accExitELEVATOR;
	boolean accExitPEDESTRIAN_RAMP;
	boolean accEntrNOT_APPLICABLE;
	boolean accEntrSTAIRS;
	boolean accEntrESCALATOR;
	boolean accEntrELEVATOR;
	boolean accEntrPEDESTRIAN_RAMP;
	
	boolean actionAdd;
	boolean actionUpdate; 
	boolean actionDelete;
	
	private String accessPointHours;
	String attendantBooth;
	String ticketMachine;
	
}
