/*
 * Holds one run of a transit strand: its validity strings, its names and its lists of timetable
 * times, frequency windows, frequency stop times and validity strings. TransitRunWriter writes one
 * row per transitTimes and frequencyTime entry. The child lists start out null, so readers must
 * check them.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import java.util.ArrayList;
import java.util.LinkedList;

public class TransitRun {

	// attributes
	String validityPeriodGdf;
	String validityPeriodSif;
	ArrayList<Name> names = new ArrayList<Name>(1);
	// children
	LinkedList<TransitTimes> transitTimes;
	LinkedList<TransitFrequencies> transitFrequencies;
	LinkedList<FrequencyTime> frequencyTime;
	LinkedList<String> validity;

	class TransitTimes {
		long stopId;
		long platformId;
		String arrivalTime;
		String departureTime;
	}

	class TransitFrequencies {
		String startTime;
		String endTime;
		String headway_secs;
	}

	class FrequencyTime {
		long stopId;
		long platformId;
		int sequenceNum;
		String runTime;
	}
}
