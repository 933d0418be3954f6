/*
 * Writes transit guidance records to DICI_TRANSIT_GUIDANCE, where each record is a long[4] of
 * guidance, access point, stop and platform ids. Construction drops and re-creates the table and
 * prepares the insert. addTransitGuidance enqueues validated arrays, and each synchronized
 * writeToDB call inserts and commits one of them.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TransitGuidanceWriter extends DICIWriter {

	// indexes into the long[4] records of the buffer
	protected static final int TR_GUIDANCE_ID = 0;
	protected static final int ACC_POINT_ID = 1;
	protected static final int STOP_ID = 2;
	protected static final int PLATFORM_ID = 3;

	public TransitGuidanceWriter(final String packageName, final Map myMap,
			final ThreadGroup group) throws SQLException {
		super(packageName, myMap, group);
		this.initWriter();
		this.setThreadName();
	}

	@Override
	void initWriter() throws SQLException {
		String stmt = null;
		try {
			// delete table
			this.map.sqlUpdateIgnoreErrors("drop table " + tableName + " ");
			this.map.commit();
			// re-create table
			stmt = "create table" + " " + tableName + " " + "(" + "  "
					+ "transitGuidanceId" + " " + "NUMBER(10)" + ", "
					+ "accessPointId" + "     " + "NUMBER(10)" + ", " + "stopId"
					+ "            " + "NUMBER(10)" + ", " + "platformId"
					+ "        " + "NUMBER(10)" + ");";
			this.map.sqlUpdate(stmt);
		} catch (final SQLException sqlex) {
			throw sqlex;
		}
		// prepare stmt
		try {
			stmt = "Insert into" + " " + tableName + " " + "( "
					+ "transitGuidanceId" + ", " + "accessPointId" + ", "
					+ "stopId" + ", " + "platformId" + ") Values ( ? , ? , ? , ? );";

			this.prepareStatement(stmt);
		} catch (final SQLException sqlex) {
			// The failing SQL text is logged before rethrowing so the statement can be inspected.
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

		final long[] currentTransGui = this.buffer.remove();

		// 0 TR_GUIDANCE_ID
		this.prepStatement.setLong(TR_GUIDANCE_ID + 1,
				currentTransGui[TR_GUIDANCE_ID]);
		// 1 ACC_POINT_ID
		this.prepStatement.setLong(ACC_POINT_ID + 1,
				currentTransGui[ACC_POINT_ID]);
		// 2 STOP_ID
		this.prepStatement.setLong(STOP_ID + 1, currentTransGui[STOP_ID]);
		// 3 PLATFORM_ID
		this.prepStatement.setLong(PLATFORM_ID + 1,
				currentTransGui[PLATFORM_ID]);
		// save the record
		this.prepStatement.executeUpdate();
		this.commit(false);
	}

	@Override
	public boolean isBufferEmpty() {
		return (this.buffer.isEmpty() || this.buffer.size() < 1);
	}

	void addTransitGuidance(final long[] trGuide) {
		// Rejecting null or wrong-length arrays here keeps writeToDB, which runs later, from
		// failing on an index.
		if (trGuide == null || trGuide.length != 4)
			throw new IllegalArgumentException();
		buffer.add(trGuide);
	}

	// instance variables
	private final String tableName = "DICI_TRANSIT_GUIDANCE";
	/**
	 * Arrays are queued by reference, so a caller must not change an array after adding it.
	 */
	private ConcurrentLinkedQueue<long[]> buffer;

	{
		this.buffer = new ConcurrentLinkedQueue<long[]>();
	}
}
