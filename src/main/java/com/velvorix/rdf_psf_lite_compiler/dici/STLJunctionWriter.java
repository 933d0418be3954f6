/*
 * Recreates the STL_JUNCTIONS table when constructed and writes queued junctions into it.
 * addSTLJunction queues an id with its latitude and longitude integers on a concurrent queue. Each
 * writeToDB call removes at most one entry, binds it to the prepared insert, executes it and
 * commits. initWriter runs in the constructor before setThreadName, so the table and statement
 * exist before any write.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class STLJunctionWriter extends DICIWriter {

	public STLJunctionWriter(String packageName, Map myMap,
			ThreadGroup group) throws SQLException {
		super(packageName, myMap, group);
		initWriter();
		setThreadName();
	}

	void initWriter() throws SQLException {

		/*******************************************************************
		 * Creation of data tables and model queries *
		 *******************************************************************/
		String sql = null;
		/*************************************************************************
		 **************************** STL_JUNCTIONS *
		 *************************************************************************/
		try {
			// Drop Existing Table
			map.sqlUpdateIgnoreErrors("drop table STL_JUNCTIONS ");
			// Drop errors are ignored, so a run where the table does not yet exist still reaches
			// the create.
			map.commit();
			// Create New Table
			map.sqlUpdate("create table STL_JUNCTIONS (  STL_ID VARCHAR2(20), LATY   NUMBER(10), LONX   NUMBER(10));");

		} catch (SQLException ex) {
			// A failed create is logged and rethrown, so the constructor fails and no writer
			// exists without its table.
			log.error(
					"Cannot create table STL_JUNCTIONS aborting compilation",
					ex);
			throw ex;
		}

		try {
			// The placeholder order STL_ID, LATY, LONX matches parameter indexes 1 to 3 bound in
			// writeToDB.
			sql = "Insert into STL_JUNCTIONS (  STL_ID, LATY, LONX) values ( ? , ? , ? );";
			prepareStatement(sql);
		} catch (SQLException sqlex) {
			log.error(
					"The exception about occurred while preparing the following statement:\n\t\t"
							+ sql, sqlex);
			throw sqlex;
		}
	}

	@Override
	public synchronized void writeToDB() throws SQLException {

		if (buffer.isEmpty()) {
			return;
		}
		STLJunction currentJunction = buffer.remove();
		prepStatement.setString(1, currentJunction.id);
		prepStatement.setInt(2, currentJunction.latY);
		prepStatement.setInt(3, currentJunction.lonX);
		prepStatement.executeUpdate();
		commit(false);
	}

	@Override
	public boolean isBufferEmpty() {
		return buffer.isEmpty();
	}

	public void addSTLJunction(String id, int latY,
			int lonX) {
		buffer.add(new STLJunction(id, latY, lonX));
	}

	/**
	 * Inner holder for one queued row; it is built only by addSTLJunction.
	 */
	class STLJunction {
		String id;
		int latY;
		int lonX;

		public STLJunction(String id, int latY, int lonX) {
			this.id = id;
			this.latY = latY;
			this.lonX = lonX;
		}
	}

	private final String tableName = "STL_JUNCTIONS";

	/**
	 * A concurrent queue lets producers add junctions while writeToDB removes them on another
	 * thread.
	 */
	private ConcurrentLinkedQueue<STLJunction> buffer = new ConcurrentLinkedQueue<STLJunctionWriter.STLJunction>();

}
