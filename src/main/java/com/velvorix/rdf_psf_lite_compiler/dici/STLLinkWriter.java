package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public class STLLinkWriter extends DICIWriter {

	public STLLinkWriter(String packageName, Map myMap,
			ThreadGroup group) throws SQLException {
		super(packageName, myMap, group);
		initWriter();
		setThreadName();
	}

	@Override
	void initWriter() throws SQLException {

		// Table Creation
		String sql = null;
		try {
			// Drop Existing Table
			map.sqlUpdateIgnoreErrors("drop table STL_LINKS ");
			map.commit();
			// Create New Table
			map.sqlUpdate("create table STL_LINKS (  STLLINK_ID   VARCHAR2(20), LINK_ID      NUMBER(12), "
					+ "FR_NODE      VARCHAR2(20), TO_NODE      VARCHAR2(20), Ground_Level VARCHAR2(5), Tunnel       VARCHAR2(5)"
					+ (map.getDatabaseType() == Map.DB_POSTGRESQL ? ", WKT          VARCHAR2(8000)"
							: ", WKT          VARCHAR2(4000)")
					+ ", FILEPATH     VARCHAR2(255)"
					+ ", LINE         NUMBER(10)"
					+ ");");

		} catch (SQLException ex) {
			log.fatal("Cannot create the table STL_LINKS", ex);
			throw ex;
		}

		/*
		 * Prepared Statements
		 */
		sql = null;
		try {
			sql = "Insert into STL_LINKS ( STLLINK_ID, LINK_ID, FR_NODE, TO_NODE, Ground_Level, Tunnel, WKT , FILEPATH, LINE) values ( ? , "
					+ "? , ? , ? , ? , ? , ? , ? , ? );";
			prepareStatement(sql);
		} catch (SQLException sqlex) {
			log.error(
					"The exception about occurred while preparing the following statement:\n\t\t"
							+ sql, sqlex);
			throw sqlex;
		}
	}

	/**
	 * The semaphore serializes writers, because the shared wkt builder and prepStatement are
	 * reused on every call.
	 */
	@Override
	public void writeToDB() throws SQLException {
		if (buffer.isEmpty()) {
			return;
		}
		try {
			writing.acquire();
		} catch (InterruptedException e) {
			log.warn("Interrupted while trying to acquire the semaphore for writing to DB", e);
			// Without the permit nothing is written; the link stays queued for the next call.
			return;
		}
		try {
			// check if the buffer is empty if so do nothing otherwise remove
			// first element and write to db
			if (buffer.isEmpty()) {
				writing.release();
				return;
			}

			STLLink currentLink = buffer.remove();

			prepStatement.setString(1, currentLink.linkID);
			// LINK_ID is the number after the last underscore, so "L_4711" gives 4711. Without an
			// underscore, the whole id is parsed.
			prepStatement.setLong(2, Long.parseLong(currentLink.linkID
					.substring(currentLink.linkID.lastIndexOf('_') + 1)));
			prepStatement.setString(3, currentLink.refJunction);
			prepStatement.setString(4, currentLink.nonRefJunction);
			prepStatement.setString(5, currentLink.groundLevel);
			prepStatement.setString(6, String.valueOf(currentLink.tunnel));

			int lastPairLength;
			String lastPair;
			wkt.setLength(0);
			wkt.append(WKT_LINESTRING);
			// Coordinates are integers in 1e-5 degrees, so 1234567 becomes 12.34567. An empty x
			// list throws here.
			lastPair = ""
					+ (double) currentLink.x
							.get(currentLink.x.size() - 1) / 1e5 + ' '
					+ (double) currentLink.y
							.get(currentLink.x.size() - 1) / 1e5;
			lastPairLength = lastPair.length();
			for (int i = 0; i < currentLink.x.size(); i++) {
				wkt.append((double) currentLink.x.get(i) / 1e5)
						.append(' ');
				wkt.append((double) currentLink.y.get(i) / 1e5)
						.append(',').append(' ');
				// Room is kept for the last pair, its separator and ')', so the string stays under
				// 4000 and always ends at the final vertex. This cap applies even for the
				// 8000-character column. At the final vertex the string is already complete.
				if (i < currentLink.x.size() - 1 && wkt.length() + 2 * lastPairLength + 1 >= 4000) {
					// keep the separator so the trailing trim below leaves the last pair intact
					wkt.append(lastPair).append(',').append(' ');
					log.warn("WKT String for " + currentLink.linkID
							+ " too long. Truncating object.");
					break;
				}
			}
			// Removes the trailing ", " after the last pair. The prefix makes wkt non-empty here.
			if (wkt.length() != 0) {
				wkt.delete(wkt.length() - 2, wkt.length());
			}
			wkt.append(')');
			prepStatement.setString(7, wkt.toString());
			prepStatement.setString(8, currentLink.filepath);
			prepStatement.setInt(9, currentLink.lineNumber);
			prepStatement.executeUpdate();

			commit(false);
		} catch (SQLException sqlEx) {
			log.error("Error while writing STLLine to DB", sqlEx);
			writing.release();
			throw sqlEx;
		} catch (RuntimeException rtEx) {
			// A link whose id has no numeric suffix, or that has no coordinates, is logged and left
			// out; the permit is released below, so later links are still written.
			log.error("Cannot write STLLink to DB", rtEx);
		}
		writing.release();
	}

	@Override
	public boolean isBufferEmpty() {
		return buffer.isEmpty() || buffer.size() < 1;
	}

	public void addSTLLink(STLLink newLink) {
		if (newLink == null) {
			return;
		}

		// add current link to buffer for writing to db later
		buffer.add(newLink);
	}

	private final String tableName = "STL_LINKS";

	private final Semaphore writing = new Semaphore(1);

	private ConcurrentLinkedQueue<STLLink> buffer = new ConcurrentLinkedQueue<STLLink>();

	private final String WKT_LINESTRING = "LINESTRING ( ";
	
	/**
	 * Reused across calls and cleared at the start of each write.
	 */
	private StringBuilder wkt = new StringBuilder();
}
