/*
 * Map object for one link. A fixed array of attribute names is passed to CompilableMapObject with
 * 500 and 50. compileAttributes fills the values in the same positions, turning the tunnel flag
 * and the line number into text.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;

public class STLLink extends CompilableMapObject {

	public STLLink(int lineNumber, String filepath) {
		super(atts, 500, 50);
		this.lineNumber = lineNumber;
		this.filepath = filepath;
	}
	
	protected void compileAttributes() {
		// Values are matched by position to atts (Fr_Node, To_Node, Ground_Level, Tunnel, line,
		// File), so both arrays must change together; unset string fields stay null.
		this.attributes = new String[] { refJunction, nonRefJunction,
				groundLevel, String.valueOf(tunnel), String.valueOf(lineNumber), filepath };
	}

	private final static String[] atts = new String[] { "Fr_Node", "To_Node",
			"Ground_Level", "Tunnel", "line", "File" };

	int lineNumber;
	
	String filepath;

	String groundLevel;

	boolean tunnel;

	String refJunction;

	String nonRefJunction;

	String linkID;

}
