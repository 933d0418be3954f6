/*
 * Holds one parsed transit line: its ids, names, validity strings, generic attributes and the
 * strands that make up its routes. Strands are built step by step. createStrand appends a new
 * strand, and addStrandStop and addTransitRun always attach to the last strand in the list, so a
 * strand must be created before its stops and runs are added. The inner classes tie each strand to
 * its ordered stops and to its runs.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import java.util.ArrayList;
import java.util.LinkedList;

public class TransitLine {
	// instance variables
	long systemId;
	String systemName;
	long lineId;
	long companyId;
	String companyName;
	String filename;
	int xmlLineNumber;
	ArrayList<Name> names = new ArrayList<Name>(1);
	long featureType;
	String colourKey;
	String validityPeriodGdf;
	String validityPeriodSifReferenceDate;
	String validityPeriodSifEndDate;
	String action;
	String dateTimeinformation;
	LinkedList<PairOfStrings> genericAtts = new LinkedList<PairOfStrings>();
	// compound objects
	ArrayList<TransitStrand> strands = new ArrayList<TransitStrand>();

	protected void createStrand(final String strandName, final long strandId,
			final String headSign) {
		this.createStrand(strandName, strandId, headSign, false);
	}

	protected void createStrand(final String strandName, final long strandId,
			final String headSign, final boolean circular) {
		this.strands.add(new TransitStrand(strandName, strandId, headSign));
	}

	// adds to the most recently created strand
	protected void addStrandStop(final long stopId, final long platformId,
			final int sequenceNum) {
		// Throws IndexOutOfBoundsException if no strand exists yet, since size() - 1 is then -1.
		this.strands.get(strands.size() - 1).transitStrandStops
				.add(new TransitStrandStop(stopId, platformId, sequenceNum));
	}

	// adds to the most recently created strand
	protected void addTransitRun(final TransitRun run) {
		// Has the same precondition as addStrandStop: at least one strand must already exist.
		this.strands.get(strands.size() - 1).transitRuns.add(run);
	}

	//
	// Classes
	//

	class TransitStrand {
		// constructor
		public TransitStrand(final String name, final long strandId,
				final String headSign) {
			this.name = name;
			this.strandId = strandId;
			this.headSign = headSign;
		}

		// children
		ArrayList<TransitStrandStop> transitStrandStops = new ArrayList<TransitStrandStop>();
		/**
		 * TransitRunWriter reads these runs and writes one row for each timetable or frequency
		 * entry.
		 */
		ArrayList<TransitRun> transitRuns = new ArrayList<TransitRun>();
		String name;
		long strandId;
		String headSign;
	}

	class TransitStrandStop {
		// constructor
		public TransitStrandStop(final long stopId, final long platformId,
				final int sequenceNum) {
			this.stopId = stopId;
			this.platformId = platformId;
			this.sequenceNum = sequenceNum;
		}

		// attributes
		public long stopId;
		public long platformId;
		public int sequenceNum;
	}
}
