/*
 * Holds one transfer row, which TransitTransferWriter copies field by field into
 * DICI_TRANSIT_TRANSFER.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

public class TransitTransfer {

	long transitTransferId;
	long stopId1;
	long stopId2;
	long platformId1;
	long platformId2;
	long systemId2;
	/**
	 * Written as the text "true" or "false".
	 */
	boolean external;
	String transferTime;
}
