package com.velvorix.rdf_psf_lite.shapefile;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Reads the records of a dBASE III table (.dbf), the attribute part of a shapefile, one after the
 * other. Every field is returned as its text; deleted records are returned like the others, so
 * that the n-th record stays paired with the n-th shape.
 */
public class DbfInputStream implements Closeable {

	private static final Logger log = Logger.getLogger(DbfInputStream.class);

	private final DataInputStream in;

	private final Charset charset;

	private final boolean trimValues;

	private final int numRecords;

	private final int recordLength;

	private final int[] fieldLengths;

	private final boolean[] numericFields;

	private int numRead = 0;

	/**
	 * Opens a .dbf file. Its text is decoded in the code page named by the .cpg file of the same
	 * base name (.CPG beside a .DBF), or as UTF-8 when there is none.
	 *
	 * @param trimValues see {@link #DbfInputStream(InputStream, String, boolean)}
	 */
	public DbfInputStream(String dbfPath, boolean trimValues) throws IOException {
		this(new BufferedInputStream(new FileInputStream(dbfPath)), charsetBeside(dbfPath),
				trimValues);
	}

	/**
	 * Reads the table header.
	 *
	 * @param dbf the .dbf content from its first byte
	 * @param charsetName charset of the text fields
	 * @param trimValues true to strip the padding from each value and to return as null blank
	 *        values and numeric values of asterisks only; false to return each field as stored
	 */
	public DbfInputStream(InputStream dbf, String charsetName, boolean trimValues)
			throws IOException {
		this(dbf, Charset.forName(charsetName), trimValues);
	}

	/**
	 * Reads the table header; the charset of the text fields is read from the content of the .cpg
	 * file, which is closed.
	 *
	 * @param trimValues see {@link #DbfInputStream(InputStream, String, boolean)}
	 */
	public DbfInputStream(InputStream dbf, InputStream cpg, boolean trimValues)
			throws IOException {
		this(dbf, charsetOf(readAndClose(cpg)), trimValues);
	}

	private DbfInputStream(InputStream dbf, Charset charset, boolean trimValues)
			throws IOException {
		this.in = new DataInputStream(dbf);
		this.charset = charset;
		this.trimValues = trimValues;
		byte[] header = new byte[32];
		this.in.readFully(header);
		ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		this.numRecords = b.getInt(4);
		int headerLength = b.getShort(8) & 0xFFFF;
		this.recordLength = b.getShort(10) & 0xFFFF;
		if ((this.numRecords < 0) || (headerLength < 33)) {
			throw new IOException("not a dBASE file: " + this.numRecords + " records, header length "
					+ headerLength);
		}
		// 32-byte field descriptors up to the 0x0D terminator
		byte[] descriptors = new byte[headerLength - 32];
		this.in.readFully(descriptors);
		int numFields = 0;
		while ((numFields * 32 + 32 <= descriptors.length) && (descriptors[numFields * 32] != 0x0D)) {
			numFields++;
		}
		this.fieldLengths = new int[numFields];
		this.numericFields = new boolean[numFields];
		int sum = 1;
		for (int i = 0; i < numFields; i++) {
			// The field type is at byte 11, the field length at byte 16.
			this.numericFields[i] = (descriptors[i * 32 + 11] == 'N') || (descriptors[i * 32 + 11] == 'F');
			this.fieldLengths[i] = descriptors[i * 32 + 16] & 0xFF;
			sum += this.fieldLengths[i];
		}
		if (sum > this.recordLength) {
			throw new IOException("dBASE record length " + this.recordLength
					+ " is shorter than its fields, " + sum + " bytes");
		}
	}

	/**
	 * Reads the next record.
	 *
	 * @return one value per column, or null when all records have been read
	 * @throws IOException if the record is cut short
	 */
	public String[] getNextRecord() throws IOException {
		if (this.numRead >= this.numRecords) {
			return null;
		}
		// The first byte is the deletion flag, or 0x1A at the end of the file.
		int first = this.in.read();
		if ((first < 0) || (first == 0x1A)) {
			this.numRead = this.numRecords;
			return null;
		}
		byte[] record = new byte[this.recordLength - 1];
		this.in.readFully(record);
		this.numRead++;
		String[] values = new String[this.fieldLengths.length];
		int offset = 0;
		for (int i = 0; i < values.length; i++) {
			String value = new String(record, offset, this.fieldLengths[i], this.charset);
			offset += this.fieldLengths[i];
			if (this.trimValues) {
				// trim() also drops the NUL bytes some writers pad with.
				value = value.trim();
				// Writers fill a numeric field without a value with asterisks.
				if (value.isEmpty() || (this.numericFields[i] && value.matches("\\*+"))) {
					value = null;
				}
			}
			values[i] = value;
		}
		return values;
	}

	public int getColumnCount() {
		return this.fieldLengths.length;
	}

	public void close() throws IOException {
		this.in.close();
	}

	private static String readAndClose(InputStream in) throws IOException {
		try {
			return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		} finally {
			in.close();
		}
	}

	/**
	 * @return the charset named in the .cpg file next to the .dbf file, UTF-8 if there is none
	 */
	private static Charset charsetBeside(String dbfPath) throws IOException {
		int dot = dbfPath.lastIndexOf('.');
		File cpg = new File((dot > dbfPath.lastIndexOf(File.separatorChar) ? dbfPath.substring(0, dot)
				: dbfPath) + (dbfPath.endsWith(".DBF") ? ".CPG" : ".cpg"));
		if (!cpg.isFile()) {
			return StandardCharsets.UTF_8;
		}
		return charsetOf(new String(Files.readAllBytes(cpg.toPath()), StandardCharsets.US_ASCII));
	}

	/**
	 * Maps the code page text of a .cpg file ("UTF-8", "1252", "ANSI 1252", "88591", ...) to a
	 * charset; UTF-8 if Java does not know it.
	 */
	private static Charset charsetOf(String codePage) {
		String name = codePage.trim();
		if (name.toUpperCase().startsWith("ANSI ")) {
			name = name.substring(5).trim();
		}
		if (name.matches("8859\\d+")) {
			name = "ISO-8859-" + name.substring(4);
		} else if (name.equals("65001")) {
			name = "UTF-8";
		} else if (name.matches("\\d+")) {
			name = "cp" + name;
		}
		try {
			return Charset.forName(name);
		} catch (IllegalArgumentException e) {
			log.warn("Unknown code page \"" + codePage.trim()
					+ "\" in .cpg file, reading the DBF as UTF-8");
			return StandardCharsets.UTF_8;
		}
	}
}
