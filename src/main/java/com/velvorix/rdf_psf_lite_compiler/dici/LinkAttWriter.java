/*
 * Writes queued LinkAtt objects into the DICI_LINK_ATT table, one row per link, from a writer
 * thread. Building the writer drops and recreates the table, addLinkAtt queues objects from any
 * thread, and writeToDB turns the stored ordinals back into PathLocation names before inserting.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * WRITING Link Attributes to the database
 * 
 * 
 */

public class LinkAttWriter extends DICIWriter {

	/**
	 * Constructor
	 * 
	 * @param packageName0 name of the package, used in the thread name
	 * @param theMap Map to write to
	 * @throws SQLException creating the table failed
	 */
	public LinkAttWriter(String packageName0, Map theMap, ThreadGroup threadGroup) throws SQLException {
		super(packageName0, theMap, threadGroup);
		initWriter();
		setThreadName();
	}

	@Override
	void initWriter() throws SQLException {
		String initSql;
		try {
			// Errors from the drop are ignored, so the create still runs when the table does not
			// exist yet; rows left by earlier writers of this table are gone afterwards.
			initSql = "drop table " + tableName + " ";
			map.sqlUpdateIgnoreErrors(initSql);
			map.commit();
			initSql = "create table "
				+ tableName
				+ " ("
				+ "  LINK_ID      NUMBER(10),"
				+ " PED_COV      VARCHAR2(10),"
				+ " SIDE_WALK    VARCHAR2(20),"
				+ " STAIRS       VARCHAR2(20),"
				+ " GRADE        VARCHAR2(10),"
				+ " STREET_LIGHT VARCHAR2(5));";
			map.sqlUpdate(initSql);
		} catch (SQLException ex) {
			log.fatal("Cannot create table " + tableName, ex);
			throw ex;
		}
		initSql = "";
		try {
			initSql =			
				"Insert into "
							+ tableName
							+ " (  LINK_ID, PED_COV, SIDE_WALK, STAIRS, GRADE, STREET_LIGHT) values ( ? , ? , ? , ? , ? , ? );";
			prepareStatement(initSql);
		} catch (SQLException sqlex) {
			log.error("Erorr while preparing Statement: " + initSql, sqlex);
			throw sqlex;
		}
	}

	@Override
	public synchronized void writeToDB() throws SQLException {
		if (buffer.isEmpty())
			return;
		LinkAtt currentLink = buffer.remove();
		try {
			prepStatement.setLong(1, currentLink.linkPvid);
			prepStatement.setString(2, currentLink.pedestrianCoverage);
			// The stored ordinal is mapped back through PathLocation.values(), so it must be a
			// valid index into that array; the column gets the constant's toString text.
			prepStatement
			.setString(3, DICIXML2DB.PathLocation.values()[currentLink.sidewalkLocation]
			                                    .toString());
			prepStatement
			.setString(4, DICIXML2DB.PathLocation.values()[currentLink.stairLocation]
			                                    .toString());
			prepStatement.setString(5, currentLink.gradeDirection);
			// String.valueOf gives true or false, at most five characters, which fits the
			// STREET_LIGHT VARCHAR2(5) column.
			prepStatement.setString(6, String.valueOf(currentLink.streetLight));
			prepStatement.executeUpdate();
		} catch (SQLException sqlEx) {
			// Each bound value is logged before the exception is rethrown; the run loop then wraps
			// it in a RuntimeException and leaves, and its finally block still flushes the rest.
			log.error("1, currentLink.linkPvid=" + currentLink.linkPvid);
			log.error("2, currentLink.pedestrianCoverage="
					+ currentLink.pedestrianCoverage);
			log
			.error("3, PathLocation.values()[currentLink.sidewalkLocation].toString()="
					+ DICIXML2DB.PathLocation
					.values()[currentLink.sidewalkLocation]
					          .toString());
			log.error("4, PathLocation.values()[currentLink.stairLocation].toString()="
					+ DICIXML2DB.PathLocation.values()[currentLink.stairLocation]
							.toString());
			log.error("5, currentLink.gradeDirection="
					+ currentLink.gradeDirection);
			log.error("6, String.valueOf(currentLink.streetLight)="
					+ String.valueOf(currentLink.streetLight));
			log.error("error occured while writing Link:" + currentLink.linkPvid,
					sqlEx);
			throw sqlEx;
		}
		commit(false);
	}

	public boolean isBufferEmpty() {
		return buffer.isEmpty();
	}
	
	/**
	 * Adds the asked for linkAttribute to the persist queue
	 * 
	 * @param newLinkAtt
	 */
	public void addLinkAtt(LinkAtt newLinkAtt) {
		// A null is logged and not queued; the queue's add is thread-safe, so this method needs no
		// lock.
		if (null == newLinkAtt) {
			log
			.error(new IllegalArgumentException(
			"Trying to add a null element to linkAttribtues"));
			return;
		}
		buffer.add(newLinkAtt);
	}

	private final String tableName = "DICI_LINK_ATT";
	private ConcurrentLinkedQueue<LinkAtt> buffer = new ConcurrentLinkedQueue<LinkAtt>();

}
