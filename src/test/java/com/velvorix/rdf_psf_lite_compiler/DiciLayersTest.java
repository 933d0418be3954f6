/*
 * Writes small Discover Cities XML files into a JUnit temp folder and runs them through one of two
 * paths. Some tests point the compiler at the file's folder through DICI_XML_PATHS and check the
 * compiled layers. Others run DICIParserTest.main on the file itself and check the raw DICI and
 * STL_LINKS tables it writes. Every test calls TestDatabase.reset first. HEAD opens each file and
 * writeDiciRoot appends the closing root tag, so the element snippets built by connection, stlLink
 * and STL are concatenated between the two.
 */
package com.velvorix.rdf_psf_lite_compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.velvorix.rdf_psf_lite_compiler.dici.DICIParserTest;

/**
 * The Discover Cities layers, from DICI XML written here and the road fixture's nodes, and the DICI loader's
 * own start.
 */
public class DiciLayersTest {

	/**
	 * A new folder for each test. writeDiciRoot and the pipe test put their file under its dici
	 * subfolder.
	 */
	@TempDir
	Path temp;

	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<discoverCities xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:gml=\"http://www.opengis.net/gml\""
			+ " xmlns:xlink=\"http://www.w3.org/1999/xlink\" xsi:schemaLocation=\"http://dici DiscoverCities_2.4.xsd\">\n";

	/**
	 * One virtualConnection joining two node PVIDs. The ids are strings so that a test can pass a
	 * non-numeric one, such as x1.
	 */
	private static String connection(String from, String to, String type) {
		return " <virtualConnection firstNodePvid=\"" + from + "\" secondNodePvid=\"" + to + "\">"
				+ "<virtualConnectionAttribution connectionType=\"" + type + "\"/></virtualConnection>\n";
	}

	/**
	 * One STLLink whose gml:id is STLLK_ plus the id. posList holds lat lon pairs. STL's
	 * transitStrand refers to the links by these gml:ids.
	 */
	private static String stlLink(int id, String level, boolean tunnel, String posList) {
		return "  <STLLink gml:id=\"STLLK_" + id + "\"><GroundLevel>" + level + "</GroundLevel><Tunnel>" + tunnel + "</Tunnel>\n"
				+ "   <gml:curveProperty><gml:LineString><gml:posList>" + posList + "</gml:posList></gml:LineString></gml:curveProperty></STLLink>\n";
	}

	/** Transit line 100 (U1) runs over the STL links 9001 and 9002. */
	private static final String STL = " <STL>\n" + stlLink(9001, "Above", false, "52.5 13.35 52.51 13.36")
			+ stlLink(9002, "Below", true, "52.51 13.36 52.52 13.38") + " </STL>\n"
			+ " <transitSystem systemId=\"10\"><transitLines>\n"
			+ "  <transitLine lineId=\"100\" featureType=\"9997012\" colourKey=\"FF0000\"><name><Text langCode=\"GER\">U1</Text></name>\n"
			+ "   <transitStrand strandId=\"1\"><STLLinkRef xlink:href=\"#STLLK_9001\"/><STLLinkRef xlink:href=\"#STLLK_9002\"/>"
			+ "</transitStrand></transitLine>\n </transitLines></transitSystem>\n";

	/**
	 * @return the root directory, holding one file of the elements given (gzipped for a name ending in .gz)
	 */
	private String writeDiciRoot(String fileName, String elements) throws Exception {
		// createDirectories does not fail when dici already exists.
		Path file = Files.createDirectories(temp.resolve("dici")).resolve(fileName);
		// The .gz suffix alone decides whether the bytes are gzipped. This lets the same helper
		// feed the compiler both plain and compressed files.
		try (OutputStream out = fileName.endsWith(".gz") ? new GZIPOutputStream(Files.newOutputStream(file)) : Files.newOutputStream(file)) {
			out.write((HEAD + elements + "</discoverCities>\n").getBytes(StandardCharsets.UTF_8));
		}
		// Returns the folder rather than the file. DICI_XML_PATHS takes roots, while the parser
		// tests append /berlin.xml themselves.
		return file.getParent().toString();
	}

	/**
	 * @return LINK_ID|NAME|points of each virtual connection, the two points ("lat lon z") sorted
	 */
	private static List<String> connections() throws Exception {
		// LAT, LON and ZLEVEL are comma-separated lists of equal length, one entry per point of
		// the connection.
		List<String> result = new ArrayList<String>();
		for (String row : TestDatabase.rows("select LINK_ID, NAME, LAT, LON, ZLEVEL from RDFPL_VIRTUAL_CONNECTION_7 order by LINK_ID")) {
			String[] c = row.split("\\|");
			// The TreeSet sorts the rebuilt lat lon z strings. The assertion then holds whichever
			// end the compiler stored first, which matters because the sort can put the to-node
			// row first.
			TreeSet<String> points = new TreeSet<String>();
			for (int i = 0; i < c[2].split(",").length; i++)
				points.add(c[2].split(",")[i] + " " + c[3].split(",")[i] + " " + c[4].split(",")[i]);
			result.add(c[0] + "|" + c[1] + "|" + points);
		}
		return result;
	}

	@Test
	public void virtualConnectionsJoinTheirNodesAndGetConstantRoutingAttributes() throws Exception {
		// The default fixture supplies the road nodes whose PVIDs the connections name. The
		// expected points below are those nodes' coordinates.
		TestDatabase.reset();
		// A gzipped file. On this data PostgreSQL's sort puts the to-node row of connection 3 (nodes 2 -> 5) first.
		String root = writeDiciRoot("berlin.xml.gz", connection("1", "3", "STAIRS") + connection("7", "8", "ELEVATOR") + connection("2", "5", "ESCALATOR")
				+ connection("3", "4", "RAMP"));
		TestDatabase.compile(Map.of("DICI_XML_PATHS", root), "RDFPL_VIRTUAL_CONNECTION_7", "RDFPL_VIRTUAL_CONNECTION_ATTR_7");

		// Coordinates are in units of 1e-5 degrees, so 52.5 is stored as 5250000. The RAMP
		// connection from node 3 to node 4 has z 1 at one end, and the other three connections lie
		// at z 0.
		assertEquals(List.of("1|STAIRS|[5250000 1335000 0, 5251000 1336000 0]", "2|ELEVATOR|[5253000 1336000 0, 5253000 1338000 0]",
				"3|ESCALATOR|[5250000 1342000 0, 5252000 1341000 0]", "4|RAMP|[5251000 1336000 0, 5251000 1337000 1]"), connections());
		// A single distinct row means every connection carries feature type 7, LONG_HAUL N and
		// CARTO_ID -1.
		assertEquals(List.of("7|N|-1"), TestDatabase.rows("select distinct FEATURE_TYPE, LONG_HAUL, CARTO_ID from RDFPL_VIRTUAL_CONNECTION_7"));
		// All four connections fall into one group. Each gets functional class 6, speed category
		// 8, travel direction B, no condition ids and access mask 16.
		assertEquals(List.of("4|7|6|8|B|null|16"), TestDatabase.rows("select count(*), FEATURE_TYPE, FUNCTIONAL_CLASS, SPEED_CATEGORY, TRAVEL_DIRECTION,"
				+ " CONDITION_IDS, ACCESS_MASK from RDFPL_VIRTUAL_CONNECTION_ATTR_7 where TILED_KEY in (select TILED_KEY from RDFPL_VIRTUAL_CONNECTION_7)"
				+ " group by FEATURE_TYPE, FUNCTIONAL_CLASS, SPEED_CATEGORY, TRAVEL_DIRECTION, CONDITION_IDS, ACCESS_MASK"));
	}

	@Test
	public void schematicLinesAreLoadedAfterTheTransitLinesReadTheRdfStlLinks() throws Exception {
		TestDatabase.reset("transit.sql");
		// Both layers are compiled in one run, and the DICI file replaces STL_LINKS between them,
		// as the next comment states.
		TestDatabase.compile(Map.of("DICI_XML_PATHS", writeDiciRoot("berlin.xml", STL)), "RDFPL_TRANSIT_LINES", "RDFPL_STL_LINES");

		// The transit lines ran on the RDF STL_LINKS; the DICI load then replaced that table with its own.
		assertEquals(List.of("9001", "-1"), TestDatabase.rows("select LINK_ID from RDFPL_TRANSIT_LINES order by LINE_ID"));
		// For each link, FILEPATH is the name relative to the root, and ZLEVEL is repeated once
		// per point. The Above link gets 1 and the Below tunnel link gets -1. Both links take the
		// line's feature type, name, id and colour through the strand's STLLinkRefs.
		assertEquals(List.of("9001|9997012|U1|100|FF0000|Above|berlin.xml|5250000,5251000|1335000,1336000|1,1",
				"9002|9997012|U1|100|FF0000|Below|berlin.xml|5251000,5252000|1336000,1338000|-1,-1"),
				TestDatabase.rows("select STL_LINK_ID, FEATURE_TYPE, NAME, LINE_ID, LINE_COLOR, GROUND_LEVEL, FILEPATH, LAT, LON, ZLEVEL"
						+ " from RDFPL_STL_LINES order by STL_LINK_ID"));
	}

	@Test
	public void transitStopsAndAccessPointsArePointsInTheTilesOfTheirPositions() throws Exception {
		TestDatabase.reset();
		String root = writeDiciRoot("berlin.xml",
				" <transitStop stopId=\"501\" stopPoiPvid=\"7001\" stopPoiLatitude=\"52.53125\" stopPoiLongitude=\"13.34375\"><name><Text langCode=\"GER\">Zoo</Text></name></transitStop>\n"
				+ " <transitStop stopId=\"502\" stopPoiPvid=\"7002\" stopPoiLatitude=\"52.65625\" stopPoiLongitude=\"13.40625\"><name><Text langCode=\"GER\">Mitte</Text></name></transitStop>\n"
				+ " <accessPoint accessPointId=\"601\" accessPoiPvid=\"7101\" accessPoiLatitude=\"52.53125\" accessPoiLongitude=\"13.46875\"><name><Text langCode=\"GER\">Nord</Text></name></accessPoint>\n");
		TestDatabase.compile(Map.of("DICI_XML_PATHS", root), "RDFPL_VIRTUAL_CONNECTION_7", "RDFPL_DICI_POINT");

		// Tiles of 0.1 degrees, 3600 a row: 52.53125 13.34375 lies in row 1425, column 1933.
		assertEquals(List.of("5131933|501|Zoo|9999021|berlin.xml|3|7001|5253125|1334375", "5135534|502|Mitte|9999021|berlin.xml|4|7002|5265625|1340625",
				"5131934|601|Nord|9999022|berlin.xml|5|7101|5253125|1346875"), TestDatabase.rows("select cast(TILED_KEY as bigint) >> 24, DICI_ID, NAME,"
				+ " FEATURE_TYPE, FILEPATH, LINE, POI_ID, LAT, LON from RDFPL_DICI_POINT order by DICI_ID"));
	}

	@Test
	public void schematicLineWithoutColourKeyGetsTheDefaultColour() throws Exception {
		TestDatabase.reset();
		// Dropping colourKey from the transit line leaves LINE_COLOR to the compiler, which gives
		// both links 444444.
		TestDatabase.compile(Map.of("DICI_XML_PATHS", writeDiciRoot("berlin.xml", STL.replace(" colourKey=\"FF0000\"", ""))), "RDFPL_STL_LINES");

		assertEquals(List.of("9001|444444", "9002|444444"), TestDatabase.rows("select STL_LINK_ID, LINE_COLOR from RDFPL_STL_LINES order by STL_LINK_ID"));
	}

	@Test
	public void withoutDiciRootOnlyTheEmptyPointLayerIsCreated() throws Exception {
		// The RDF public transport STL_LINKS of the schema is not taken for the DICI one.
		TestDatabase.reset();
		// The properties carry no DICI_XML_PATHS at all.
		TestDatabase.compile(Map.of(), "RDFPL_VIRTUAL_CONNECTION_7", "RDFPL_VIRTUAL_CONNECTION_ATTR_7", "RDFPL_STL_LINES", "RDFPL_DICI_POINT");

		// The point layer still gets its full column set, with lat and lon as text.
		assertEquals(List.of("dici_id|numeric", "name|character varying", "feature_type|numeric", "filepath|character varying",
				"line|numeric", "poi_id|numeric", "lat|text", "lon|text"), TestDatabase.rows("select column_name, data_type"
				+ " from information_schema.columns where table_name = 'rdfpl_dici_point' and column_name <> 'tiled_key' order by ordinal_position"));
		// All three layers are registered in RDFPL_LAYERS as compiled and empty.
		assertEquals(List.of("RDFPL_DICI_POINT|Y|Y", "RDFPL_STL_LINES|Y|Y", "RDFPL_VIRTUAL_CONNECTION_7|Y|Y"), TestDatabase.rows("select TABLE_NAME, COMPILED, EMPTY"
				+ " from RDFPL_LAYERS where TABLE_NAME in ('RDFPL_DICI_POINT', 'RDFPL_STL_LINES', 'RDFPL_VIRTUAL_CONNECTION_7') order by 1"));
		// The virtual connection table itself is not created, even though RDFPL_LAYERS lists it.
		// PostgreSQL reports unquoted names in lower case.
		assertFalse(TestDatabase.rows("select table_name from information_schema.tables").contains("rdfpl_virtual_connection_7"));
	}

	@Test
	public void parserStartLoadsTheFilesAndLogsMalformedElementsHeadless() throws Exception {
		TestDatabase.reset();
		// A node id that is no number, and a position list cut by a bad number: both are logged, and the
		// connection and the link are still written with what was read.
		String root = writeDiciRoot("berlin.xml", connection("1", "3", "STAIRS") + connection("x1", "8", "RAMP") + " <STL>\n"
				+ stlLink(9001, "Above", false, "52.5 13.35 52.51 13.36") + stlLink(9002, "Below", true, "52.51 13.36 52.52 x") + " </STL>\n"
				+ " <transitSystem systemId=\"10\"><transitGuidances><transitGuidance transitGuidanceId=\"31\" accessPointId=\"41\" stopId=\"51\" platformId=\"61\"/>"
				+ "<transitGuidance transitGuidanceId=\"32\" accessPointId=\"42\" stopId=\"52\" platformId=\"62\"/></transitGuidances></transitSystem>\n");
		// The arguments are database URL, user, password and file path. The parser loads the file
		// straight into the DICI_* and STL_LINKS tables.
		DICIParserTest.main(new String[] {TestDatabase.url(), TestDatabase.USER, TestDatabase.PASSWORD, root + "/berlin.xml"});

		assertEquals(List.of("1|1|3|STAIRS|berlin.xml|3", "2|0|8|RAMP|berlin.xml|4"),
				TestDatabase.rows("select VIRT_CONN_ID, FR_NODE_PVID, TO_NODE_PVID, CONNECTION_TYPE, FILEPATH, LINE from DICI_VIRT_CONNS order by 1"));
		// Parsing of 9002's position list stops at x, so only the first pair is kept, written as
		// lon lat.
		assertEquals(List.of("9001|Above|false|LINESTRING ( 13.35 52.5, 13.36 52.51)", "9002|Below|true|LINESTRING ( 13.36 52.51)"),
				TestDatabase.rows("select LINK_ID, GROUND_LEVEL, TUNNEL, WKT from STL_LINKS order by 1"));
		// select * returns the four guidance ids in table column order.
		assertEquals(List.of("31|41|51|61", "32|42|52|62"), TestDatabase.rows("select * from DICI_TRANSIT_GUIDANCE order by 1"));
	}

	@Test
	public void parserStartReadsOnPastStopsWithoutPositionSystemAndCompanyAttributesAndEmptySystemNames() throws Exception {
		TestDatabase.reset();
		// Stop 501 has no readable latitude; system 11 is a 2.3.2 one by its own schemaLocation; company 5 carries
		// an action and holds a system with an action and a name without text.
		String root = writeDiciRoot("berlin.xml",
				" <transitStop stopId=\"501\" stopPoiPvid=\"7001\" stopPoiLatitude=\"52.5x\" stopPoiLongitude=\"13.3\"/>\n"
				+ " <transitStop stopId=\"502\" stopPoiPvid=\"7002\" stopPoiLatitude=\"52.65625\" stopPoiLongitude=\"13.40625\"/>\n"
				+ " <transitSystem systemId=\"11\" xsi:schemaLocation=\"http://dici DiscoverCities_2.3.2.xsd\"><name><Text langCode=\"GER\">VBB</Text></name>"
				+ "<transitLine lineId=\"200\" featureType=\"9997012\"/></transitSystem>\n"
				+ " <transitCompany companyId=\"5\" action=\"ADD\"><name><Text langCode=\"GER\">BVG</Text></name>"
				+ "<transitSystem systemId=\"10\" action=\"ADD\"><name><Text langCode=\"GER\"/></name>"
				+ "<transitLine lineId=\"100\" featureType=\"9997012\"/></transitSystem></transitCompany>\n");
		DICIParserTest.main(new String[] {TestDatabase.url(), TestDatabase.USER, TestDatabase.PASSWORD, root + "/berlin.xml"});

		// Stop 501, whose latitude cannot be read, is not written. 502's LATY is its latitude
		// times 100000.
		assertEquals(List.of("502|5265625"), TestDatabase.rows("select STOP_ID, LATY from DICI_TRANSIT_STOPS"));
		assertEquals(List.of("100|5|10", "200|0|11"), TestDatabase.rows("select LINE_ID, COMPANY_ID, SYSTEM_ID from DICI_TRANSIT_LINES order by 1"));
		// The rows are sorted by system, then SEQ_NUM. System 11 stores its schemaLocation and
		// then its GER name under type [GER]. System 10 stores only its action, because its name
		// has no text.
		assertEquals(List.of("10|action|ADD", "11|schemaLocation|http://dici DiscoverCities_2.3.2.xsd", "11|[GER]|VBB"),
				TestDatabase.rows("select SYSTEM_ID, ATTRIBUTE_TYPE, ATTRIBUTE_VALUE from TRANSIT_SYSTEM_ATTS order by 1, SEQ_NUM"));
		assertEquals(List.of("5|action|ADD", "5|[GER]|BVG"),
				TestDatabase.rows("select COMPANY_ID, ATTRIBUTE_TYPE, ATTRIBUTE_VALUE from TRANSIT_COMPANY_ATTS order by SEQ_NUM"));
	}

	@Test
	public void eachTransitCompanyKeepsItsOwnAttributes() throws Exception {
		TestDatabase.reset();
		// Two companies at the top, each holding a system and line, and two companies in a system before its line.
		String root = writeDiciRoot("berlin.xml",
				" <transitCompany companyId=\"5\"><contacts><phone>111</phone></contacts><transitSystem systemId=\"10\">"
				+ "<transitLine lineId=\"100\" featureType=\"9997012\"/></transitSystem></transitCompany>\n"
				+ " <transitCompany><contacts><phone>222</phone></contacts><transitSystem systemId=\"11\">"
				+ "<transitLine lineId=\"200\" featureType=\"9997012\"/></transitSystem></transitCompany>\n"
				+ " <transitSystem systemId=\"20\"><transitCompanies><transitCompany companyId=\"7\"><contacts><phone>333</phone></contacts></transitCompany>"
				+ "<transitCompany companyId=\"8\"><contacts><phone>444</phone></contacts></transitCompany></transitCompanies>"
				+ "<transitLines><transitLine lineId=\"300\" featureType=\"9997012\"/></transitLines></transitSystem>\n");
		DICIParserTest.main(new String[] {TestDatabase.url(), TestDatabase.USER, TestDatabase.PASSWORD, root + "/berlin.xml"});

		// The company without companyId stores no attributes. Companies 7 and 8 keep their own
		// phones.
		assertEquals(List.of("5|111", "7|333", "8|444"), TestDatabase.rows("select COMPANY_ID, ATTRIBUTE_VALUE from TRANSIT_COMPANY_ATTS order by 1, SEQ_NUM"));
		assertEquals(List.of("100|5|111", "200|0|null", "300|8|444"), TestDatabase.rows("select l.LINE_ID, l.COMPANY_ID, a.ATTRIBUTE_VALUE"
				+ " from DICI_TRANSIT_LINES l left join TRANSIT_LINE_ATTS a on a.LINE_ID = l.LINE_ID order by 1, SEQ_NUM"));
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	public void linkWriterWritesTheLinksQueuedAfterALinkWithoutNumericIdOrCoordinates() throws Exception {
		TestDatabase.reset();
		// A pipe stands for a long file: while the parser waits for the rest, the writer thread takes the first three
		// links; a link without coordinates and one more come at the close.
		Path pipe = Files.createDirectories(temp.resolve("dici")).resolve("berlin.xml");
		// waitFor makes sure the named pipe exists before the feeder and the parser open it.
		new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor();
		Thread feeder = new Thread(() -> {
			try (OutputStream out = Files.newOutputStream(pipe)) {
				// The first chunk holds 9001, a link whose id STLLK_A1 has no number, and 9002. No
				// closing tags are written yet.
				out.write((HEAD + " <STL>\n" + stlLink(9001, "Above", false, "52.5 13.35 52.51 13.36")
						+ stlLink(0, "Below", true, "52.51 13.36 52.52 13.38").replace("STLLK_0", "STLLK_A1")
						+ stlLink(9002, "Below", true, "52.52 13.38 52.53 13.39")).getBytes(StandardCharsets.UTF_8));
				out.flush();
				// The feeder sleeps for 2000 ms with the pipe still open, so the parser has read
				// the first three links before the rest arrives.
				Thread.sleep(2000);
				// The second chunk holds 9004 with an empty posList, then 9003, then the closing
				// tags. The parser sees end of input when the try block closes the pipe.
				out.write((stlLink(9004, "Above", false, "") + stlLink(9003, "Above", false, "52.53 13.39 52.54 13.4") + " </STL>\n</discoverCities>\n")
						.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		feeder.start();
		// main returns only after the pipe is closed. The Timeout runs the test in its own thread
		// and fails it after 60 seconds.
		DICIParserTest.main(new String[] {TestDatabase.url(), TestDatabase.USER, TestDatabase.PASSWORD, pipe.toString()});

		// Only 9001, 9002 and 9003 are written. STLLK_A1 and the coordinate-less 9004 leave no
		// row, and 9003, queued behind them, is still written.
		assertEquals(List.of("STLLK_9001|9001", "STLLK_9002|9002", "STLLK_9003|9003"),
				TestDatabase.rows("select STLLINK_ID, LINK_ID from STL_LINKS order by 1"));
	}
}
