package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 
 * This class used to fill DICI_TRANSIT_STRANDS table, one row per stop of
 * every strand of a transit line.
 * 
 * 
 */
public class TransitStrandWriter extends DICIWriter {

	public TransitStrandWriter(String packageName, Map myMap,
			ThreadGroup group) throws SQLException {
		// initWriter drops, recreates and prepares before setThreadName runs, so a failing SQL
		// step throws out of the constructor.
		super(packageName, myMap, group);
		initWriter();
		setThreadName();
	}

	/**
	 * Creates the table DICI_TRANSIT_STRANDS
	 * Prepare the SQL
	 * Insert into DICI_TRANSIT_STRANDS
	 *  (LINE_ID, STRAND_ID, SEQ_NUM, STOP_ID, PLATFORM_ID, STRAND_NAME, HEAD_SIGN) 
	 *  values
	 *   ( ? , ? , ? , ? , ? , ? , ? );
	 *
	 * @throws SQLException
	 */
	@Override
	void initWriter() throws SQLException {
		// Drop errors are ignored so a first run with no existing table still goes on to create
		// it; the commit ends the drop before the create.
		map.sqlUpdateIgnoreErrors("drop table DICI_TRANSIT_STRANDS ");
		map.commit();
		map.sqlUpdate("create table DICI_TRANSIT_STRANDS " + "( "
				+ " LINE_ID     NUMBER(10) NOT NULL , "
				+ "STRAND_ID   NUMBER(10) NOT NULL , "
				+ "SEQ_NUM     NUMBER(10) NOT NULL , "
				+ "STOP_ID     NUMBER(10) NOT NULL , "
				+ "PLATFORM_ID NUMBER(10) , "
				+ "STRAND_NAME VARCHAR2(320 CHAR) , "
				+ "HEAD_SIGN   VARCHAR2(220 CHAR) "

				+ ");");
		prepareStatement("Insert into DICI_TRANSIT_STRANDS " + "("
				+ "LINE_ID, STRAND_ID, SEQ_NUM, STOP_ID, PLATFORM_ID, "
				+ "STRAND_NAME, HEAD_SIGN) " + "values " + "( ? , ? , ? , ? , "
				+ "? , ? , ? );");
	}

	
	
	@Override
	synchronized public void writeToDB() throws SQLException {
		
		// With nothing queued the call returns without writing or committing.
		if (buffer.isEmpty()) {
			return;
		}

		// Each call takes at most one line and writes one row per stop across all its strands,
		// e.g. 2 strands of 5 stops give 10 rows.
		TransitLine currentLine = buffer.remove();

		for (TransitLine.TransitStrand strand : currentLine.strands){
			for (TransitLine.TransitStrandStop stop : strand.transitStrandStops){
				prepStatement.setLong(1, currentLine.lineId); // LINE_ID NUMBER
				prepStatement.setLong(2, strand.strandId);	// STRAND_ID NUMBER
				prepStatement.setLong(3, stop.sequenceNum);	// SEQ_NUM NUMBER
				prepStatement.setLong(4, stop.stopId);	// STOP_ID NUMBER
				prepStatement.setLong(5, stop.platformId);	// PLATFORM_ID NUMBER
				prepStatement.setString(6, strand.name);		// strandName
				prepStatement.setString(7, strand.headSign); // headSign
				prepStatement.executeUpdate();
			}
			
		}		
		// One commit per line, after all its rows; a line with no strands still commits, having
		// inserted nothing.
		commit(false);
	}

	/**
	 * 
	 * @return boolean true when no transit lines are waiting to be written
	 */
	@Override
	public boolean isBufferEmpty() {
		return buffer.isEmpty();
	}

	protected void addTransitLine(TransitLine tranLine){
		// Null lines are dropped here, so writeToDB never takes a null from the queue.
		if (tranLine == null) {
			return;
		}
		buffer.add(tranLine);
	}
	
	/** table name that we will be insert records into */
	private final String tableName = "DICI_TRANSIT_STRANDS";

	/** This holds the contents that have to write into database */
	private ConcurrentLinkedQueue<TransitLine> buffer = new ConcurrentLinkedQueue<TransitLine>();
}
