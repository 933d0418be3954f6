/*
 * Writes queued TransitStop objects to DICI_TRANSIT_STOPS, one row each with id, joined names,
 * pvid, coordinates and source position. The constructor drops and re-creates the table and
 * prepares the insert. addTransitStop queues non-null stops, and each synchronized writeToDB call
 * inserts and commits one stop.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TransitStopWriter extends DICIWriter {

	public TransitStopWriter(final String packageName, final Map myMap,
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
				+ "(" + "  " + "STOP_ID" + "  " + "NUMBER(10), " + "STR_NAME"
				+ " " + "VARCHAR2(355), " + "PVID" + "     " + "NUMBER(10), "
				+ "LonX" + "     " + "NUMBER(10), " + "LatY" + "     "
				+ "NUMBER(10), " + "FILEPATH" + " " + "VARCHAR2(255), " + "LINE"
				+ "     " + "NUMBER(10)" + ");";
		this.map.sqlUpdate(create_stmt);

		// prepare statement for INSERT
		String stmt = null;
		try {
			stmt = "Insert into"
					+ " "
					+ tableName
					+ " "
					+ "(STOP_ID, STR_NAME, PVID, LonX, LatY, filepath, line) Values ( ? , ? , ? , ? , ? , ? , ? );";
			this.prepareStatement(stmt);
		} catch (final SQLException sqlex) {
		// The SQL text is logged before rethrowing so the failing statement can be seen.
		log.error("The exception about occurred while preparing the following statement:\n\t\t"
					+ stmt, sqlex);
			throw sqlex;
		}
	}

	// atomic writer methods
	@Override
	synchronized public void writeToDB() throws SQLException {
		if (this.buffer.isEmpty())
			return;

		final TransitStop currentTransitStop = this.buffer.remove();

		// The id is bound through getIDasLong as a number, not as the string id field.
		this.prepStatement.setLong(1, currentTransitStop.getIDasLong());
		// all names, comma separated
		final StringBuilder stopNames = new StringBuilder();
		stopNames.setLength(0);
		// Names are joined with ", ", e.g. ["Central", "Hbf"] becomes "Central, Hbf". An empty
		// list gives "", and a null list throws NullPointerException here.
		for (int i = 0; i < currentTransitStop.names.size(); i++) {
			stopNames.append(currentTransitStop.names.get(i).text);
			if (i != currentTransitStop.names.size() - 1) {
				stopNames.append(',').append(' ');
			}
		}
		this.prepStatement.setString(2, stopNames.toString());
		this.prepStatement.setLong(3, currentTransitStop.pvid);
		this.prepStatement.setLong(4, currentTransitStop.lonX);
		this.prepStatement.setLong(5, currentTransitStop.latY);
		this.prepStatement.setString(6, currentTransitStop.filePath);
		this.prepStatement.setInt(7, currentTransitStop.lineNumber);
		this.prepStatement.executeUpdate();
		this.commit(false);
	}

	@Override
	public boolean isBufferEmpty() {
		return this.buffer.isEmpty();
	}

	public void addTransitStop(final TransitStop newStop) {
		if (newStop == null)
			return;
		this.buffer.add(newStop);
	}

	// instance variables
	private final String tableName = "DICI_TRANSIT_STOPS";
	/**
	 * A concurrent queue lets producers add stops without taking the writer's lock.
	 */
	private ConcurrentLinkedQueue<TransitStop> buffer;

	{
		this.buffer = new ConcurrentLinkedQueue<TransitStop>();
	}
}
