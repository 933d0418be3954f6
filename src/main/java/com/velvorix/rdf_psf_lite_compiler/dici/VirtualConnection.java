package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;

/**
 * 
 * It holds all the required fields for a virtual connection.
 * 
 * 
 */
public class VirtualConnection extends CompilableMapObject {

	/**
	 * 
	 * constructor this sets the objects attributes
	 * 
	 * @param lineNumber int -The current line number
	 * @param fileNm String -The file that this data comes from
	 */

	public VirtualConnection(final int lineNumber, final String fileNm) {
		// atts is static, so it is set at class load and already filled when passed to super, even
		// though it is declared below.
		super(atts);
		// Set after super; VirtualConnectionWriter writes these to the LINE and FILEPATH columns.
		this.lineNumber = lineNumber;
		this.fileName = fileNm;
	}

	private static final String[] atts = { "Fr_Node", "To_Node",
			"Conn_Type", "Conn_Location", "Stairs",  "line", "File" 
	};

	/** The current line number */
	int lineNumber;

	/** The file that this data comes from */
	String fileName;

	/** FrNodePVID */
	long frNodePVID;

	/** ToNodePVID */
	long toNodePVID;

	/** ConnectionType  */
	String connectionType;

	/** ConnectionLocation */
	String connectionLocation;

	/** StairsTraversal */
	boolean stairsTraversal;
	
	/** AccessRestriction */
	String accessRestriction;
	
	/** StreetLight */
	boolean streetLight;

	/** DirectionOfTravel */
	String directionOfTravel;
	
	/** Grade */
	String grade;

}
