/*
 * Schematic stop point holding an id, a name, optional y/x coordinates and junction reference ids,
 * with its numeric id kept in the inherited pvid. toString gives a one-line summary.
 * getCompilableMapObject packs the fields into a point map object.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;

import java.util.ArrayList;

public class STLStop extends DICIPoint {

	// References to Stop Junctions
	private ArrayList<String> junctionRef;

	private String stlStopId;

	private String stopName;

	private double[] coordsYX;

	public String getStlStopId() {
		return stlStopId;
	}

	public void setStlStopId(String stlStopId) {
		this.stlStopId = stlStopId;
	}

	public String getStopName() {
		return stopName;
	}

	public void setStopName(String stopName) {
		this.stopName = stopName;
	}

	/**
	 * getStlStopID2 and setStlStopID2 read and write the inherited pvid. The setter parses decimal
	 * text, so a non-numeric or null argument throws NumberFormatException.
	 */
	public long getStlStopID2() {
		return pvid;
	}

	public void setStlStopID2(String stlStopID2) {
		this.pvid = Long.parseLong(stlStopID2);
	}

	public double[] getCoordsYX() {
		return coordsYX;
	}

	public void setCoordsYX(double[] coordsYX) {
		this.coordsYX = coordsYX;
	}

	/**
	 * Null refs are ignored and the list is created on the first real ref, so getJunctionRef
	 * returns null until one is added.
	 */
	public void addJunction(String junctionRef) {
		if (junctionRef == null) {
			return;
		}
		if (this.junctionRef == null) {
			this.junctionRef = new ArrayList<String>(1);
		}
		this.junctionRef.add(junctionRef);
	}

	public ArrayList<String> getJunctionRef() {
		return junctionRef;
	}

	public String toString() {
		StringBuilder sBu = new StringBuilder();

		// Id "S1", pvid 7, name "Main" and coords {52.1, 4.3} give "S1/7 Main @52.1/4.3" followed
		// by a newline; name and coordinates are left out when null.
		sBu.append(stlStopId).append('/').append(pvid);
		if (stopName != null) {
			sBu.append(' ').append(stopName);
		}
		if (coordsYX != null) {
			sBu.append(' ').append('@').append(coordsYX[0]).append('/')
					.append(coordsYX[1]);
		}
		sBu.append('\n');
		return sBu.toString();
	}

	@Override
	public CompilableMapObject getCompilableMapObject() {
		// Attribute values by position: stop id, name, schematic stop category, file path, line
		// number, pvid; 1, 10 and the point geometry type go to the constructor.
		return new CompilableMapObject(featureType, new String[] {
				stlStopId,
				stopName,
				String.valueOf(CompileDICIPointLayers.DICI_CAT_SCHEMATIC_STOP),
				filePath,
				String.valueOf(lineNumber),
				String.valueOf(pvid)
				},
				1, 10, CompilableMapObject.GeometryType.GEOM_POINT);
	}
}
