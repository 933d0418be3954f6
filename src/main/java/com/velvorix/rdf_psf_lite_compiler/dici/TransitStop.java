package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;

import java.util.LinkedList;

public class TransitStop extends DICIPoint {

	@Override
	public CompilableMapObject getCompilableMapObject() {
		// Needs at least one name, since names.get(0) is read. The values are, in order: id, first
		// name, the transit stop category, file path, line number and pvid.
		return new CompilableMapObject(featureType,
				new String[] { id, names.get(0).text,
						String.valueOf(CompileDICIPointLayers.DICI_CAT_TRANSITSTOP),
						filePath, String.valueOf(lineNumber),
						String.valueOf(pvid) }, 1, 10,
				CompilableMapObject.GeometryType.GEOM_POINT);
	}

	@Override
	public String toString() {
		final StringBuilder sBil = new StringBuilder("TransitStop @line: ");
		sBil.append(lineNumber).append(" Id=").append(id).append(" PVID=")
				.append(pvid).append('\n');
		sBil.append('\t').append("lonX/latY=").append(lonX).append('/')
				.append(latY).append('\n');
		// Unlike getCompilableMapObject, this method tolerates null names.
		if (names != null) {
			for (final Name nm : names)
				sBil.append('\t').append(nm.text).append(' ').append('[')
						.append(nm.language).append("] ON=")
						.append(nm.isOFFICIAL_NAME).append('\n');
		}
		return sBil.toString();
	}

	// instance variables
	LinkedList<TransitStopPlatform> transitStopPlatforms;
	LinkedList<PairOfStrings> genericAttributes;

	{
		transitStopPlatforms = new LinkedList<TransitStopPlatform>();
	}
}
