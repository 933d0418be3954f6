package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 
 * This class used to fill DICI_VIRT_CONNS table.
 * 
 */
public class VirtualConnectionWriter extends DICIWriter {

	/**
	 * 
	 * Constructor
	 * 
	 * @param packageName String -The package name
	 * @param myMap Map -The Map object
	 * @param group ThreadGroup -The thread group pool
	 * @throws SQLException
	 */
	public VirtualConnectionWriter(String packageName, Map myMap, ThreadGroup group) throws SQLException {

		super(packageName, myMap, group);
		initWriter();
		setThreadName();
	}

	/**
	 * Creates the table DICI_VIRT_CONNS
	 * Prepare the SQL
	 * Insert into DICI_VIRT_CONNS 
	 *	(
	 * VIRT_CONN_ID, FR_NODE_PVID, TO_NODE_PVID, CONNECTION_TYPE, 
	 * CONNECTION_LOCATION, 
	 * STAIRS, ACC_RESTR, STREET_LIGHT, DIR_OF_TRAVEL, GRADE, FILEPATH, LINE
	 * ) 
	 * values ( 
	 * ? , ? , ? , ? , 
	 * ? , 
	 * ? , ? , ? , ? , ? , ? , ? 
	 * );
	 * 
	 * @throws SQLException
	 */
	@Override
	void initWriter() throws SQLException {

		// sql starts null so the catch below can still log it if preparing fails.
		String sql = null; // initialized here to ensure scope if exception occurs

		try{
		// Drop errors are ignored so a first run without the table still reaches the create.
		map.sqlUpdateIgnoreErrors("drop table DICI_VIRT_CONNS ");
		map.commit();
		map.sqlUpdate("create table DICI_VIRT_CONNS"
						+ "("
						+ "VIRT_CONN_ID NUMBER(10),"
						+ "FR_NODE_PVID NUMBER(10),"
						+ "TO_NODE_PVID NUMBER(10),"
						+ "CONNECTION_TYPE     VARCHAR2(45 CHAR),"
						+ "CONNECTION_LOCATION VARCHAR2(45 CHAR),"
						+ "STAIRS              VARCHAR2(45 CHAR),"
						+ "ACC_RESTR           VARCHAR2(25 CHAR),"
						+ "STREET_LIGHT        VARCHAR2(5 CHAR),"
						+ "DIR_OF_TRAVEL       VARCHAR2(10 CHAR),"
						+ "GRADE               VARCHAR2(8 CHAR),"
						+ "FILEPATH            VARCHAR2(265 CHAR),"
						+ "LINE NUMBER(10)"
						+ ");");
		}catch(SQLException ex){
			// A failed create is logged and rethrown, so the constructor fails and no insert
			// statement is prepared.
			log.fatal("Cannot create table DICI_VIRT_CONNS cannot compile Discover Cities XML" , ex);
			throw ex;
		}
		
		try{	
			sql = "Insert into DICI_VIRT_CONNS " 
					+ "("
					+ "VIRT_CONN_ID, FR_NODE_PVID, TO_NODE_PVID, CONNECTION_TYPE, "
					+ "CONNECTION_LOCATION, "
					+ "STAIRS, ACC_RESTR, STREET_LIGHT, DIR_OF_TRAVEL, GRADE, FILEPATH, LINE"
					+ ") "
					+ "values ( "
					+ "? , ? , ? , ? , "
					+ "? , "
					+ "? , ? , ? , ? , ? , ? , ? "
					+ ");";
			prepareStatement(sql);
		} catch(SQLException sqlex) {
			log.error("The exception about occurred while preparing the following statement:\n\t\t" + sql, sqlex);
			throw sqlex;
		}
	}

	/**
	 * Writes to DB DICI_VIRT_CONNS
	 * @throws SQLException
	 */
	@Override
	synchronized public void writeToDB() throws SQLException {
		// With nothing queued the call returns without using an id or committing.
		if (buffer.isEmpty()) {
			return;
		}
		VirtualConnection currentVirtConn = buffer.remove();
		// The id is bumped before use, so the first row gets 1, the next 2; since writeToDB is
		// synchronized, two rows from this writer never share an id.
		virtConnID = virtConnID + 1;
		prepStatement.setLong(1, virtConnID); // VIRT_CONN_ID NUMBER(10)
		prepStatement.setLong(2, currentVirtConn.frNodePVID); // FR_NODE_PVID NUMBER(10)
		prepStatement.setLong(3, currentVirtConn.toNodePVID); // TO_NODE_PVID NUMBER(10)
		prepStatement.setString(4, currentVirtConn.connectionType); // CONNECTION_TYPE VARCHAR2(45 CHAR)
		prepStatement.setString(5, currentVirtConn.connectionLocation); // CONNECTION_LOCATION VARCHAR2(45 CHAR)
		// Booleans go in as "true" or "false"; "false" fits exactly in STREET_LIGHT's 5
		// characters.
		prepStatement.setString(6, String.valueOf(currentVirtConn.stairsTraversal)); // STAIRS VARCHAR2(45 CHAR)
		prepStatement.setString(7, currentVirtConn.accessRestriction); // ACC_RESTR VARCHAR2(25 CHAR)
		prepStatement.setString(8, String.valueOf(currentVirtConn.streetLight)); // STREET_LIGHT VARCHAR2(5 CHAR)
		prepStatement.setString(9, currentVirtConn.directionOfTravel); // DIR_OF_TRAVEL VARCHAR2(10 CHAR)
		prepStatement.setString(10, currentVirtConn.grade); // GRADE VARCHAR2(8 CHAR)	
		prepStatement.setString(11, currentVirtConn.fileName); // FILEPATH VARCHAR2(265 CHAR)	
		prepStatement.setInt(12, currentVirtConn.lineNumber); // LINE NUMBER(10)	
		prepStatement.executeUpdate();

		// Each connection is committed on its own, one row per call.
		commit(false);
	}

	/**
	 * Returns true when no virtual connections are waiting to be written
	 */
	@Override
	public boolean isBufferEmpty() {
		// True when no connection is queued.
		return buffer.isEmpty() || buffer.size() < 1;
	}

	/** Last assigned VIRT_CONN_ID - Initially it is set to zero*/
	private long virtConnID = 0;

	/** This represents table name where records will be inserted */
	private final String tableName = "DICI_VIRT_CONNS";

	/** Buffer to hold objects<VirtualConnection> */
	private ConcurrentLinkedQueue<VirtualConnection> buffer = new ConcurrentLinkedQueue<VirtualConnection>();

	/***
	 * 
	 * @param newVirtConn VirtualConnection -adds objects of type
	 *  <VirtualConnection> to a <ConcurrentLinkedQueue>
	 */
	protected void addVirtualConnection(VirtualConnection newVirtConn) {
		// Null connections are dropped here, so writeToDB never takes a null from the queue.
		if (newVirtConn == null) {
			return;
		}
		buffer.add(newVirtConn);
	}
}
