/*
 * Writes one row per queued TransitLine into DICI_TRANSIT_LINES, covering its ids, feature type,
 * colour key, validity strings, company and system names, first name, action and source position.
 * The constructor drops and re-creates the table and prepares the fourteen-parameter insert before
 * naming the thread. addTransitLine queues non-null lines, and each synchronized writeToDB call
 * removes and inserts one line; this writeToDB issues no commit of its own.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TransitLineWriter extends DICIWriter {

	public TransitLineWriter(final String packageName, final Map myMap,
			final ThreadGroup group) throws SQLException  {
		super(packageName, myMap, group);
		this.initWriter();
		this.setThreadName();
	}

	@Override
	void initWriter() throws SQLException {
		// delete table
		this.map.sqlUpdateIgnoreErrors("drop table " + tableName + " ");
		this.map.commit();

		// re-create table
		final String create_stmt = "create table" + " " + tableName + " "
				+ "(" + "  " + "LINE_ID" + "      " + "NUMBER(10) NOT NULL "
				+ ", " + "COMPANY_ID" + "   " + "NUMBER(10) " + ", "
				+ "SYSTEM_ID" + "    " + "NUMBER(10) " + ", " + "FEATURE_TYPE"
				+ " " + "NUMBER(10) NOT NULL " + ", " + "COLOR_KEY" + "    "
				+ "VARCHAR2(10) " + ", " + "VALIDITY_GDF" + " " + "VARCHAR2(120) "
				+ ", " + "SIF_START" + "    " + "VARCHAR2(120) " + ", " + "SIF_END"
				+ "      " + "VARCHAR2(120) " + ", " + "COMPANY_NAME" + " "
				+ "VARCHAR2(255) " + ", " + "SYSTEM_NAME" + "  "
				+ "VARCHAR2(255) " + ", " + "NAME" + "         " + "VARCHAR2(255) "
				+ ", " + "ACTION" + "       " + "VARCHAR2(20) " + ", "
				+ "FILEPATH" + "     " + "VARCHAR2(255 CHAR)" + ", " + "LINE"
				+ "         " + "NUMBER(10)" + ");";
		this.map.sqlUpdate(create_stmt);

		// prepare statement for INSERT
		String stmt = "Insert into"
				+ " "
				+ tableName
				+ " "
				+ "(LINE_ID, COMPANY_ID, SYSTEM_ID, FEATURE_TYPE, COLOR_KEY, "
				+ "VALIDITY_GDF , SIF_START, SIF_END, COMPANY_NAME, SYSTEM_NAME, NAME, ACTION, FILEPATH, LINE) values ( ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? );";

		// The parameter order in writeToDB must follow this column list, with LINE_ID at position
		// 1 and LINE at position 14.
		this.prepareStatement(stmt);
	}

	// atomic writer methods
	@Override
	synchronized public void writeToDB() throws SQLException {
		if (this.buffer.isEmpty())
			return;

		final TransitLine currentLine = this.buffer.remove();
		this.prepStatement.setLong(1, currentLine.lineId);
		this.prepStatement.setLong(2, currentLine.companyId);
		this.prepStatement.setLong(3, currentLine.systemId);
		this.prepStatement.setLong(4, currentLine.featureType);
		// A missing colour key is stored as NULL.
		this.prepStatement.setString(5, currentLine.colourKey);
		this.prepStatement.setString(6, currentLine.validityPeriodGdf);
		this.prepStatement.setString(7, currentLine.validityPeriodSifReferenceDate);
		this.prepStatement.setString(8, currentLine.validityPeriodSifEndDate);
		// Names can have null companies and systems
		this.prepStatement
				.setString(
						9,
						(currentLine.companyName != null
								&& currentLine.companyName.length() != 0 ? currentLine.companyName
								: ""));
		this.prepStatement
				.setString(
						10,
						(currentLine.systemName != null
								&& currentLine.systemName.length() != 0 ? currentLine.systemName
								: ""));
		// Only the first name is stored: names ["North", "Nord"] write "North", and a null or
		// empty list writes "".
		this.prepStatement
				.setString(
						11,
						(currentLine.names != null
								&& currentLine.names.size() != 0 ? currentLine.names.get(0).text
								: ""));
		this.prepStatement.setString(12, currentLine.action);

		this.prepStatement.setString(13, currentLine.filename);
		this.prepStatement.setInt(14, currentLine.xmlLineNumber);
		this.prepStatement.executeUpdate();

	}

	@Override
	public boolean isBufferEmpty() {
		return this.buffer.isEmpty();
	}

	/**
	 * Null lines are dropped instead of queued, so writeToDB never removes a null.
	 */
	protected void addTransitLine(final TransitLine tranLine) {
		if (tranLine == null)
			return;
		this.buffer.add(tranLine);
	}

	// instance variables
	private final String tableName = "DICI_TRANSIT_LINES";
	private ConcurrentLinkedQueue<TransitLine> buffer;

	{
		this.buffer = new ConcurrentLinkedQueue<TransitLine>();
	}
}
