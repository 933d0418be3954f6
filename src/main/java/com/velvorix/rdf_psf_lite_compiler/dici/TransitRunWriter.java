/*
 * Flattens queued TransitLines into DICI_TRANSIT_RUN, one row per stop visit of each run. For
 * every strand of a line and every run on that strand, timetable entries give arrival and
 * departure rows, and frequency entries give a run-time row with no departure. Both kinds of row
 * carry the run's validity strings. The constructor re-creates the table and prepares the insert,
 * addTransitLine queues lines, and each synchronized writeToDB call writes all rows of one line
 * and then commits.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TransitRunWriter extends DICIWriter {

	public TransitRunWriter(final String packageName, final Map myMap,
			final ThreadGroup group) throws SQLException {
		super(packageName, myMap, group);
		this.initWriter();
		this.setThreadName();
	}

	@Override
	void initWriter() throws SQLException {
		// delete table
		this.map.sqlUpdateIgnoreErrors("drop table " + tableName + " ");
		this.map.commit();

		// re-create table
		final String create_stmt = "create table" + " " + tableName + " "
				+ "(" + "  " + "LINE_ID" + "      " + "NUMBER(10) NOT NULL "
				+ ", " + "STRAND_ID" + "    " + "NUMBER(10) NOT NULL " + ", "
				+ "SEQ_NUM" + "      " + "NUMBER(10) NOT NULL " + ", " + "STOP_ID"
				+ "      " + "NUMBER(10) " + ", " + "PLATFORM_ID" + "  "
				+ "NUMBER(10) " + ", " + "ARRIVAL" + "      " + "VARCHAR2(20) "
				+ ", " + "DEPARTURE" + "    " + "VARCHAR2(20) " + ", "
				+ "VALIDITY_GDF" + " " + "VARCHAR2(120) " + ", " + "VALIDITY_SIF"
				+ " " + "VARCHAR2(120) " + ");";
		this.map.sqlUpdate(create_stmt);
		String prep_stmt = "Insert into"
				+ " "
				+ tableName
				+ " "
				+ "(LINE_ID, STRAND_ID, SEQ_NUM, STOP_ID, PLATFORM_ID, ARRIVAL, DEPARTURE, VALIDITY_GDF, VALIDITY_SIF) values ( ? , ? , ? , ? , ? , ? , ? , ? , ? );";
		this.prepareStatement(prep_stmt);
	}

	// atomic writer methods
	@Override
	synchronized public void writeToDB() throws SQLException {
		if (this.buffer.isEmpty())
			return;

		final TransitLine currentLine = this.buffer.remove();
		try
		{
		// seqNum counts per line, not per strand or run: it starts at 1 and keeps counting across
		// strands and runs. For example, two strands with three and two timetable entries get 1 to
		// 3 and 4 to 5. Frequency rows use their own sequenceNum and do not advance it.
		int seqNum = 1;
		for (final TransitLine.TransitStrand strand : currentLine.strands) {
			// A strand with a null stop list is skipped together with all its runs.
			if (strand.transitStrandStops == null)
				continue;
			for (final TransitRun run : strand.transitRuns) {
				// timetable based runs
				if (run.transitTimes != null) {
					for (final TransitRun.TransitTimes time : run.transitTimes) {
						this.prepStatement.setLong(1, currentLine.lineId);
						this.prepStatement.setLong(2, strand.strandId);
						this.prepStatement.setLong(3, seqNum++);
						this.prepStatement.setLong(4, time.stopId);
						this.prepStatement.setLong(5, time.platformId);
						this.prepStatement.setString(6, time.arrivalTime);
						this.prepStatement.setString(7, time.departureTime);
						this.prepStatement.setString(8,
								run.validityPeriodGdf);
						this.prepStatement.setString(9, run.validityPeriodSif);
						this.prepStatement.executeUpdate();
					}
				}
				// frequency based runs
				if (run.frequencyTime != null) {

					for (final TransitRun.FrequencyTime freqTime : run.frequencyTime) {
						this.prepStatement.setLong(1, currentLine.lineId);
						this.prepStatement.setLong(2, strand.strandId);
						this.prepStatement.setLong(3, freqTime.sequenceNum);
						this.prepStatement.setLong(4, freqTime.stopId);
						this.prepStatement.setLong(5, freqTime.platformId);
						this.prepStatement.setString(6, freqTime.runTime);
						// Frequency rows put runTime in ARRIVAL and write DEPARTURE as NULL.
						this.prepStatement.setString(7, null);
						this.prepStatement.setString(8,
								run.validityPeriodGdf);
						this.prepStatement.setString(9, run.validityPeriodSif);
						this.prepStatement.executeUpdate();
					}
				}
			}
		}
		this.commit(false);
		}
		catch (final SQLException e)
		{
			// Show the offending TransitRun XML root & LineNumber
			log.error("TransitRun in TransitLine lineid=" +
					currentLine.lineId +
					" in file " + currentLine.filename + " in line number " + currentLine.xmlLineNumber, e);
			throw e;
		}
	}

	@Override
	public boolean isBufferEmpty() {
		return this.buffer.isEmpty();
	}

	protected void addTransitLine(final TransitLine tranLine) {
		if (tranLine == null)
			return;
		this.buffer.add(tranLine);
	}

	// instance variables
	private final String tableName = "DICI_TRANSIT_RUN";
	private ConcurrentLinkedQueue<TransitLine> buffer;

	{
		this.buffer = new ConcurrentLinkedQueue<TransitLine>();
	}
}
