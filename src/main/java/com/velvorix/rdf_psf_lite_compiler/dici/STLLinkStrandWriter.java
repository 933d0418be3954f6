package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class STLLinkStrandWriter extends DICIWriter {

	public STLLinkStrandWriter(String packageName, Map myMap,
			ThreadGroup group) throws SQLException {
		super(packageName, myMap, group);
		initWriter();
		setThreadName();
	}

	@Override
	void initWriter() throws SQLException {

		String sql = null;
		// drop the old table and create a new one
		try {
			// tableName is already set here, because field initializers run after super() and
			// before the constructor body calls initWriter.
			sql = "drop table " + tableName + ' ';
			map.sqlUpdateIgnoreErrors(sql);
			map.commit();

			sql = "create table " + tableName + '\n' + "(STLLINK_ID VARCHAR2(50) \n"
					+ ",LINK_ID    NUMBER(10) \n" + ",STRAND_ID  NUMBER(10) \n"
					+ ",LINE_ID    NUMBER(10) \n" + ",SEQ_NUM    NUMBER(10) \n"
					+ ");";
			map.sqlUpdate(sql);
		} catch (SQLException ex) {
			log.fatal("Cannot create the table " + tableName, ex);
			throw ex;
		}
		try {
			// Prepare Statement
			sql = "Insert into " + tableName + " (STLLINK_ID, LINK_ID, STRAND_ID, LINE_ID, SEQ_NUM) values ( ? , ? , ? , ? , ? );";
			prepareStatement(sql);
		} catch (SQLException sqlex) {
			log.error(
					"The exception about occurred while preparing the following statement:\n\t\t"
							+ sql, sqlex);
			throw sqlex;
		}
	}

	@Override
	public boolean isBufferEmpty() {
		return (buffer.isEmpty() || buffer.size() < 1);
	}

	@Override
	public synchronized void writeToDB() throws SQLException {
		// check if the buffer is empty if so do nothing otherwise remove
		// first element and write to db
		if (buffer.isEmpty()) {
			return;
		}
		// get current row
		String[] currentObj = buffer.remove();
		// update prepared statement with current row values
		prepStatement.setString(1, currentObj[0]);
		prepStatement.setLong(2, Long.parseLong(currentObj[1]));
		prepStatement.setLong(3, Long.parseLong(currentObj[2]));
		prepStatement.setLong(4, Long.parseLong(currentObj[3]));
		prepStatement.setLong(5, Long.parseLong(currentObj[4]));
		prepStatement.executeUpdate();
		commit(false);
	}

	/**
	 * Null rows are ignored. The array itself is queued, not copied.
	 */
	void addLinkStrandReference(String[] row) {
		if (row == null) {
			return;
		}

		// add current row to buffer for writing to db later
		buffer.add(row);
	}

	// name of the table
	String tableName = "DICI_STRAND_LINKS";

	// buffer for the rows to write
	private ConcurrentLinkedQueue<String[]> buffer = new ConcurrentLinkedQueue<String[]>();

}
