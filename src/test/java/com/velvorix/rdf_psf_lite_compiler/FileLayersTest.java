/*
 * Writes small GeoTIFF, LAS/LAZ, POI XML (plain and gzipped), shapefile (loose and zipped) and OBJ
 * files into a temporary root, points one layer's path property at that root, and compiles that
 * layer through TestDatabase.compile. The rows read back with TestDatabase.rows are then compared
 * as strings with '|' between the columns. The private helpers build the binary formats byte by
 * byte at fixed offsets, so their sizes and field positions must stay in step with the expected
 * rows.
 */
package com.velvorix.rdf_psf_lite_compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvorix.rdf_psf_lite_compiler.lidar_point_cloud.LAS_FileParser;

/**
 * The compilers of side files (GeoTIFF, LAZ, POI XML, shapefiles, OBJ), run through Compiler on files that
 * the tests write into their file roots.
 */
public class FileLayersTest {

	/**
	 * JUnit gives each test its own new directory here, so the files of one test never reach
	 * another test's compile.
	 */
	@TempDir
	Path root;

	@BeforeEach
	public void reset() throws Exception {
		// Called before every test, so each compile starts from the state that TestDatabase.reset
		// sets up rather than from rows an earlier test left behind.
		TestDatabase.reset();
	}

	@Test
	public void dtmPairsElevationAndTextureTileOfOneCorner() throws Exception {
		// e.tif is 4 by 2 pixels and t.tif is 8 by 4; with writeTiff's scale of 1/width and
		// 1/height, both cover the same degree, from longitude 13 to 14 and from latitude 52 to
		// 53.
		writeTiff(root.resolve("elev/e.tif"), BufferedImage.TYPE_BYTE_GRAY, 4, 2, true);
		writeTiff(root.resolve("tex/t.tif"), BufferedImage.TYPE_3BYTE_BGR, 8, 4, true);
		// Skipped: a TIFF without the GeoTIFF tags, and a .tif that no image reader takes.
		writeTiff(root.resolve("plain.tif"), BufferedImage.TYPE_BYTE_GRAY, 2, 2, false);
		Files.writeString(root.resolve("junk.tif"), "no image");
		compile("DTM_PATHS", root.toString(), "RDFPL_DTM");

		// The tie point (13, 53) is the upper-left corner; the extent is always one degree, and the rectangle
		// goes into the one 1-degree tile it covers, not into those beyond its upper and right edge.
		List<String> rows = TestDatabase.rows("select NAME, FEATURE_TYPE, TEX_FILE_PATH, DTM_FILE_PATH, PIXEL_PER_DEGREE_Y,"
				+ " PIXEL_PER_DEGREE_X, FILE_MIN_LAT, FILE_MIN_LON, FILE_MAX_LAT, FILE_MAX_LON, LAT, LON from RDFPL_DTM order by TILED_KEY");
		// There is one row although two geo files are present: e.tif and t.tif share a corner and
		// end up in a single row with the elevation and texture paths side by side.
		assertEquals(1, rows.size());
		// PIXEL_PER_DEGREE_Y 4.0 and X 8.0 are t.tif's 4 rows and 8 columns over one degree, not
		// e.tif's 2 and 4. NAME is the lower-left corner as latitude/longitude, and LAT and LON
		// list the closed rectangle in units of 1e-5 degree, so 52 gives 5200000.
		assertEquals("52.0/13.0|9999300|tex/t.tif|elev/e.tif|4.0|8.0|52.0|13.0|53.0|14.0|"
				+ "5200000,5200000,5300000,5300000,5200000|1300000,1400000,1400000,1300000,1300000", rows.get(0));
	}

	@Test
	public void lidarGivesTheHeaderBoxOfEachLazFile() throws Exception {
		Files.createDirectories(root.resolve("sub"));
		// Both files carry the same header, but the expected rows hold only sub/a.laz, so the file
		// with the .las suffix is not taken.
		Files.write(root.resolve("sub/a.laz"), lasHeader(2, 13.36, 13.37, 52.51, 52.52));
		Files.write(root.resolve("b.las"), lasHeader(2, 13.36, 13.37, 52.51, 52.52));
		compile("LIDAR_PATHS", root.toString(), "RDFPL_LIDAR_POINT_CLOUD");

		// NAME is the path below the root with a leading slash. The header box, with X as
		// longitude 13.36 to 13.37 and Y as latitude 52.51 to 52.52, becomes a closed five-point
		// ring scaled by 100000.
		assertEquals(List.of("-1|-1|9999310|0|/sub/a.laz|5251000,5252000,5252000,5251000,5251000|1336000,1336000,1337000,1337000,1336000"),
				TestDatabase.rows("select CARTO_ID, FACE_ID, FEATURE_TYPE, HEIGHT, NAME, LAT, LON from RDFPL_LIDAR_POINT_CLOUD"));
	}

	@Test
	public void lidarReadsAHeaderThatComesThroughAPipeInParts() throws Exception {
		// As from the decompressor: two bytes first, then the header, then 10 bytes of variable length records.
		byte[] las = Arrays.copyOf(lasHeader(2, 13.36, 13.37, 52.51, 52.52), 237);
		// Pads the 227-byte header with 10 zero bytes and sets the offset to point data (byte 96)
		// to 237, so the reader must skip those 10 bytes; the header size at byte 94 stays 227.
		ByteBuffer.wrap(las).order(ByteOrder.LITTLE_ENDIAN).putInt(96, 237);
		Path pipe = root.resolve("a.laz");
		// Creates a named pipe with the POSIX mkfifo tool and waits for it to exist, so the writer
		// thread opens the FIFO instead of creating a regular file at that path.
		new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor();
		Thread writer = new Thread(() -> {
			try (OutputStream out = Files.newOutputStream(pipe)) {
				// Three writes cover bytes 0 to 1, then 2 to 226, then 227 to 236, with a 300 ms
				// pause before each of the later two, so the reader sees the header arrive in
				// short reads.
				for (int[] part : new int[][] {{0, 2}, {2, 227}, {227, 237}}) {
					Thread.sleep(part[0] == 0 ? 0 : 300);
					out.write(las, part[0], part[1] - part[0]);
				}
			} catch (Exception e) {
				// the reader gave up
			}
		});
		// Opening a FIFO for writing blocks until a reader opens it; as a daemon, the thread
		// cannot keep the JVM alive if the compile never opens the pipe.
		writer.setDaemon(true);
		writer.start();
		compile("LIDAR_PATHS", root.toString(), "RDFPL_LIDAR_POINT_CLOUD");

		assertEquals(List.of("/a.laz|5251000,5252000,5252000,5251000,5251000|1336000,1336000,1337000,1337000,1336000"),
				TestDatabase.rows("select NAME, LAT, LON from RDFPL_LIDAR_POINT_CLOUD"));
	}

	@Test
	public void lasPointsPackTheHighByteOfEachColourChannel() throws Exception {
		// One format 3 point at the offsets (scale 0), with the 16-bit channels 0xFF00, 0x8000 and 0x0100.
		ByteBuffer b = ByteBuffer.allocate(227 + 34).order(ByteOrder.LITTLE_ENDIAN).put(lasHeader(2, 13.36, 13.37, 52.51, 52.52));
		// Bytes 155 and 163 are the header's X and Y offsets; with the scale factors left at zero,
		// the point's X and Y equal those offsets. The point record starts at byte 227, and bytes
		// 255, 257 and 259 are its red, green and blue words at record bytes 28 to 33.
		b.putDouble(155, 13.365).putDouble(163, 52.515).putShort(255, (short) 0xFF00).putShort(257, (short) 0x8000).putShort(259, (short) 0x0100);
		LAS_FileParser p = new LAS_FileParser(Files.write(root.resolve("a.las"), b.array()).toString(), false);
		p.readNextPoint();
		p.close();
		// The high bytes 0xFF, 0x80 and 0x01 of red, green and blue, packed in that order, give
		// 0xFF8001.
		assertEquals(0xFF8001, p.currentPointRGB);
	}

	@Test
	public void poiXmlGivesPoisWithFileOffsetAndImportsTheFiles() throws Exception {
		// Two POIs in one plain file: the first has an escaped ampersand and line breaks, the
		// second has no name.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<POIList>\n <POI>\n  <POI_Entity_ID>123</POI_Entity_ID>\n"
				+ "  <POI_Name>Bar &amp; Grill</POI_Name><Latitude>52.51</Latitude><Longitude>13.36</Longitude>\n"
				+ "  <Category_ID Type=\"NT\">5800</Category_ID>\n </POI>\n <POI><POI_Entity_ID>124</POI_Entity_ID><Latitude>52.5</Latitude>"
				+ "<Longitude>13.4</Longitude><Category_ID Type=\"NT\">4581</Category_ID></POI>\n</POIList>\n";
		Files.writeString(root.resolve("pois.xml"), xml);
		// The category in the file name wins over the one in the file.
		String gz = "<POIList><POI><POI_Entity_ID>A7</POI_Entity_ID><Latitude>52.52</Latitude><Longitude>13.38</Longitude>"
				+ "<Category_ID Type=\"NT\">5800</Category_ID></POI></POIList>";
		Files.createDirectories(root.resolve("sub"));
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(root.resolve("sub/poi_4013_x.xml.gz")))) {
			out.write(gz.getBytes(StandardCharsets.UTF_8));
		}
		Files.writeString(root.resolve("ReleaseInformation.xml"), "<ReleaseInformation><Version>1</Version></ReleaseInformation>");
		compile("POI_XML_PATHS", root.toString(), "RDFPL_POI_XML");

		// POI_ID -7 is the row of entity A7 and sorts first. Its FILEPOS 9 is the offset of <POI>
		// after the nine characters of <POIList> in the unzipped text. The plain file's FILEPOS
		// values are the offsets of each <POI> start tag in the same ASCII string that the file
		// holds.
		assertEquals(List.of("-7||4013|/sub/poi_4013_x.xml.gz|9|5252000|1338000", "123|Bar & Grill|5800|/pois.xml|" + xml.indexOf("<POI>") + "|5251000|1336000",
				"124||4581|/pois.xml|" + xml.lastIndexOf("<POI>") + "|5250000|1340000"),
				TestDatabase.rows("select POI_ID, NAME, FEATURE_TYPE, FILEPATH, FILEPOS, LAT, LON from RDFPL_POI_XML order by POI_ID"));
		// compileFinish imports the files but ReleaseInformation.xml into tables named after the layer.
		assertEquals(List.of("pois.xml|123|Bar & Grill|5800", "pois.xml|124|null|4581", "sub/poi_4013_x.xml.gz|A7|null|5800"), TestDatabase.rows(
				"select FILEPATH, POI_ENTITY_ID, POI_NAME, CATEGORY_ID from RDFPL_POI_XML_POI order by REC_ID"));
		// Only the tables for the POI and POIList elements appear under the layer prefix, and
		// information_schema lists them in lower case.
		assertEquals(List.of("rdfpl_poi_xml_poi", "rdfpl_poi_xml_poilist"), TestDatabase.rows(
				"select table_name from information_schema.tables where table_name like 'rdfpl_poi_xml_%' order by 1"));
	}

	@Test
	public void poiXmlTakesTheFirstOfRepeatedCategoriesAndClosesEveryFile() throws Exception {
		// Both files hold the same POI, with category 7011 before 5800.
		for (String f : new String[] {"a.xml", "b.xml"})
			Files.writeString(root.resolve(f), "<L><POI><POI_Entity_ID>1</POI_Entity_ID><Latitude>52.51</Latitude><Longitude>13.36</Longitude>"
					+ "<Category_ID Type=\"NT\">7011</Category_ID><Category_ID Type=\"NT\">5800</Category_ID></POI></L>");
		compile("POI_XML_PATHS", root.toString(), "RDFPL_POI_XML");
		// 7011 for each file shows that the first Category_ID is taken. The check below walks
		// /proc/self/fd, so it needs Linux, and compares each canonical target with the root's
		// real path so that a symlinked temporary directory still matches.
		assertEquals(List.of("7011|/a.xml", "7011|/b.xml"), TestDatabase.rows("select FEATURE_TYPE, FILEPATH from RDFPL_POI_XML order by FILEPATH"));
		// No descriptor of this process is left open on the files.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().startsWith(root.toRealPath().toString()), fd.getCanonicalPath());
	}

	@Test
	public void elevationContoursFromLooseAndZippedShapefiles() throws Exception {
		// A loose set with upper-case names and a code page, found last, and a zip whose .shp is its last
		// entry. The second line lies outside the map.
		byte[][] lines = shapefile(3, new double[][] {{13.3125, 52.515625, 13.375, 52.515625}, {10, 50, 10.5, 50}},
				new String[][] {{"DEU", "100", "Grat-Höhe"}, {"DEU", "100", "B9"}});
		Files.createDirectories(root.resolve("lines"));
		Files.write(root.resolve("lines/HILLS.SHP"), lines[0]);
		Files.write(root.resolve("lines/HILLS.SHX"), lines[1]);
		Files.write(root.resolve("lines/HILLS.DBF"), lines[2]);
		Files.writeString(root.resolve("lines/HILLS.CPG"), "1252");
		// A closed ring of four points, starting and ending at (13.375, 52.515625), for a type 5
		// polygon record.
		byte[][] area = shapefile(5, new double[][] {{13.375, 52.515625, 13.390625, 52.515625, 13.390625, 52.5234375, 13.375, 52.515625}},
				new String[][] {{"DEU", "200", "B2"}});
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(root.resolve("areas.zip")))) {
			for (int i : new int[] {2, 1, 0}) {
				zip.putNextEntry(new ZipEntry("b." + new String[] {"shp", "shx", "dbf"}[i]));
				zip.write(area[i]);
			}
		}
		compile("ELEVATION_CONTOUR_PATHS", root.toString(), "RDFPL_ELEVATION_CONTOURS");

		// Feature types 880100 and 880200 go with LEVEL_M 100 and 200. Coordinates are scaled by
		// 100000 with the fraction dropped, so 52.515625 gives 5251562 and 52.5234375 gives
		// 5252343. There is no row for the line at longitude 10, and "Grat-Höhe" comes back intact
		// from the windows-1252 DBF.
		assertEquals(List.of("880100|DEU|100|Grat-Höhe|5251562,5251562|1331250,1337500",
				"880200|DEU|200|B2|5251562,5251562,5252343,5251562|1337500,1339062,1339062,1337500"),
				TestDatabase.rows("select FEATURE_TYPE, ISO_CODE, LEVEL_M, BLOCK_XY, LAT, LON from RDFPL_ELEVATION_CONTOURS order by FEATURE_TYPE"));
	}

	@Test
	public void elevationContoursFromAZipWithUpperCaseNames() throws Exception {
		byte[][] set = shapefile(3, new double[][] {{13.3125, 52.515625, 13.375, 52.515625}}, new String[][] {{"DEU", "300", "Grat-Höhe"}});
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(root.resolve("HILLS.ZIP")))) {
			for (int i = 0; i < 4; i++) {
				zip.putNextEntry(new ZipEntry("HILLS." + new String[] {"SHP", "SHX", "DBF", "CPG"}[i]));
				// The zip also holds HILLS.CPG with 1252 inside, upper-cased like the other
				// entries.
				zip.write(i < 3 ? set[i] : "1252".getBytes(StandardCharsets.US_ASCII));
			}
		}
		compile("ELEVATION_CONTOUR_PATHS", root.toString(), "RDFPL_ELEVATION_CONTOURS");

		// Level 300 gives 880300, read from the zipped set with upper-case entry names.
		assertEquals(List.of("880300|DEU|300|Grat-Höhe|5251562,5251562|1331250,1337500"),
				TestDatabase.rows("select FEATURE_TYPE, ISO_CODE, LEVEL_M, BLOCK_XY, LAT, LON from RDFPL_ELEVATION_CONTOURS"));
	}

	@Test
	public void motorwayJunctionObjectsGiveTheVertexBoxOfEachObjFile() throws Exception {
		Files.createDirectories(root.resolve("obj"));
		// The box comes from the two v lines alone, longitude 13.36 to 13.37 and latitude 52.51 to
		// 52.515; the vt and f lines leave it unchanged.
		Files.writeString(root.resolve("obj/a.obj"), "# junction\nv 13.36 52.51 40.5\nvt 0.5 0.5\nv 13.37 52.515 41\nf 1 2 1\n");
		// Skipped: vertices that are no WGS84 degrees, and files of other kinds.
		Files.writeString(root.resolve("utm.obj"), "v 391000 5820000 40\n");
		Files.writeString(root.resolve("a.mtl"), "v 13.0 52.0 0\n");
		compile("MOTORWAY_JUNCTION_OBJECT_PATHS", root.toString(), "RDFPL_MOTORWAY_JUNCTION_OBJECTS");

		// NAME here has no leading slash, unlike the lidar rows.
		assertEquals(List.of("-1|-1|9999320|0|obj/a.obj|5251000,5251500,5251500,5251000,5251000|1336000,1336000,1337000,1337000,1336000"),
				TestDatabase.rows("select CARTO_ID, FACE_ID, FEATURE_TYPE, HEIGHT, NAME, LAT, LON from RDFPL_MOTORWAY_JUNCTION_OBJECTS"));
	}

	@Test
	public void badSideFilesEndTheRunAsTheCodeSays() throws Exception {
		// Two roots joined by ';' are refused for the DTM layer.
		Exception e = assertThrows(Exception.class, () -> compile(
				"DTM_PATHS", root + ";" + root.resolve("x"), "RDFPL_DTM"));
		assertEquals("Only one DTM file root directory can be specified", e.getMessage());

		Path laz = Files.createDirectories(root.resolve("laz"));
		// Minor version 4 makes this a 1.4 header, which the LAZ reading refuses.
		Files.write(laz.resolve("a.laz"), lasHeader(4, 13.36, 13.37, 52.51, 52.52));
		e = assertThrows(Exception.class, () -> compile("LIDAR_PATHS", laz.toString(), "RDFPL_LIDAR_POINT_CLOUD"));
		assertEquals("Expected version 1.2, but got 1.4", e.getMessage());

		Path shp = Files.createDirectories(root.resolve("shp"));
		// A 100-byte file of 'x' has no shapefile header.
		Files.writeString(shp.resolve("a.shp"), "x".repeat(100));
		e = assertThrows(IOException.class, () -> compile("ELEVATION_CONTOUR_PATHS", shp.toString(), "RDFPL_ELEVATION_CONTOURS"));
		assertTrue(e.getMessage().startsWith("not an ESRI shapefile"), e.getMessage());

		// Categories without a feature type are listed, each once, after all files are read.
		Path xml = Files.createDirectories(root.resolve("xml"));
		Files.writeString(xml.resolve("p.xml"), "<L><POI><Latitude>52.5</Latitude><Longitude>13.4</Longitude><Category_ID Type=\"NT\">9999</Category_ID></POI>"
				+ "<POI><Category_ID Type=\"NT\">9999</Category_ID></POI><POI><Category_ID Type=\"NAICS\">722511</Category_ID></POI></L>");
		e = assertThrows(Exception.class, () -> compile("POI_XML_PATHS", xml.toString(), "RDFPL_POI_XML"));
		// Category 9999 appears twice but is named once, and the NAICS category 722511 is named as
		// -722511; the regex accepts the two in either order.
		assertTrue(e.getMessage().matches("POI categories not defined in DefaultFeatureTypes.xml: (9999, -722511|-722511, 9999)"), e.getMessage());
	}

	/**
	 * Compiles the layer from files under that file root (a HashMap: TestDatabase.compile asks for the road
	 * compiler's null property name, which Map.of refuses).
	 */
	private static void compile(String rootProperty, String root, String table) throws Exception {
		TestDatabase.compile(new java.util.HashMap<String, String>(java.util.Map.of(rootProperty, root)), table);
	}

	/**
	 * Writes a TIFF of that image type and size, with the GeoTIFF tags of a tile whose upper-left corner is
	 * at longitude 13, latitude 53 if geo.
	 */
	private static void writeTiff(Path file, int imageType, int width, int height, boolean geo) throws Exception {
		Files.createDirectories(file.getParent());
		// A blank image: only its type and size matter to the tests.
		BufferedImage image = new BufferedImage(width, height, imageType);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		// Starts from the writer's default metadata for this image type, so the baseline TIFF
		// fields stay and the GeoTIFF fields are added on top.
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(
				ImageTypeSpecifier.createFromRenderedImage(image), writer.getDefaultWriteParam()));
		if (geo) {
			GeoTIFFTagSet tags = GeoTIFFTagSet.getInstance();
			// ModelPixelScale of 1/width by 1/height degree per pixel makes the image span exactly
			// one degree each way; 8 pixels wide gives 0.125 degree per pixel.
			dir.addTIFFField(new TIFFField(tags.getTag(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE), TIFFTag.TIFF_DOUBLE, 3,
					new double[] {1.0 / width, 1.0 / height, 0}));
			// ModelTiepoint maps raster point (0, 0, 0) to model point (13, 53, 0), the upper-left
			// corner.
			dir.addTIFFField(new TIFFField(tags.getTag(GeoTIFFTagSet.TAG_MODEL_TIE_POINT), TIFFTag.TIFF_DOUBLE, 6,
					new double[] {0, 0, 0, 13, 53, 0}));
		}
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
			writer.setOutput(out);
			// getAsMetadata turns the directory back into image metadata, so the added fields are
			// written with the image.
			writer.write(new IIOImage(image, null, dir.getAsMetadata()));
		}
	}

	/**
	 * @return a LAS 1.{minor} public header of 227 bytes without points, with that bounding box in degrees
	 */
	private static byte[] lasHeader(int minor, double minX, double maxX, double minY, double maxY) {
		// All fields not set below stay zero, including the point counts and scale factors.
		ByteBuffer b = ByteBuffer.allocate(227).order(ByteOrder.LITTLE_ENDIAN);
		// The signature LASF, then version major 1 and the given minor at bytes 24 and 25.
		b.put("LASF".getBytes(StandardCharsets.US_ASCII)).put(24, (byte) 1).put(25, (byte) minor);
		// Header size 227 at byte 94, offset to point data 227 at byte 96, point data format 3 at
		// byte 104 and point record length 34 at byte 105.
		b.putShort(94, (short) 227).putInt(96, 227).put(104, (byte) 3).putShort(105, (short) 34);
		// The box is stored as max X, min X, max Y, min Y, with longitude as X and latitude as Y.
		b.putDouble(179, maxX).putDouble(187, minX).putDouble(195, maxY).putDouble(203, minY);
		return b.array();
	}

	/**
	 * @param type shape type of all records: 3 polyline, 5 polygon
	 * @param records each record's one part as lon, lat, lon, lat, ...
	 * @param rows each record's DBF row, in code page 1252: iso_code C(3), level_m N(6), block_XY C(15)
	 * @return the .shp, .shx and .dbf files
	 */
	private static byte[][] shapefile(int type, double[][] records, String[][] rows) {
		// Total .shp size: a 100-byte header plus, for each record, 8 bytes of record header, 48
		// bytes of content before its points (type, 32-byte box, part and point counts, one part
		// index) and 8 bytes per coordinate.
		int length = 100;
		for (double[] r : records)
			length += 8 + 48 + 8 * r.length;
		// shapeHeader leaves its buffer little-endian, but the .shx index entries are big-endian,
		// so the order is switched back.
		ByteBuffer shp = shapeHeader(length, type), shx = shapeHeader(100 + 8 * records.length, type).order(ByteOrder.BIG_ENDIAN);
		for (int i = 0; i < records.length; i++) {
			int content = 48 + 8 * records[i].length;
			// Offsets and lengths count 16-bit words, so the first record at byte 100 is written
			// as offset 50.
			shx.putInt(shp.position() / 2).putInt(content / 2);
			// The record number (counted from 1) and the content length are big-endian; the
			// content after them is little-endian.
			shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(content / 2).order(ByteOrder.LITTLE_ENDIAN);
			// Skips the 32-byte bounding box, which stays zero.
			shp.putInt(type).position(shp.position() + 32);
			// One part starting at point 0, holding length/2 points.
			shp.putInt(1).putInt(records[i].length / 2).putInt(0);
			for (double d : records[i])
				shp.putDouble(d);
		}
		String[] names = {"ISO_CODE", "LEVEL_M", "BLOCK_XY"};
		String[] formats = {"%-3s", "%6s", "%-15s"};
		int[] lengths = {3, 6, 15};
		// A 32-byte header, three 32-byte field descriptors, the 0x0D terminator, 25 bytes per row
		// and the 0x1A end byte. Rows must fit the field widths, because String.format pads values
		// but never cuts them.
		ByteBuffer dbf = ByteBuffer.allocate(32 + 96 + 1 + 25 * rows.length + 1).order(ByteOrder.LITTLE_ENDIAN);
		// Version 3, the record count, header length 129 (32 + 96 + 1) and record length 25 (one
		// deletion flag plus 3 + 6 + 15).
		dbf.put(0, (byte) 3).putInt(4, rows.length).putShort(8, (short) 129).putShort(10, (short) 25).position(32);
		for (int f = 0; f < 3; f++) {
			dbf.put(32 + 32 * f, names[f].getBytes(StandardCharsets.US_ASCII));
			// The type goes at byte 11 of each descriptor (N for LEVEL_M, C for the others) and
			// the length at byte 16.
			dbf.put(32 + 32 * f + 11, (byte) (f == 1 ? 'N' : 'C')).put(32 + 32 * f + 16, (byte) lengths[f]);
		}
		dbf.position(128).put((byte) 0x0D);
		for (String[] row : rows) {
			// A space marks the row as not deleted.
			dbf.put((byte) ' ');
			for (int f = 0; f < 3; f++)
				dbf.put(String.format(formats[f], row[f]).getBytes(java.nio.charset.Charset.forName("windows-1252")));
		}
		dbf.put((byte) 0x1A);
		return new byte[][] {shp.array(), shx.array(), dbf.array()};
	}

	private static ByteBuffer shapeHeader(int length, int type) {
		// The file code 9994 and the file length in 16-bit words are written big-endian, the order
		// a new ByteBuffer starts in.
		ByteBuffer b = ByteBuffer.allocate(length).putInt(0, 9994).putInt(24, length / 2);
		// The version 1000 and the shape type are little-endian; position 100 puts the first
		// record right after the header.
		return b.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, type).position(100);
	}
}
