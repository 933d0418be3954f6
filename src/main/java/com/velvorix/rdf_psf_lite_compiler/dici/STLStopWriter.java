/*
 * Recreates STL_STOPS and STL_STOP_REFS and writes queued STLStop objects. Each writeToDB call
 * removes one stop and inserts its row, then inserts one reference row per junction id, using the
 * list index as seq. flushCloseBuffers calls flush, commits with true, then closes the reference
 * statement.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class STLStopWriter extends DICIWriter {
	
	public STLStopWriter(String packageName, Map myMap,
			ThreadGroup group) throws SQLException {
		super(packageName, myMap, group);
		initWriter();
		setThreadName();
	}


	@Override
	void initWriter() throws SQLException {
		String sql = null;

		/*
		 ********************************************************************
		 * STL_STOP Table Creation and Prepared statement *
		 ********************************************************************
		 */
		// Table Creation
		map.sqlUpdateIgnoreErrors("drop table STL_STOPS ");
		map.commit();
		// Coordinates are kept as integers in lonX and latY, not as decimal degrees.
		sql = "create table STL_STOPS (  STL_ID     VARCHAR2(80), STOP_NAME  VARCHAR2(180), PVID       NUMBER(10), filepath   VARCHAR2(255), line       NUMBER(10), lonX       NUMBER(12), latY       NUMBER(12));";
		map.sqlUpdate(sql);

		// Table Creation for the junction references
		map.sqlUpdateIgnoreErrors("drop table STL_STOP_REFS");
		map.commit();
		sql = "create table STL_STOP_REFS (  STL_ID      VARCHAR2(80), seq         NUMBER(3), Junciton_ID VARCHAR2(80));";
		map.sqlUpdate(sql);

		/*
		 * Prepared Statements
		 */
		sql = "Insert into STL_STOPS (STL_ID, STOP_NAME, PVID, filepath, line, lonX, latY) Values ( ? , ? , ? , ? , ? , ? , ? );";
		prepareStatement(sql);
		sql = "Insert into STL_STOP_REFS (STL_ID, seq, Junciton_ID) Values ( ? , ? , ? );";
		// The reference insert has its own statement, which flushCloseBuffers closes, so writeToDB
		// must not run after that.
		prepstmtRefs = map.prepareForAnyDB(sql);
	}

	@Override
	public synchronized void writeToDB() throws SQLException {

		if (buffer.isEmpty()) {
			return;
		}

		STLStop currentSTLStop = buffer.remove();
		prepStatement.setString(1, currentSTLStop.getStlStopId()); // stlStopId
		prepStatement.setString(2, currentSTLStop.getStopName()); // StopName
		prepStatement.setLong(3, currentSTLStop.pvid); // PVID
		prepStatement.setString(4, currentSTLStop.filePath); // filepath
		prepStatement.setInt(5, currentSTLStop.lineNumber); // line
		// Decimal coordinates are scaled by 100000 and truncated: {52.123456, 4.5} gives latY
		// 5212345 and lonX 450000, with index 1 as longitude and index 0 as latitude.
		double coords[] = currentSTLStop.getCoordsYX();
		if (coords != null) {
			prepStatement.setLong(6, (long)(currentSTLStop.getCoordsYX()[1] * 100000)); // lonX
			prepStatement.setLong(7, (long)(currentSTLStop.getCoordsYX()[0] * 100000)); // latY
		} else {
			// Without decimal coordinates, the inherited integer lonX and latY are written
			// unchanged.
			prepStatement.setLong(6, currentSTLStop.lonX); // lonX
			prepStatement.setLong(7, currentSTLStop.latY); // latY
		}

		prepStatement.executeUpdate();
		// The stop row is committed before its references, and each reference row then commits on
		// its own.
		commit(false);
		if (currentSTLStop.getJunctionRef() != null) {
			// seq starts at 0 and follows the order in which addJunction received the refs.
			for (int i = 0; i < currentSTLStop.getJunctionRef().size(); i++) {
				prepstmtRefs.setString(1, currentSTLStop.getStlStopId());
				prepstmtRefs.setInt(2, i);
				prepstmtRefs.setString(3,
						currentSTLStop.getJunctionRef().get(i));
				prepstmtRefs.executeUpdate();
				commit(false);
			}
		}
	}

	@Override
	public boolean isBufferEmpty() {
		return buffer.isEmpty();
	}

	protected void addSTLStop(STLStop stop) {
		if (stop == null) {
			return;
		}
		buffer.add(stop);
	}

	@Override
	protected synchronized void flushCloseBuffers() throws SQLException {
		// flush runs before the reference statement is closed, so stops still queued can write
		// their refs.
		flush();
		commit(true);
		prepstmtRefs.close();
	}

	private final String tableName = "STL_STOPS";

	private final String tableNameRefs = "STL_STOP_REFS";

	private ConcurrentLinkedQueue<STLStop> buffer = new ConcurrentLinkedQueue<STLStop>();

	private PreparedStatement prepstmtRefs;

}
