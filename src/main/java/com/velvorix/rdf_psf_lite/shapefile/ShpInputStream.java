package com.velvorix.rdf_psf_lite.shapefile;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Reads the records of an ESRI shapefile (.shp) one after the other. The 100-byte file header
 * and the 8-byte record headers are big-endian, the record contents little-endian; x is the
 * longitude and y the latitude in degrees. Shape types read: null 0, point 1, polyline 3,
 * polygon 5, pointZ 11 and polylineZ 13; measures are skipped.
 */
public class ShpInputStream implements Closeable {

	private static final int FILE_CODE = 9994;

	private static final int NULL_SHAPE = 0;
	private static final int POINT = 1;
	private static final int POLYLINE = 3;
	private static final int POLYGON = 5;
	private static final int POINT_Z = 11;
	private static final int POLYLINE_Z = 13;

	private final DataInputStream in;

	/**
	 * Reads the file header.
	 *
	 * @param in the .shp content from its first byte
	 * @throws IOException if the header is short or its file code is not that of a shapefile
	 */
	public ShpInputStream(InputStream in) throws IOException {
		this.in = new DataInputStream(in);
		readHeader(this.in);
	}

	/**
	 * Reads the 100-byte header that .shp and .shx files share and checks its file code.
	 *
	 * @return the header, big-endian
	 */
	static ByteBuffer readHeader(InputStream in) throws IOException {
		byte[] header = new byte[100];
		new DataInputStream(in).readFully(header);
		ByteBuffer b = ByteBuffer.wrap(header);
		if (b.getInt(0) != FILE_CODE) {
			throw new IOException("not an ESRI shapefile, file code " + b.getInt(0) + " instead of "
					+ FILE_CODE);
		}
		return b;
	}

	/**
	 * Reads the next record.
	 *
	 * @return the record's geometry; null for a null shape, a shape without points, or at the end
	 *         of the file. A polyline's parts are joined into one point list; a polygon of several
	 *         rings is an {@link EsriPolygonList}.
	 * @throws IOException if the record is cut short, malformed or of a shape type not read here
	 */
	public OMGraphic getNextGeometry() throws IOException {
		int first = this.in.read();
		if (first < 0) {
			return null;
		}
		byte[] recordHeader = new byte[8];
		recordHeader[0] = (byte) first;
		this.in.readFully(recordHeader, 1, 7);
		ByteBuffer h = ByteBuffer.wrap(recordHeader);
		int recordNumber = h.getInt(0);
		// The content length counts 16-bit words.
		int contentLength = h.getInt(4);
		if ((contentLength < 2) || (contentLength > Integer.MAX_VALUE / 2)) {
			throw new IOException("shape record " + recordNumber + " has content length "
					+ contentLength);
		}
		byte[] content = new byte[contentLength * 2];
		this.in.readFully(content);
		ByteBuffer b = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
		int shapeType = b.getInt();
		try {
			switch (shapeType) {
			case NULL_SHAPE:
				return null;
			case POINT:
				double lon = b.getDouble();
				return new EsriPoint(b.getDouble(), lon);
			case POINT_Z:
				double x = b.getDouble();
				double y = b.getDouble();
				return new EsriPointZ(y, x, b.getDouble());
			case POLYLINE:
			case POLYGON:
			case POLYLINE_Z:
				return readPoly(b, shapeType, recordNumber);
			default:
				throw new IOException("shape record " + recordNumber + ": shape type " + shapeType
						+ " is not supported");
			}
		} catch (BufferUnderflowException e) {
			throw new IOException("shape record " + recordNumber + " is too short for shape type "
					+ shapeType);
		}
	}

	/**
	 * Reads the rest of a polyline, polygon or polylineZ record after its shape type.
	 */
	private static OMGraphic readPoly(ByteBuffer b, int shapeType, int recordNumber)
			throws IOException {
		// The bounding box is skipped; OMGraphic computes it from the points.
		b.position(b.position() + 32);
		int numParts = b.getInt();
		int numPoints = b.getInt();
		if ((numParts < 0) || (numPoints < 0)
				|| ((long) numParts * 4 + (long) numPoints * 16 > b.remaining())) {
			throw new IOException("shape record " + recordNumber + " has " + numParts
					+ " parts and " + numPoints + " points, more than its length holds");
		}
		int[] starts = new int[numParts + 1];
		for (int i = 0; i < numParts; i++) {
			starts[i] = b.getInt();
			if ((starts[i] < (i == 0 ? 0 : starts[i - 1])) || (starts[i] > numPoints)) {
				throw new IOException("shape record " + recordNumber + ": part " + i
						+ " starts at point " + starts[i]);
			}
		}
		starts[numParts] = numPoints;
		if ((numPoints == 0) || (numParts == 0)) {
			return null;
		}
		if (starts[0] != 0) {
			throw new IOException("shape record " + recordNumber + ": first part starts at point "
					+ starts[0]);
		}
		double[] latLons = new double[numPoints * 2];
		for (int i = 0; i < latLons.length; i += 2) {
			latLons[i + 1] = b.getDouble();
			latLons[i] = b.getDouble();
		}
		if (shapeType == POLYLINE) {
			return new EsriPolyline(latLons);
		}
		if (shapeType == POLYLINE_Z) {
			// z range, then one z per point
			b.position(b.position() + 16);
			double[] zValues = new double[numPoints];
			for (int i = 0; i < numPoints; i++) {
				zValues[i] = b.getDouble();
			}
			return new EsriPolylineZ(latLons, zValues);
		}
		EsriPolygon[] rings = new EsriPolygon[numParts];
		int numRings = 0;
		for (int i = 0; i < numParts; i++) {
			if (starts[i + 1] > starts[i]) {
				rings[numRings++] = new EsriPolygon(Arrays.copyOfRange(latLons, starts[i] * 2,
						starts[i + 1] * 2));
			}
		}
		if (numRings == 1) {
			return rings[0];
		}
		return new EsriPolygonList(Arrays.copyOf(rings, numRings));
	}

	public void close() throws IOException {
		this.in.close();
	}
}
