/*
 * Persists queued STL strands into three tables: one row per strand in STL_STRANDS, and one row
 * per referenced stop or link in STL_STRAND_STOPS and STL_STRAND_LINKS, keyed by strand id and
 * list position. The constructor runs initWriter, which drops and re-creates all three tables and
 * prepares one insert for each, before naming the thread. Producers call addStrand to enqueue
 * without locking. Each writeToDB call drains one strand together with its references, and
 * flushCloseBuffers finishes by flushing, committing and closing the two extra statements.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class STLStrandWriter extends DICIWriter {

	public STLStrandWriter(final String packageName, final Map myMap,
			final ThreadGroup group) throws SQLException {
		super(packageName, myMap, group);
		// initWriter runs after the superclass constructor because it relies on the inherited map
		// and prepareStatement, so the tables and inserts are ready before any strand is written.
		this.initWriter();
		this.setThreadName();
	}

	@Override
	void initWriter() throws SQLException {
		// delete table
		this.map.sqlUpdateIgnoreErrors("drop table " + tableName + " ");
		// Dropping through sqlUpdateIgnoreErrors lets a first run proceed when the table does not
		// exist yet, and any rows from an earlier run are discarded.
		this.map.commit();

		// re-create table
		final String create_stmt = "create table" + " " + tableName + " "
				+ "(" + "  " + "STRAND_ID" + "      " + "NUMBER(10)" + ", "
				+ "STRAND_NAME" + "    " + "VARCHAR2(380 CHAR)" + ", "
				+ "GML_ID" + "         " + "VARCHAR2(25)" + ", " + "FILEPATH"
				+ "       " + "VARCHAR2(255 CHAR)" + ", " + "LINE"
				+ "           " + "NUMBER(10)" + ");";
		this.map.sqlUpdate(create_stmt);
		// re-create table STL_STRAND_STOPS
		this.map.sqlUpdateIgnoreErrors("drop table " + "STL_STRAND_STOPS"
				+ " ");
		this.map.commit();
		final String create_stmt2 = "create table" + " "
				+ "STL_STRAND_STOPS" + " " + "(" + "  " + "STRAND_ID"
				+ " " + "NUMBER(10)" + ", " + "SEQ_NUM" + "   " + "NUMBER(5)"
				+ ", " + "STOP_ID" + "   " + "NUMBER(10)" + ");";
		this.map.sqlUpdate(create_stmt2);
		// re-create table STL_STRAND_LINKS
		this.map.sqlUpdateIgnoreErrors("drop table " + "STL_STRAND_LINKS"
				+ " ");
		this.map.commit();
		final String create_stmt3 = "create table" + " "
				+ "STL_STRAND_LINKS" + " " + "(" + "  " + "STRAND_ID"
				+ " " + "NUMBER(10)" + ", " + "SEQ_NUM" + "   " + "NUMBER(5)"
				+ ", " + "LINK_ID" + "   " + "NUMBER(10)" + ");";
		this.map.sqlUpdate(create_stmt3);

		// prepare stmt
		String prep_stmt = "Insert into"
				+ " "
				+ tableName
				+ " "
				+ "( "
				+ "STRAND_ID"
				+ ", "
				+ "STRAND_NAME"
				+ ", "
				+ "GML_ID"
				+ ", "
				+ "FILEPATH"
				+ ", "
				+ "LINE"
				+ ") values ( ? , ? , ? , ? , ? );";
		// The strand insert goes through the inherited prepareStatement and is used as
		// prepStatement, while the two reference inserts live in this class's own fields and are
		// closed in flushCloseBuffers.
		this.prepareStatement(prep_stmt);

		prep_stmt = "Insert into " + "STL_STRAND_STOPS" + " "
				+ "( " + "STRAND_ID" + ", " + "SEQ_NUM" + ", " + "STOP_ID"
				+ ") values ( ? , ? , ? );";
		this.prepstmtStopRefs = this.map.prepareForAnyDB(prep_stmt);

		prep_stmt = "Insert into " + "STL_STRAND_LINKS" + " "
				+ "( " + "STRAND_ID" + ", " + "SEQ_NUM" + ", " + "LINK_ID"
				+ ") values ( ? , ? , ? );";
		this.prepstmtLinkRefs = this.map.prepareForAnyDB(prep_stmt);
	}

	// atomic writer methods
	@Override
	public boolean isBufferEmpty() {
		return this.buffer.isEmpty();
	}

	@Override
	public synchronized void writeToDB() throws SQLException {
		if (this.buffer.isEmpty())
			return;
		// Only one strand is taken per call, so draining the queue takes repeated calls.
		final STLStrand curStrand = this.buffer.remove();

		this.prepStatement.setLong(1, curStrand.strandId);
		this.prepStatement.setString(2, curStrand.strandName);
		this.prepStatement.setString(3, curStrand.gmlId);
		this.prepStatement.setString(4, curStrand.fileName);
		this.prepStatement.setInt(5, curStrand.lineNumber);
		this.prepStatement.executeUpdate();

		// Update Stop References
		if (curStrand.stlStopReferenceList != null)
			for (int i = 0; i < curStrand.stlStopReferenceList.size(); i++) {
				this.prepstmtStopRefs.setLong(1, curStrand.strandId);
				// SEQ_NUM is the zero-based list position, e.g. stop list [501, 502] gives rows
				// (id, 0, 501) and (id, 1, 502); a null list writes no rows.
				this.prepstmtStopRefs.setInt(2, i);
				this.prepstmtStopRefs.setLong(3,
						curStrand.stlStopReferenceList.get(i).longValue());
				this.prepstmtStopRefs.executeUpdate();
			}
		// Update Link Refs
		if (curStrand.stlLinkReferenceList != null)
			for (int i = 0; i < curStrand.stlLinkReferenceList.size(); i++) {
				this.prepstmtLinkRefs.setLong(1, curStrand.strandId);
				this.prepstmtLinkRefs.setInt(2, i);
				this.prepstmtLinkRefs.setLong(3,
						curStrand.stlLinkReferenceList.get(i).longValue());
				this.prepstmtLinkRefs.executeUpdate();
			}
		// The strand row and all its reference rows are inserted before this single commit call.
		this.commit(false);
	}

	protected void addStrand(final STLStrand strand) {
		this.buffer.add(strand);
	}

	@Override
	synchronized protected void flushCloseBuffers() throws SQLException {
		// The reference statements are closed only after flush and commit, because writeToDB still
		// uses them.
		this.flush();
		this.commit(true);
		this.prepstmtStopRefs.close();
		this.prepstmtLinkRefs.close();
	}

	// instance variables
	private final String tableName = "STL_STRANDS";
	/**
	 * A concurrent queue lets addStrand run without a lock while the synchronized writeToDB drains
	 * it.
	 */
	private ConcurrentLinkedQueue<STLStrand> buffer;
	private PreparedStatement prepstmtStopRefs;
	private PreparedStatement prepstmtLinkRefs;

	{
		this.buffer = new ConcurrentLinkedQueue<STLStrand>();
	}
}
