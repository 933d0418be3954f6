package com.velvorix.rdf_psf_lite.shapefile;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the header of an ESRI shapefile index (.shx), which holds one 8-byte entry per record of
 * the .shp file after a 100-byte header of the .shp layout.
 */
public class ShxInputStream implements Closeable {

	private final InputStream in;

	private final int indexDataLength;

	/**
	 * Reads the header.
	 *
	 * @param in the .shx content from its first byte
	 * @throws IOException if the header is short, is not a shapefile header, or gives a file
	 *         length that is not 100 bytes plus whole index entries
	 */
	public ShxInputStream(InputStream in) throws IOException {
		this.in = in;
		// The file length at byte 24 counts 16-bit words, header included.
		long fileLength = 2L * ShpInputStream.readHeader(in).getInt(24);
		if ((fileLength < 100) || ((fileLength - 100) % 8 != 0)) {
			throw new IOException("shape index file length " + fileLength
					+ " is not 100 bytes plus 8 bytes per record");
		}
		this.indexDataLength = (int) ((fileLength - 100) / 8);
	}

	/**
	 * @return the number of index entries, which is the number of records in the .shp file
	 */
	public int getIndexDataLength() {
		return this.indexDataLength;
	}

	public void close() throws IOException {
		this.in.close();
	}
}
