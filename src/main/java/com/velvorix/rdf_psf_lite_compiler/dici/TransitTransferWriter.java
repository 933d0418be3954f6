package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 
 * This class used to add data into DICI_TRANSIT_TRANSFER table.
 */
public class TransitTransferWriter extends DICIWriter {

	public TransitTransferWriter(String packageName, Map myMap,
			ThreadGroup group) throws SQLException {
		// initWriter must run after super so the map is available; a failing SQL step there throws
		// out of the constructor.
		super(packageName, myMap, group);
		initWriter();
		setThreadName();
	}

	/**
	 * Creates the table DICI_TRANSIT_TRANSFER 
	 * Prepare the SQL 
	 * String sql = "Insert into DICI_TRANSIT_TRANSFER " 
	 * 		+ "( " 
	 * 		+ "TRANSFER_ID, STOP_ID_1, PLATFORM_1, STOP_ID_2, PLATFORM_2, SYSTEM_ID_2, EXTERNL, TRANSFER_TIME) "
	 * 		+ "values " 
	 * 		+ "( ? , ? , ? , ? , ? , ? , ? , ? );"
	 * 
	 * @throws SQLException
	 */
	@Override
	void initWriter() throws SQLException {

		// Drop errors are ignored so a first run without the table still proceeds; the commit ends
		// the drop before the create.
		map.sqlUpdateIgnoreErrors("drop table DICI_TRANSIT_TRANSFER ");
		map.commit();
		map.sqlUpdate("create table DICI_TRANSIT_TRANSFER " 
						+ "( " 
						+ " TRANSFER_ID   NUMBER(10), "
						+ "STOP_ID_1     NUMBER(10), " 
						+ "PLATFORM_1    NUMBER(10), "
						+ "STOP_ID_2     NUMBER(10), "
						+ "PLATFORM_2    NUMBER(10), "
						+ "SYSTEM_ID_2   NUMBER(10), "
						+ "EXTERNL       VARCHAR2(5), "
						+ "TRANSFER_TIME VARCHAR2(5)"
						+ ");");

		String sql = "Insert into DICI_TRANSIT_TRANSFER " 
						+ "( " 
						+ "TRANSFER_ID, STOP_ID_1, PLATFORM_1, STOP_ID_2, PLATFORM_2, SYSTEM_ID_2, EXTERNL, TRANSFER_TIME) "
						+ "values " 
						+ "( ? , ? , ? , ? , ? , ? , ? , ? );";
		
		prepareStatement(sql);
	}
	
	@Override
	synchronized public void writeToDB() throws SQLException {
		
		// With nothing queued the call returns without writing or committing.
		if (buffer.isEmpty()) {
			return;
		}

		// Each call writes exactly one transfer as one row and commits it straight away.
		TransitTransfer currentTrans = buffer.remove();

		prepStatement.setLong(1, currentTrans.transitTransferId); 	// TRANSFER_ID NUMBER(10)
		prepStatement.setLong(2, currentTrans.stopId1); 			// STOP_ID_1 NUMBER(10)
		prepStatement.setLong(3, currentTrans.platformId1); 		// PLATFORM_1 NUMBER(10)
		prepStatement.setLong(4, currentTrans.stopId2); 			// STOP_ID_2 NUMBER(10)
		prepStatement.setLong(5, currentTrans.platformId2); 		// PLATFORM_2 NUMBER(10)
		prepStatement.setLong(6, currentTrans.systemId2); 			// SYSTEM_ID_2 NUMBER(10)
		// String.valueOf yields "true" or "false"; "false" is five characters, exactly EXTERNL's
		// VARCHAR2(5) width.
		prepStatement.setString(7, String.valueOf(currentTrans.external)); 	// EXTERNL VARCHAR2(5)
		prepStatement.setString(8, currentTrans.transferTime); 				// TRANSFER_TIME VARCHAR2(5)

		prepStatement.executeUpdate();

		commit(false);
	}

	@Override
	public boolean isBufferEmpty() {
		return buffer.isEmpty();
	}

	void addTransitTransfer(TransitTransfer ttrans){
		// Null transfers are dropped here, so writeToDB never takes a null from the queue.
		if (ttrans == null) {
			return;
		}
		buffer.add(ttrans);
	}
	
	/** table name that we will be insert records into */
	private final String tableName = "DICI_TRANSIT_TRANSFER";

	/** This holds the contents that have to write into database */
	private ConcurrentLinkedQueue<TransitTransfer> buffer = new ConcurrentLinkedQueue<TransitTransfer>();
}
