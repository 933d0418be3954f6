/*
 * Reads a LAS 1.2 file, either directly or, for a .laz path when points are wanted, from the
 * standard output of an external laszip process. The constructor checks the magic number and
 * version, fills the public header fields and reads past the rest of the header, so that the
 * stream sits at the first point record. readNextPoint then decodes one point data format 3 record
 * per call into the currentPoint fields. Every multi-byte value is little-endian and goes through
 * readLE. close releases the stream and stops the decompressor.
 */
package com.velvorix.rdf_psf_lite_compiler.lidar_point_cloud;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LAS_FileParser {

	public String filePath;

	/**
	 * Shared by the constructor and readNextPoint; after construction it is positioned at the
	 * point data.
	 */
	public DataInputStream dis;

	/**
	 * Set only when decompressing; close destroys it.
	 */
	private Process process;
	
	// Block A - Public Header Block ////////////////////
	public short fileSourceID;
	public short globalEncoding;
	public int projectID_GUID_data1;
	public short projectID_GUID_data2;
	public short projectID_GUID_data3;
	public byte[] projectID_GUID_data4;
	public byte versionMajor;
	public byte versionMinor;
	public short fileCreationDayOfYear;
	public short fileCreationYear;
	public int numberOfVariableLengthRecords;
	/**
	 * Byte offset of the first point record; together with headerSize it gives how much lies
	 * between header and points.
	 */
	public int offsetToPointData;
	public byte pointDataFormatID;
	public short headerSize;
	public short pointDataRecordLength;
	public int numberOfPointRecords;
	public int[] numberOfPointsByReturn;
	/**
	 * Scale and offset turn the raw integer coordinates into real values in readNextPoint.
	 */
	public double xScaleFactor;
	public double yScaleFactor;
	public double zScaleFactor;
	public double xOffset;
	public double yOffset;
	public double zOffset;
	/**
	 * Header bounds, stored in the file as max before min; readNextPoint rejects any point outside
	 * them.
	 */
	public double maxX;
	public double minX;
	public double maxY;
	public double minY;
	public double maxZ;
	public double minZ;
	/////////////////////////////////////////////////////
	
	
	// Block C - Point Data Records
	public double currentPointX;
	public double currentPointY;
	public double currentPointZ;
	public short currentPointIntensity;
	public byte currentPointFlags;
	public byte currentPointClassification;
	public byte currentPointScanAngleRank;
	public byte currentPointUserData;
	public short currentPointSourceId;
	public double currentPointGpsTime;
	public int currentPointRGB;
	
	public LAS_FileParser(String filePath, boolean headerOnly) throws Exception {
		this.filePath = filePath;

		InputStream is = null;
		// Decompression is used only when points will be read; any path ending in "laz", in any
		// case, qualifies.
		if (filePath.toUpperCase().endsWith("LAZ") && !headerOnly) {
			is = this.uncompress();
		} else {
			is = new BufferedInputStream(new FileInputStream(filePath));
		}
		
        this.dis = new DataInputStream(is);

		// Block A - Public Header Block ////////////////////
		byte[] magicNum = new byte[4];

		// readFully, as a read from the decompressor's pipe may return fewer bytes than asked for.
		this.dis.readFully(magicNum);
		
		if ( ! ((new String(magicNum)).equals("LASF")) ) {
			// Closing before the throw also ends a decompressor process that was started.
			this.close();
			throw new Exception("File " + filePath + " has invalid magic number '" + new String(magicNum) + "' or file couldn't be opened.");
		}
		

		// From here on, header fields are read strictly in file order, since the stream cannot go
		// back.
		this.fileSourceID = (readLE(this.dis, 2)).readShort();
		this.globalEncoding = (readLE(this.dis, 2)).readShort();
		this.projectID_GUID_data1 = (readLE(this.dis, 4)).readInt();
		this.projectID_GUID_data2 = (readLE(this.dis, 2)).readShort();
		this.projectID_GUID_data3 = (readLE(this.dis, 2)).readShort();
		this.projectID_GUID_data4 = new byte[8];
		this.dis.readFully(this.projectID_GUID_data4);
		this.versionMajor = this.dis.readByte();
		this.versionMinor = this.dis.readByte();


		// Checked before the rest of the header is read, because other versions may lay it out
		// differently.
		if (this.versionMajor != 1 || this.versionMinor != 2) {
			this.close();
			throw new Exception("Expected version 1.2, but got " + this.versionMajor + "." + this.versionMinor);
		}
		
		byte[] systemIdentifier = new byte[32];
		this.dis.readFully(systemIdentifier);

		byte[] generatingSoftware = new byte[32];
		this.dis.readFully(generatingSoftware);

		this.fileCreationDayOfYear = (readLE(this.dis, 2)).readShort();
		this.fileCreationYear = (readLE(this.dis, 2)).readShort();
		this.headerSize = (readLE(this.dis, 2)).readShort();
		this.offsetToPointData = (readLE(this.dis, 4)).readInt();
		this.numberOfVariableLengthRecords = (readLE(this.dis, 4)).readInt();
		this.pointDataFormatID = this.dis.readByte();
		// Format 3 is required only when points will be read; callers that want just the header
		// accept any format.
		if (this.pointDataFormatID != 3 && !headerOnly) {
			this.close();
			throw new Exception("Expected point data format ID 3, but got " + this.pointDataFormatID);
		}
		this.pointDataRecordLength = (readLE(this.dis, 2)).readShort();
		this.numberOfPointRecords = (readLE(this.dis, 4)).readInt();
		// Five counts, one per return number.
		this.numberOfPointsByReturn = new int[5];
		for (int i = 0; i < 5; i++) {
			this.numberOfPointsByReturn[i] = (readLE(this.dis, 4)).readInt();
		}
		this.xScaleFactor = (readLE(this.dis, 8)).readDouble();
		this.yScaleFactor = (readLE(this.dis, 8)).readDouble();
		this.zScaleFactor = (readLE(this.dis, 8)).readDouble();
		this.xOffset = (readLE(this.dis, 8)).readDouble();
		this.yOffset = (readLE(this.dis, 8)).readDouble();
		this.zOffset = (readLE(this.dis, 8)).readDouble();
		this.maxX = (readLE(this.dis, 8)).readDouble();
		this.minX = (readLE(this.dis, 8)).readDouble();
		this.maxY = (readLE(this.dis, 8)).readDouble();
		this.minY = (readLE(this.dis, 8)).readDouble();
		this.maxZ = (readLE(this.dis, 8)).readDouble();
		this.minZ = (readLE(this.dis, 8)).readDouble();
		/////////////////////////////////////////////////////

		// Block B - Variable Length Records ////////////////
		// variable length records are skipped, by reading them, as a pipe cannot seek
		this.dis.readFully(new byte[this.offsetToPointData - this.headerSize]);
		/////////////////////////////////////////////////////

	}
	
	/**
	 * Starts laszip on filePath and returns its decompressed output; the file itself is not opened
	 * here.
	 */
	private InputStream uncompress() throws IOException {
	    // The relative path is resolved against the working directory. Decompressed LAS bytes are
	    // read from the process's standard output; its error output goes to this program's, so
	    // that a full pipe never blocks it.
	    this.process = new ProcessBuilder("lib/laszip", "-i", this.filePath, "-stdout").redirectError(ProcessBuilder.Redirect.INHERIT).start();
	    return new BufferedInputStream(this.process.getInputStream());
	}
	
	// read input stream as little endian
	private static DataInputStream readLE(DataInputStream dis, int size) throws IOException {
		byte[] b = new byte[size];
		for (int nread = 0; nread < size; ) {
			int n = dis.read(b, nread, size - nread);
			if (n < 0) {
				throw new EOFException();
			}
			nread += n;
		}
		for (int i = 0; i < size/2; i++) {
			byte t = b[i];
			b[i] = b[size-1-i];
			b[size-1-i] = t;
		}
		return new DataInputStream(new ByteArrayInputStream(b));
	}
	
	public void close() throws IOException  {
		// The stream is closed before the process is destroyed.
		if(this.dis != null) {
			this.dis.close();
		}
		if (this.process != null) {
			this.process.destroy();
		}
	}
	
	
	/**
	 * Reads 34 bytes, the format 3 layout, without checking pointDataRecordLength. A bounds
	 * failure throws partway through a record and leaves the stream out of step.
	 */
	public void readNextPoint() throws IOException {
		int x, y, z;	

		
		x = (readLE(this.dis, 4)).readInt();
		// E.g. raw x 123456, scale 0.01 and offset 500000 give 501234.56, which must lie within
		// [minX, maxX].
		currentPointX = (x * this.xScaleFactor) + this.xOffset;
		if (currentPointX < this.minX || currentPointX > this.maxX) {
			throw new IOException("Point " + currentPointX + " outside X boundary [" + this.minX + " ... " + this.maxX + "]");
		}

		y = (readLE(this.dis, 4)).readInt();
		currentPointY = (y * this.yScaleFactor) + this.yOffset;
		if (currentPointY < this.minY || currentPointY > this.maxY) {
			throw new IOException("Point " + currentPointY + " outside Y boundary [" + this.minY + " ... " + this.maxY + "]");
		}

		z = (readLE(this.dis, 4)).readInt();
		currentPointZ = (z * this.zScaleFactor) + this.zOffset;
		if (currentPointZ < this.minZ || currentPointZ > this.maxZ) {
			throw new IOException("Point " + currentPointZ + " outside Z boundary [" + this.minZ + " ... " + this.maxZ + "]");
		}

		// The remaining fields are stored as read, with no checks.
		currentPointIntensity = (readLE(this.dis, 2)).readShort();
		
		currentPointFlags = this.dis.readByte();
		
		currentPointClassification = this.dis.readByte();
		
		currentPointScanAngleRank = this.dis.readByte();

		currentPointUserData = this.dis.readByte();
		
		currentPointSourceId = (readLE(this.dis, 2)).readShort();

		currentPointGpsTime = (readLE(this.dis, 8)).readDouble();

		short r = (readLE(this.dis, 2)).readShort();
		short g = (readLE(this.dis, 2)).readShort();
		short b = (readLE(this.dis, 2)).readShort();
		// The channels are 16 bit; each gives its high byte, so 0xFF00, 0x8000, 0x0100 pack to
		// 0xFF8001.
		currentPointRGB = ((r & 0xFF00) << 8) | (g & 0xFF00) | ((b & 0xFF00) >> 8);
		
	}

}
