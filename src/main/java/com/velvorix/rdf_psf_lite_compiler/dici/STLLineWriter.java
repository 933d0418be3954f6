/*
 * Recreates STL_LINES, STL_LINE_STRANDS and STL_LINE_LINKS, then writes each queued STLLine as one
 * main row plus one child row per strand and link id. addSTLLine queues lines. Each writeToDB call
 * removes one line, inserts it, inserts its references numbered by list position, and commits
 * once. The two child statements belong to this class and are closed only in flushCloseBuffers,
 * after flush.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class STLLineWriter extends DICIWriter {

	public STLLineWriter(String packageName, Map myMap,
			ThreadGroup group) throws SQLException {
		super(packageName, myMap, group);
		initWriter();
		setThreadName();
	}

	@Override
	void initWriter() throws SQLException {
		// ********************STL_LINES
		map.sqlUpdateIgnoreErrors("drop table STL_LINES ");
		map.commit();
		map.sqlUpdate("create table STL_LINES (  LINE_ID        NUMBER(10), LINE_NAME      VARCHAR2(380 CHAR), FEATURE_TYPE   VARCHAR2(10 CHAR), COLOUR_KEY     VARCHAR2(10 CHAR), DASH_COLOR_KEY VARCHAR2(10 CHAR), GML_ID         VARCHAR2(25), ACTION         VARCHAR2(8), FILEPATH       VARCHAR2(255 CHAR), LINE           NUMBER(10));");

		// ********************STL_LINE_STRANDS
		map.sqlUpdateIgnoreErrors("drop table STL_LINE_STRANDS ");
		map.sqlUpdate("create table STL_LINE_STRANDS (  LINE_ID   NUMBER(10), SEQ_NUM   NUMBER(5), STRAND_ID NUMBER(10));");

		// ********************STL_LINE_LINKS
		map.sqlUpdateIgnoreErrors("drop table STL_LINE_LINKS ");
		map.commit();
		map.sqlUpdate("create table STL_LINE_LINKS (  LINE_ID NUMBER(10), SEQ_NUM NUMBER(5), LINK_ID NUMBER(10));");

		/*
		 * Prepared Statements
		 */
		String sql = null;
		// Nine placeholders, bound in the same column order by parameters 1 to 9 in writeToDB.
		sql = "Insert into STL_LINES (  LINE_ID, LINE_NAME, FEATURE_TYPE, COLOUR_KEY, DASH_COLOR_KEY, GML_ID, ACTION, FILEPATH, LINE) values ( ? , ? , ? , ? , ? , ? , ? , ? , ? );";
		prepareStatement(sql);
		sql = "Insert into STL_LINE_STRANDS ( LINE_ID, SEQ_NUM, STRAND_ID) values ( ? , ? , ? );";
		// The child inserts use their own statements, separate from the base prepStatement;
		// flushCloseBuffers closes them.
		prepstmtStrandRefs = map.prepareForAnyDB(sql);

		sql = "Insert into STL_LINE_LINKS ( LINE_ID, SEQ_NUM, LINK_ID) values ( ? , ? , ? );";
		prepstmtLinkRefs = map.prepareForAnyDB(sql);

	}

	@Override
	public boolean isBufferEmpty() {
		return buffer.isEmpty();
	}

	@Override
	public void writeToDB() throws SQLException {

		if (buffer.isEmpty()) {

			return;
		}
		STLLine currentLine = buffer.remove();
		prepStatement.setLong(1, currentLine.lineId); // lineId
		prepStatement.setString(2, currentLine.lineName); // line name
		prepStatement.setLong(3, currentLine.featureType);
		prepStatement.setString(4, currentLine.colourKey);
		prepStatement.setString(5, currentLine.dashColourKey);
		prepStatement.setString(6, currentLine.gmlId);
		prepStatement.setString(7, currentLine.action);
		prepStatement.setString(8, currentLine.fileName);
		prepStatement.setInt(9, currentLine.lineNumber);
	
		prepStatement.executeUpdate();
		if (currentLine.stlStrandReferenceList != null) {
			for (int i = 0; i < currentLine.stlStrandReferenceList.size(); i++) {
				prepstmtStrandRefs.setLong(1, currentLine.lineId);// lineID
				prepstmtStrandRefs.setInt(2, i); // Sequence
				prepstmtStrandRefs.setLong(3,
						currentLine.stlStrandReferenceList.get(i));
				prepstmtStrandRefs.executeUpdate();
			}
		}
		if (currentLine.stlLinkReferenceList != null) {
			for (int i = 0; i < currentLine.stlLinkReferenceList.size(); i++) {
				prepstmtLinkRefs.setLong(1, currentLine.lineId);// lineID
				prepstmtLinkRefs.setInt(2, i); // Sequence
				prepstmtLinkRefs.setLong(3,
						currentLine.stlLinkReferenceList.get(i));
				prepstmtLinkRefs.executeUpdate();
			}
		}
		// One commit covers the main row and every reference row written for this line.
		commit(false);
	}

	protected void addSTLLine(STLLine newLine) {
		// Null lines and lines with id 0 are dropped here, so id 0 never reaches any of the three
		// tables.
		if (newLine == null || newLine.lineId == 0) {
			return;
		}
		buffer.add(newLine);
		return;
	}
	
	@Override
	protected synchronized void flushCloseBuffers() throws SQLException {
		// flush runs before the child statements are closed, so anything it writes can still use
		// them.
		flush();
		
		prepstmtStrandRefs.close();
		prepstmtLinkRefs.close();
	}

	private final String tableName = "STL_LINES";

	private ConcurrentLinkedQueue<STLLine> buffer = new ConcurrentLinkedQueue<STLLine>();

	private PreparedStatement prepstmtStrandRefs;

	private PreparedStatement prepstmtLinkRefs;
}
