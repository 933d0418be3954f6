/*
 * Buffers access points in a concurrent queue and writes them into DICI_ACCESSPOINTS and
 * DICI_ACCESS_POINT_FEATURES. The constructor recreates both tables and prepares both inserts
 * before anything is written. After that, addAccessPoint may be called from any thread. Each
 * writeToDB call takes one point off the head of the queue, inserts its main row, adds a features
 * row when it has feature data, and commits. Emptying the buffer therefore takes one writeToDB
 * call per queued point.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class AccessPointWriter extends DICIWriter {
	
	/**
	 * Creates AccessPointWriter and initializes its tables and statements.
	 * 
	 * @param packageName
	 * @param map
	 * @param compileObjectThreadGroup
	 * @throws SQLException
	 */
	public AccessPointWriter(String packageName, Map map, ThreadGroup compileObjectThreadGroup) throws SQLException {
		super(packageName, map, compileObjectThreadGroup);
		// The tables and both insert statements exist only after initWriter has run, so writeToDB
		// relies on the constructor having finished.
		this.initWriter();
		setThreadName();
	}

	/**
	 * Creates tables DICI_ACCESSPOINTS and DICI_ACCESS_POINT_FEATURES.<br> 
	 * prepares the insert statements for both tables.
	 * 
	 * @throws SQLException the sQL exception 
	 */
	@Override
	void initWriter() throws SQLException
	{
		// Each run drops and recreates the table, so rows from an earlier compile are discarded.
		map.sqlUpdateIgnoreErrors ("drop table DICI_ACCESSPOINTS ");
		map.commit(); 
		map.sqlUpdate ("create table DICI_ACCESSPOINTS" +
						" (  " +
						"ACC_POINT_ID    NUMBER(10), " + 
		 				"ACC_POINT_PVID  NUMBER(10), " + 
		 				"NAMES           VARCHAR2(180 CHAR), " + 
		 				"LONX            NUMBER(15), " +       
		 				"LATY            NUMBER(15), " +
		 				"ACCESS_LEVEL    VARCHAR2(5), " + 
		 				"EXIT_NOT_APPL   VARCHAR2(5), " + 
		 				"EXIT_STAIRS     VARCHAR2(5), " + 
		 				"EXIT_ESCALATOR  VARCHAR2(5), " + 
		 				"EXIT_ELEVATOR   VARCHAR2(5), " + 
		 				"EXIT_PEDES_RAMP VARCHAR2(5), " + 
		 				"ENTR_NOT_APPL   VARCHAR2(5), " + 
		 				"ENTR_STAIRS     VARCHAR2(5), " + 
		 				"ENTR_ESCALATOR  VARCHAR2(5), " + 
		 				"ENTR_ELEVATOR   VARCHAR2(5), " + 
		 				"ENTR_PEDES_RAMP VARCHAR2(5), " + 
		 				"ACTION          VARCHAR2(9), " + 
		 				"FILEPATH        VARCHAR2(255 CHAR), " + 
		 				"LINE            NUMBER(10)" +
					");");
		
		map.sqlUpdateIgnoreErrors ("drop table DICI_ACCESS_POINT_FEATURES ");
		map.commit(); 
		map.sqlUpdate ("create table DICI_ACCESS_POINT_FEATURES" +
						" (  " +
						"ACC_POINT_ID    NUMBER(10), " + 
		 				"ACC_POINT_HOURS VARCHAR2(255 CHAR), " +
		 				"ATTENDANT_BOOTH VARCHAR2(5), " + 
		 				"TICKET_MACHINE  VARCHAR2(5)" +
					");");		
				
		// The 19 placeholders follow the column order listed here, and writeToDB sets parameters
		// by these positions, so a new column means renumbering those set calls.
		String sql = "Insert into DICI_ACCESSPOINTS"
				+" (  " + 
				"ACC_POINT_ID, " + 
 				"ACC_POINT_PVID, " + 
 				"NAMES, " + 
				"LONX, " + 
 				"LATY, " +
				"ACCESS_LEVEL , " + 
		 		"EXIT_NOT_APPL, " + 
		 		"EXIT_STAIRS, " + 
		 		"EXIT_ESCALATOR, " + 
		 		"EXIT_ELEVATOR, " + 
		 		"EXIT_PEDES_RAMP , " + 
		 		"ENTR_NOT_APPL, " + 
		 		"ENTR_STAIRS, " + 
		 		"ENTR_ESCALATOR, " + 
		 		"ENTR_ELEVATOR, " + 
		 		"ENTR_PEDES_RAMP , " +
		 		"ACTION, " + 
		 		"FILEPATH, " + 
		 		"LINE" + 
				") values ( ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? );";

		prepareStatement( sql );
    	
		insertAccFeatures = map.prepareForAnyDB("Insert into DICI_ACCESS_POINT_FEATURES" +
				" (  "  + "ACC_POINT_ID, " + 
 				"ACC_POINT_HOURS, " +
 				"ATTENDANT_BOOTH, " + 
 				"TICKET_MACHINE" + 
				" ) values ( ? , ? , ? , ? )");
				
	}


	/**
	 * Writes the next buffered access point into SQL.<br><br>
	 * 
	 * @throws SQLException the SQL exception
	 */
	@Override
	public synchronized void writeToDB() throws SQLException
	{
		// Each call writes at most one point, and because the method is synchronized, two calls
		// cannot both pass this check and race for the same last point.
		if( buffer.isEmpty() == true )
		{
			return;
		}
		
		// The point leaves the queue before the insert, so it is not retried if the insert fails.
		AccessPoint currentPoint = buffer.remove();
		
		try 
		{
				// ...load the point
				prepStatement.setLong(1, currentPoint.getIDasLong());
				prepStatement.setLong(2, currentPoint.pvid);
				prepStatement.setString(3, currentPoint.getNames());
				prepStatement.setLong(4, currentPoint.lonX);
				prepStatement.setLong(5, currentPoint.latY);
				
				prepStatement.setInt(6, currentPoint.accessLevel);
				
				// Flags are stored as 1 or 0 in the VARCHAR2(5) columns, e.g. a point with only
				// accExitSTAIRS set writes 1 into EXIT_STAIRS and 0 into the other nine flag
				// columns.
				prepStatement.setInt(7, currentPoint.accExitNOT_APPLICABLE ? 1 : 0);
				prepStatement.setInt(8, currentPoint.accExitSTAIRS ? 1 : 0);
				prepStatement.setInt(9, currentPoint.accExitESCALATOR ? 1 : 0);
				prepStatement.setInt(10, currentPoint.accExitELEVATOR ? 1 : 0);
				prepStatement.setInt(11, currentPoint.accExitPEDESTRIAN_RAMP ? 1 : 0);
				prepStatement.setInt(12, currentPoint.accEntrNOT_APPLICABLE ? 1 : 0);
				prepStatement.setInt(13, currentPoint.accEntrSTAIRS ? 1 : 0);
				prepStatement.setInt(14, currentPoint.accEntrESCALATOR ? 1 : 0);
				prepStatement.setInt(15, currentPoint.accEntrELEVATOR ? 1 : 0);
				prepStatement.setInt(16, currentPoint.accEntrPEDESTRIAN_RAMP ? 1 : 0);
				
				// Only one action is stored, chosen in the order add, delete, update: a point
				// flagged both add and delete is written as "add", and one with no flag as "no
				// action".
				if (currentPoint.actionAdd)
				{
					prepStatement.setString(17, STR_ADD);
				} 
				else if (currentPoint.actionDelete)
				{
					prepStatement.setString(17, STR_DELETE);
				} 
				else if (currentPoint.actionUpdate)
				{
					prepStatement.setString(17, STR_UPDATE);
				} 
				else 
				{
					prepStatement.setString(17, STR_NO_ACTION);
				}
				
				prepStatement.setString(18, currentPoint.filePath);
				prepStatement.setInt(19, currentPoint.lineNumber);
				
				prepStatement.executeUpdate();
				
				// The features row shares the point's ID and is written only when at least one of
				// hours, booth or ticket machine is set, so points without these get no row in
				// DICI_ACCESS_POINT_FEATURES.
				if (currentPoint.getAccessPointHours()!=null||currentPoint.attendantBooth!=null
						||currentPoint.ticketMachine!=null) {
				insertAccFeatures.setLong(1, currentPoint.getIDasLong());
				insertAccFeatures.setString(2, currentPoint.getAccessPointHours());
				insertAccFeatures.setString(3, currentPoint.attendantBooth);
				insertAccFeatures.setString(4, currentPoint.ticketMachine);
			    insertAccFeatures.executeUpdate();
				}
				
				commit( false );				
				
		} 
		catch (SQLException sqlEx) 
		{
			// writeToDB returns normally after a failure, and only this log entry shows that the
			// point was skipped.
			Logger.getLogger(getClass()).error("Failed to write AccessPoint to database", sqlEx);
		}
		
	}


	/**
	 * checks, if the buffer is empty
	 * 
	 * @return true, if empty
	 */
	@Override
	public boolean isBufferEmpty()
	{
		return buffer.isEmpty();
	}


	/**
	 * adds the given access point to a buffer, so it's written to DB later
	 * if null is added, the buffer will not be changed
	 * 
	 * @param newPoint
	 */
	public void addAccessPoint(AccessPoint newPoint)
	{
		// Nulls are dropped here because ConcurrentLinkedQueue rejects null elements.
		if(newPoint == null)
		{
			return;
		}
		buffer.add(newPoint);
	}
	
	

	
	
	/**
	 * "no action" has nine characters, exactly the width of the ACTION column.
	 */
	private final String STR_NO_ACTION = "no action";
	private final String STR_UPDATE = "update";
	private final String STR_DELETE = "delete";
	private final String STR_ADD = "add";
	
	PreparedStatement insertAccFeatures;
	private final  String tableName = "DICI_ACCESSPOINTS";  

	/**
	 * A concurrent queue lets points be added without holding the lock that guards writeToDB.
	 */
	private ConcurrentLinkedQueue<AccessPoint> buffer = new ConcurrentLinkedQueue<AccessPoint>();
}
