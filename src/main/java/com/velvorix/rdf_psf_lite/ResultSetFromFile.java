/*
 * Buffers a query's rows on disk and hands them back one at a time through the ResultSet
 * interface. The constructor drains the source in one pass, writing every column as a
 * length-prefixed string record, and only then opens a reader on the same file. next() decodes one
 * record into the shared row array, and getString and the numeric getters read that array alone.
 * The row count taken while writing tells next() when to stop, and close() ends reading and
 * deletes the file. Before the first next() every entry of the row array is null.
 */
package com.velvorix.rdf_psf_lite;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * A result set replayed from a temporary file: the constructor copies the rows of the source to a file in
 * the temp dir and closes the source, so the connection is free for other statements while the rows are
 * read. It reads forward, by column index; the other methods of ResultSet are not supported.
 */
public class ResultSetFromFile implements ResultSet {

	/**
	 * Written once by the constructor and read through in; close() deletes it, and deleteOnExit()
	 * removes it at JVM exit if close() never runs.
	 */
	private final File file;
	/**
	 * Opened only after the writer has been closed and flushed, so it sees every record; it always
	 * sits at the start of the next unread record.
	 */
	private final DataInputStream in;
	/**
	 * Values of the current row as strings, entry i for column i + 1; every next() overwrites the
	 * entries in place.
	 */
	private final String[] row;
	/**
	 * Records written by the constructor; next() compares against it instead of waiting for end of
	 * file.
	 */
	private final long numRows;
	private long rowsRead;
	/**
	 * Set by every getString() call, and so by getLong(), getInt() and getDouble() too, which all
	 * go through it.
	 */
	private boolean wasNull;
	/**
	 * Makes close() run its work only once.
	 */
	private boolean closed;

	/**
	 * @param description what the rows are, for the log
	 * @param source rows to copy; closed with its statement when copied
	 * @param expectedRowCount number of rows expected, for the log, or -1
	 * @param tempDir directory of the temporary file
	 */
	public ResultSetFromFile(String description, ResultSet source, Map map, int expectedRowCount, Logger log, String tempDir) throws SQLException {
		// An IOException from creating, writing or opening the file becomes an SQLException naming
		// the rows and the directory; an SQLException thrown by the source itself passes through
		// as it is.
		try {
			File dir = new File(tempDir);
			// mkdirs() also creates missing parents; its result is ignored, because
			// createTempFile() throws an IOException when the directory still cannot be used.
			dir.mkdirs();
			// createTempFile() picks a new unique name for each call, so several buffers can share
			// one temp dir.
			file = File.createTempFile("ResultSetFromFile", ".tmp", dir);
			file.deleteOnExit();
			// One slot per source column; the same count drives both the writer loop and the
			// reader loop, so records stay aligned.
			row = new String[source.getMetaData().getColumnCount()];
			long n = 0;
			// try-with-resources closes the stream, and so flushes its buffer, before the file is
			// reopened for reading below.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
				while (source.next()) {
					for (int i = 0; i < row.length; i++) {
						// Each column is fetched as a string whatever its SQL type, so numbers are
						// stored in the driver's text form and parsed again by getLong() and
						// getDouble().
						String v = source.getString(i + 1);
						// Record layout per column: an int length, -1 for SQL NULL, then that many
						// chars at two bytes each. Example: "AB" takes 4 + 4 bytes, an empty
						// string only the int 0, and NULL only the int -1, so empty and NULL stay
						// distinct.
						out.writeInt(v == null ? -1 : v.length());
						if (v != null)
							out.writeChars(v);
					}
					// Logs progress every million rows; with an unknown count the message reads,
					// for instance, "2000000 of -1 rows read".
					if (++n % 1000000 == 0)
						log.info(description + ": " + n + " of " + expectedRowCount + " rows read");
				}
			}
			// Saved so that next() can stop after exactly the rows written, including zero rows.
			numRows = n;
			// The statement is fetched before the source is closed, since JDBC result sets throw
			// on getStatement() once closed; closing both frees the connection for other
			// statements.
			Statement st = source.getStatement();
			source.close();
			if (st != null)
				st.close();
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		} catch (IOException e) {
			// Keeps the IOException as the cause, so the file-system reason shows in the stack
			// trace.
			throw new SQLException("Cannot buffer the rows of " + description + " in " + tempDir, e);
		}
	}

	/**
	 * Moves to the next buffered row, decoding it in the same column order in which the
	 * constructor wrote it.
	 */
	@Override
	public boolean next() throws SQLException {
		// Returns false without touching the file once every record has been read; with zero rows
		// the first call already returns false, and later calls keep returning false.
		if (rowsRead == numRows)
			return false;
		try {
			// Mirrors the writer loop: one length and its chars per column, in column order.
			for (int i = 0; i < row.length; i++) {
				int length = in.readInt();
				// The -1 written for SQL NULL comes back as a null entry, which getString() then
				// reports through wasNull.
				if (length < 0) {
					row[i] = null;
				} else {
					// Rebuilt char by char with readChar(), the inverse of writeChars(), so a
					// value of length 0 gives an empty string rather than null.
					char[] c = new char[length];
					for (int k = 0; k < length; k++)
						c[k] = in.readChar();
					row[i] = new String(c);
				}
			}
		} catch (IOException e) {
			// A truncated or unreadable file, for example an EOFException in the middle of a
			// record, surfaces as an SQLException naming the file.
			throw new SQLException("Cannot read " + file, e);
		}
		// Counted only after the whole record has been decoded, so a failed read does not advance
		// the count.
		rowsRead++;
		return true;
	}

	/**
	 * Closes the reader and deletes the temp file; a second call returns at once.
	 */
	@Override
	public void close() throws SQLException {
		if (closed)
			return;
		// Set before closing, so a failing in.close() is not tried again on a later call.
		closed = true;
		try {
			in.close();
		} catch (IOException e) {
			throw new SQLException(e);
		} finally {
			// Runs even when in.close() throws, so the temp file is removed either way.
			file.delete();
		}
	}

	/**
	 * Reports only this object's own flag; the source and its statement were already closed in the
	 * constructor.
	 */
	@Override
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Refers to the last column read by getString(), getLong(), getInt() or getDouble().
	 */
	@Override
	public boolean wasNull() {
		return wasNull;
	}

	/**
	 * Column numbers are 1-based as in JDBC; column 0 or one beyond the column count throws
	 * ArrayIndexOutOfBoundsException rather than SQLException.
	 */
	@Override
	public String getString(int column) {
		String v = row[column - 1];
		wasNull = v == null;
		return v;
	}

	/**
	 * Returns 0 for NULL, as JDBC does, and callers can tell that 0 apart from a stored zero
	 * through wasNull().
	 */
	@Override
	public long getLong(int column) {
		String v = getString(column);
		// BigDecimal accepts decimal and exponent forms, and longValue() drops the fraction:
		// "12.7" gives 12, "-12.7" gives -12, "1E+3" gives 1000; trim() removes padding such as
		// that of CHAR columns.
		return v == null ? 0 : new BigDecimal(v.trim()).longValue();
	}

	/**
	 * Reads the column as a long and narrows it with a cast, so values outside the int range wrap:
	 * 4294967297 gives 1.
	 */
	@Override
	public int getInt(int column) {
		return (int) getLong(column);
	}

	/**
	 * Returns 0 for NULL; Double.parseDouble() accepts forms such as "1.5E3", giving 1500.0, and
	 * throws NumberFormatException for text that is not a number.
	 */
	@Override
	public double getDouble(int column) {
		String v = getString(column);
		return v == null ? 0 : Double.parseDouble(v.trim());
	}

	/**
	 * Returned rather than thrown, so each stub can write "throw unsupported()" and Java accepts
	 * that as ending the method without a return value.
	 */
	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException("Not supported by ResultSetFromFile");
	}

	/**
	 * Every method from here on throws SQLFeatureNotSupportedException; callers need next(),
	 * getString(), getLong(), getInt(), getDouble(), wasNull(), close() and isClosed() only.
	 */
	@Override public <T> T getObject(String a0, Class<T> a1) throws SQLException { throw unsupported(); }
	@Override public <T> T getObject(int a0, Class<T> a1) throws SQLException { throw unsupported(); }
	@Override public <T> T unwrap(Class<T> a0) throws SQLException { throw unsupported(); }
	@Override public Array getArray(String a0) throws SQLException { throw unsupported(); }
	@Override public Array getArray(int a0) throws SQLException { throw unsupported(); }
	@Override public BigDecimal getBigDecimal(String a0) throws SQLException { throw unsupported(); }
	@Override public BigDecimal getBigDecimal(String a0, int a1) throws SQLException { throw unsupported(); }
	@Override public BigDecimal getBigDecimal(int a0) throws SQLException { throw unsupported(); }
	@Override public BigDecimal getBigDecimal(int a0, int a1) throws SQLException { throw unsupported(); }
	@Override public Blob getBlob(String a0) throws SQLException { throw unsupported(); }
	@Override public Blob getBlob(int a0) throws SQLException { throw unsupported(); }
	@Override public Clob getClob(String a0) throws SQLException { throw unsupported(); }
	@Override public Clob getClob(int a0) throws SQLException { throw unsupported(); }
	@Override public Date getDate(String a0) throws SQLException { throw unsupported(); }
	@Override public Date getDate(String a0, Calendar a1) throws SQLException { throw unsupported(); }
	@Override public Date getDate(int a0) throws SQLException { throw unsupported(); }
	@Override public Date getDate(int a0, Calendar a1) throws SQLException { throw unsupported(); }
	@Override public InputStream getAsciiStream(String a0) throws SQLException { throw unsupported(); }
	@Override public InputStream getAsciiStream(int a0) throws SQLException { throw unsupported(); }
	@Override public InputStream getBinaryStream(String a0) throws SQLException { throw unsupported(); }
	@Override public InputStream getBinaryStream(int a0) throws SQLException { throw unsupported(); }
	@Override public InputStream getUnicodeStream(String a0) throws SQLException { throw unsupported(); }
	@Override public InputStream getUnicodeStream(int a0) throws SQLException { throw unsupported(); }
	@Override public NClob getNClob(String a0) throws SQLException { throw unsupported(); }
	@Override public NClob getNClob(int a0) throws SQLException { throw unsupported(); }
	@Override public Object getObject(String a0) throws SQLException { throw unsupported(); }
	@Override public Object getObject(String a0, java.util.Map<String, Class<?>> a1) throws SQLException { throw unsupported(); }
	@Override public Object getObject(int a0) throws SQLException { throw unsupported(); }
	@Override public Object getObject(int a0, java.util.Map<String, Class<?>> a1) throws SQLException { throw unsupported(); }
	@Override public Reader getCharacterStream(String a0) throws SQLException { throw unsupported(); }
	@Override public Reader getCharacterStream(int a0) throws SQLException { throw unsupported(); }
	@Override public Reader getNCharacterStream(String a0) throws SQLException { throw unsupported(); }
	@Override public Reader getNCharacterStream(int a0) throws SQLException { throw unsupported(); }
	@Override public Ref getRef(String a0) throws SQLException { throw unsupported(); }
	@Override public Ref getRef(int a0) throws SQLException { throw unsupported(); }
	/**
	 * Metadata is not buffered, so column labels, types and sizes have to be read from the source
	 * before it is handed to the constructor.
	 */
	@Override public ResultSetMetaData getMetaData() throws SQLException { throw unsupported(); }
	@Override public RowId getRowId(String a0) throws SQLException { throw unsupported(); }
	@Override public RowId getRowId(int a0) throws SQLException { throw unsupported(); }
	@Override public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
	@Override public SQLXML getSQLXML(String a0) throws SQLException { throw unsupported(); }
	@Override public SQLXML getSQLXML(int a0) throws SQLException { throw unsupported(); }
	/**
	 * Throws instead of returning null, so code that closes a result set's statement through
	 * getStatement() cannot be used on this class.
	 */
	@Override public Statement getStatement() throws SQLException { throw unsupported(); }
	@Override public String getCursorName() throws SQLException { throw unsupported(); }
	@Override public String getNString(String a0) throws SQLException { throw unsupported(); }
	@Override public String getNString(int a0) throws SQLException { throw unsupported(); }
	/**
	 * Lookup by label is not supported, because no column names are kept; columns are addressed by
	 * index only.
	 */
	@Override public String getString(String a0) throws SQLException { throw unsupported(); }
	@Override public Time getTime(String a0) throws SQLException { throw unsupported(); }
	@Override public Time getTime(String a0, Calendar a1) throws SQLException { throw unsupported(); }
	@Override public Time getTime(int a0) throws SQLException { throw unsupported(); }
	@Override public Time getTime(int a0, Calendar a1) throws SQLException { throw unsupported(); }
	@Override public Timestamp getTimestamp(String a0) throws SQLException { throw unsupported(); }
	@Override public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { throw unsupported(); }
	@Override public Timestamp getTimestamp(int a0) throws SQLException { throw unsupported(); }
	@Override public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException { throw unsupported(); }
	@Override public URL getURL(String a0) throws SQLException { throw unsupported(); }
	@Override public URL getURL(int a0) throws SQLException { throw unsupported(); }
	/**
	 * The file is read strictly forward, so no positioning or cursor query is available.
	 */
	@Override public boolean absolute(int a0) throws SQLException { throw unsupported(); }
	@Override public boolean first() throws SQLException { throw unsupported(); }
	@Override public boolean getBoolean(String a0) throws SQLException { throw unsupported(); }
	@Override public boolean getBoolean(int a0) throws SQLException { throw unsupported(); }
	@Override public boolean isAfterLast() throws SQLException { throw unsupported(); }
	@Override public boolean isBeforeFirst() throws SQLException { throw unsupported(); }
	@Override public boolean isFirst() throws SQLException { throw unsupported(); }
	@Override public boolean isLast() throws SQLException { throw unsupported(); }
	/**
	 * Throws even for a query about its own class, rather than returning false.
	 */
	@Override public boolean isWrapperFor(Class<?> a0) throws SQLException { throw unsupported(); }
	@Override public boolean last() throws SQLException { throw unsupported(); }
	@Override public boolean previous() throws SQLException { throw unsupported(); }
	@Override public boolean relative(int a0) throws SQLException { throw unsupported(); }
	@Override public boolean rowDeleted() throws SQLException { throw unsupported(); }
	@Override public boolean rowInserted() throws SQLException { throw unsupported(); }
	@Override public boolean rowUpdated() throws SQLException { throw unsupported(); }
	@Override public byte getByte(String a0) throws SQLException { throw unsupported(); }
	@Override public byte getByte(int a0) throws SQLException { throw unsupported(); }
	@Override public byte[] getBytes(String a0) throws SQLException { throw unsupported(); }
	@Override public byte[] getBytes(int a0) throws SQLException { throw unsupported(); }
	@Override public double getDouble(String a0) throws SQLException { throw unsupported(); }
	@Override public float getFloat(String a0) throws SQLException { throw unsupported(); }
	@Override public float getFloat(int a0) throws SQLException { throw unsupported(); }
	@Override public int findColumn(String a0) throws SQLException { throw unsupported(); }
	@Override public int getConcurrency() throws SQLException { throw unsupported(); }
	@Override public int getFetchDirection() throws SQLException { throw unsupported(); }
	@Override public int getFetchSize() throws SQLException { throw unsupported(); }
	@Override public int getHoldability() throws SQLException { throw unsupported(); }
	/**
	 * Like every getter by label, this needs a column name that is not stored.
	 */
	@Override public int getInt(String a0) throws SQLException { throw unsupported(); }
	@Override public int getRow() throws SQLException { throw unsupported(); }
	@Override public int getType() throws SQLException { throw unsupported(); }
	@Override public long getLong(String a0) throws SQLException { throw unsupported(); }
	@Override public short getShort(String a0) throws SQLException { throw unsupported(); }
	@Override public short getShort(int a0) throws SQLException { throw unsupported(); }
	@Override public void afterLast() throws SQLException { throw unsupported(); }
	@Override public void beforeFirst() throws SQLException { throw unsupported(); }
	@Override public void cancelRowUpdates() throws SQLException { throw unsupported(); }
	/**
	 * Warnings are neither collected nor cleared; this throws as well.
	 */
	@Override public void clearWarnings() throws SQLException { throw unsupported(); }
	@Override public void deleteRow() throws SQLException { throw unsupported(); }
	@Override public void insertRow() throws SQLException { throw unsupported(); }
	@Override public void moveToCurrentRow() throws SQLException { throw unsupported(); }
	@Override public void moveToInsertRow() throws SQLException { throw unsupported(); }
	@Override public void refreshRow() throws SQLException { throw unsupported(); }
	@Override public void setFetchDirection(int a0) throws SQLException { throw unsupported(); }
	@Override public void setFetchSize(int a0) throws SQLException { throw unsupported(); }
	/**
	 * The buffer is read-only; every update method throws, since the rows live only in the temp
	 * file.
	 */
	@Override public void updateArray(String a0, Array a1) throws SQLException { throw unsupported(); }
	@Override public void updateArray(int a0, Array a1) throws SQLException { throw unsupported(); }
	@Override public void updateAsciiStream(String a0, InputStream a1) throws SQLException { throw unsupported(); }
	@Override public void updateAsciiStream(String a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
	@Override public void updateAsciiStream(String a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	@Override public void updateAsciiStream(int a0, InputStream a1) throws SQLException { throw unsupported(); }
	@Override public void updateAsciiStream(int a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
	@Override public void updateAsciiStream(int a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	@Override public void updateBigDecimal(String a0, BigDecimal a1) throws SQLException { throw unsupported(); }
	@Override public void updateBigDecimal(int a0, BigDecimal a1) throws SQLException { throw unsupported(); }
	@Override public void updateBinaryStream(String a0, InputStream a1) throws SQLException { throw unsupported(); }
	@Override public void updateBinaryStream(String a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
	@Override public void updateBinaryStream(String a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	@Override public void updateBinaryStream(int a0, InputStream a1) throws SQLException { throw unsupported(); }
	@Override public void updateBinaryStream(int a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
	@Override public void updateBinaryStream(int a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	@Override public void updateBlob(String a0, Blob a1) throws SQLException { throw unsupported(); }
	@Override public void updateBlob(String a0, InputStream a1) throws SQLException { throw unsupported(); }
	@Override public void updateBlob(String a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	@Override public void updateBlob(int a0, Blob a1) throws SQLException { throw unsupported(); }
	@Override public void updateBlob(int a0, InputStream a1) throws SQLException { throw unsupported(); }
	@Override public void updateBlob(int a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	@Override public void updateBoolean(String a0, boolean a1) throws SQLException { throw unsupported(); }
	@Override public void updateBoolean(int a0, boolean a1) throws SQLException { throw unsupported(); }
	@Override public void updateByte(String a0, byte a1) throws SQLException { throw unsupported(); }
	@Override public void updateByte(int a0, byte a1) throws SQLException { throw unsupported(); }
	@Override public void updateBytes(String a0, byte[] a1) throws SQLException { throw unsupported(); }
	@Override public void updateBytes(int a0, byte[] a1) throws SQLException { throw unsupported(); }
	@Override public void updateCharacterStream(String a0, Reader a1) throws SQLException { throw unsupported(); }
	@Override public void updateCharacterStream(String a0, Reader a1, int a2) throws SQLException { throw unsupported(); }
	@Override public void updateCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	@Override public void updateCharacterStream(int a0, Reader a1) throws SQLException { throw unsupported(); }
	@Override public void updateCharacterStream(int a0, Reader a1, int a2) throws SQLException { throw unsupported(); }
	@Override public void updateCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	@Override public void updateClob(String a0, Clob a1) throws SQLException { throw unsupported(); }
	@Override public void updateClob(String a0, Reader a1) throws SQLException { throw unsupported(); }
	@Override public void updateClob(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	@Override public void updateClob(int a0, Clob a1) throws SQLException { throw unsupported(); }
	@Override public void updateClob(int a0, Reader a1) throws SQLException { throw unsupported(); }
	@Override public void updateClob(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	@Override public void updateDate(String a0, Date a1) throws SQLException { throw unsupported(); }
	@Override public void updateDate(int a0, Date a1) throws SQLException { throw unsupported(); }
	@Override public void updateDouble(String a0, double a1) throws SQLException { throw unsupported(); }
	@Override public void updateDouble(int a0, double a1) throws SQLException { throw unsupported(); }
	@Override public void updateFloat(String a0, float a1) throws SQLException { throw unsupported(); }
	@Override public void updateFloat(int a0, float a1) throws SQLException { throw unsupported(); }
	@Override public void updateInt(String a0, int a1) throws SQLException { throw unsupported(); }
	@Override public void updateInt(int a0, int a1) throws SQLException { throw unsupported(); }
	@Override public void updateLong(String a0, long a1) throws SQLException { throw unsupported(); }
	@Override public void updateLong(int a0, long a1) throws SQLException { throw unsupported(); }
	@Override public void updateNCharacterStream(String a0, Reader a1) throws SQLException { throw unsupported(); }
	@Override public void updateNCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	@Override public void updateNCharacterStream(int a0, Reader a1) throws SQLException { throw unsupported(); }
	@Override public void updateNCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	@Override public void updateNClob(String a0, NClob a1) throws SQLException { throw unsupported(); }
	@Override public void updateNClob(String a0, Reader a1) throws SQLException { throw unsupported(); }
	@Override public void updateNClob(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	@Override public void updateNClob(int a0, NClob a1) throws SQLException { throw unsupported(); }
	@Override public void updateNClob(int a0, Reader a1) throws SQLException { throw unsupported(); }
	@Override public void updateNClob(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	@Override public void updateNString(String a0, String a1) throws SQLException { throw unsupported(); }
	@Override public void updateNString(int a0, String a1) throws SQLException { throw unsupported(); }
	@Override public void updateNull(String a0) throws SQLException { throw unsupported(); }
	@Override public void updateNull(int a0) throws SQLException { throw unsupported(); }
	@Override public void updateObject(String a0, Object a1) throws SQLException { throw unsupported(); }
	@Override public void updateObject(String a0, Object a1, int a2) throws SQLException { throw unsupported(); }
	@Override public void updateObject(int a0, Object a1) throws SQLException { throw unsupported(); }
	@Override public void updateObject(int a0, Object a1, int a2) throws SQLException { throw unsupported(); }
	@Override public void updateRef(String a0, Ref a1) throws SQLException { throw unsupported(); }
	@Override public void updateRef(int a0, Ref a1) throws SQLException { throw unsupported(); }
	/**
	 * There is no row for an update or insert to write back to, as the source was closed once
	 * copied.
	 */
	@Override public void updateRow() throws SQLException { throw unsupported(); }
	@Override public void updateRowId(String a0, RowId a1) throws SQLException { throw unsupported(); }
	@Override public void updateRowId(int a0, RowId a1) throws SQLException { throw unsupported(); }
	@Override public void updateSQLXML(String a0, SQLXML a1) throws SQLException { throw unsupported(); }
	@Override public void updateSQLXML(int a0, SQLXML a1) throws SQLException { throw unsupported(); }
	@Override public void updateShort(String a0, short a1) throws SQLException { throw unsupported(); }
	@Override public void updateShort(int a0, short a1) throws SQLException { throw unsupported(); }
	@Override public void updateString(String a0, String a1) throws SQLException { throw unsupported(); }
	@Override public void updateString(int a0, String a1) throws SQLException { throw unsupported(); }
	@Override public void updateTime(String a0, Time a1) throws SQLException { throw unsupported(); }
	@Override public void updateTime(int a0, Time a1) throws SQLException { throw unsupported(); }
	@Override public void updateTimestamp(String a0, Timestamp a1) throws SQLException { throw unsupported(); }
	/**
	 * The last of the update stubs; the class has no write path to the temp file other than the
	 * constructor.
	 */
	@Override public void updateTimestamp(int a0, Timestamp a1) throws SQLException { throw unsupported(); }
}
