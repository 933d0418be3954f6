/*
 * Writes side files into a JUnit temp folder, points a compiler at them through the
 * LINK_SPLINE_PATHS, TRAFFIC_PATTERN_PATHS or TOLLCOST_XML_PATHS property, and checks the
 * resulting layers and helper tables. The files are CSV or XML, some placed inside zips or gzip.
 * They are searched for in nested folders, folders split across a root and zip entries under one
 * top folder. Compiling the FC1 table name also fills the FC2 to FC5 tables that the tests read.
 * The last test checks the exception messages that stop a compile.
 */
package com.velvorix.rdf_psf_lite_compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The attribute compilers that read side files under their file root: link splines, traffic patterns
 * and toll costs, on the road fixture (links 1001..1005 in FC 1, 2, 3, 5, 4) and file_attributes.sql.
 */
public class FileAttributeLayersTest {

	@TempDir
	Path temp;

	/**
	 * Only link 1001 has records. Two rows lack HEIGHT, and sequence number 7 leaves a gap after
	 * 3.
	 */
	private static final String SPLINES = "LINK_PVID,CONTROL_POINT_SEQ_NR,LATITUDE,LONGITUDE,HEIGHT\n"
			+ "1001,0,52.5,13.375,34.5\n1001,1,52.5,13.5\n1001,2,52.75,13.5,0.25\n1001,3,52.75,13.625\n1001,7,52.0,13.0\n";

	/** Pattern 1 runs at 50 km/h all day, pattern 2 at 30 km/h. */
	private static final String DICTIONARY = "PATTERN_ID,H00_00,...\n1" + ",50".repeat(96) + "\n2" + ",30".repeat(96) + "\n";

	/** Day columns in file order: Sunday first. Link 9999 is not in RDF_LINK. */
	private static final String REF_FC1 = "LINK_PVID,TRAVEL_DIRECTION,U,M,T,W,R,F,S\n"
			+ "1001,F,1,2,2,2,2,2,1\n1001,T,1,1,1,1,1,1,1\n1002,F,2,2,2,2,2,2,2\n9999,F,1,1,1,1,1,1,1\n";
	/**
	 * Link 1004 toward the reference node only, with pattern 2 on Sunday and Saturday.
	 */
	private static final String REF_FC5 = "LINK_PVID,TRAVEL_DIRECTION,U,M,T,W,R,F,S\n1004,T,2,1,1,1,1,1,2\n";

	/**
	 * Creates parent folders first, so nested paths such as split/a need no preparation.
	 */
	private Path write(String relative, String content) throws IOException {
		Path p = temp.resolve(relative);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, content, StandardCharsets.ISO_8859_1);
	}

	/** Writes a zip whose entries (name, content pairs) sit under one top directory, as delivered. */
	private void zip(String relative, String... entries) throws IOException {
		Path p = temp.resolve(relative);
		Files.createDirectories(p.getParent());
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(p))) {
			// The explicit directory entry, then each file beneath it.
			z.putNextEntry(new ZipEntry("data/"));
			// entries are read in name and content pairs, so the count must be even.
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry("data/" + entries[i]));
				z.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
			}
		}
	}

	private String root(String relative) {
		return temp.resolve(relative).toString();
	}

	@Test
	public void linkSplinesGiveOneRowPerRoadGeometryRow() throws Exception {
		TestDatabase.reset();
		write("adas/ADAS_SPLINE_DEU.txt", SPLINES);
		TestDatabase.compile(Map.of("LINK_SPLINE_PATHS", root("adas")), "RDFPL_LINK_SPLINES_FC1");

		// Offsets from the first record (1e-7 degrees, X = longitude); sequence number 7 is dropped but
		// counts towards the 5 / 4 = 1 curve. Link 1001 lies in two tiles: one row per tiled key.
		String link1001 = "1001|133750000|525000000|345000000|1|0|0|1250000|0|1250000|2500000|2500000|2500000";
		// In the expected row, MIN_HPX 133750000 is 13.375 * 1e7 and MIN_HPZ 345000000 is 34.5 *
		// 1e7. CP1_X 1250000 is (13.5 - 13.375) * 1e7, and CP2_Y 2500000 is (52.75 - 52.5) * 1e7.
		String columns = "select LINK_ID, MIN_HPX, MIN_HPY, MIN_HPZ, NUM_CURVES, CP0_X, CP0_Y, CP1_X, CP1_Y, CP2_X, CP2_Y, CP3_X, CP3_Y from ";
		assertEquals(List.of(link1001, link1001), TestDatabase.rows(columns + "RDFPL_LINK_SPLINES_FC1 order by TILED_KEY"));
		// A link without spline records still gets a row.
		assertEquals(List.of("1002|2147483647|2147483647|2147483647|0||||||||"), TestDatabase.rows(columns + "RDFPL_LINK_SPLINES_FC2"));
		// The FC5 table is listed as compiled and not empty, although link 1004 has no spline
		// records.
		assertEquals(List.of("RDFPL_LINK_SPLINES_FC5|Y|N"), TestDatabase.rows("select TABLE_NAME, COMPILED, EMPTY from RDFPL_LAYERS where TABLE_NAME = 'RDFPL_LINK_SPLINES_FC5'"));
	}

	@Test
	public void linkSplinesBehindAFolderWithoutThemKeepSevenDecimalsAndTallHeights() throws Exception {
		TestDatabase.reset();
		// The file goes into the folder listed second, so the search passes the empty one first.
		Files.createDirectories(temp.resolve("tree/a"));
		Files.createDirectories(temp.resolve("tree/b"));
		write("tree/" + temp.resolve("tree").toFile().listFiles()[1].getName() + "/ADAS_SPLINE_DEU.txt",
				"LINK_PVID,CONTROL_POINT_SEQ_NR,LATITUDE,LONGITUDE,HEIGHT\n1001,0,52.5000017,13.3750029,250.5\n1001,1,52.5012345,13.3987654\n");
		TestDatabase.compile(Map.of("LINK_SPLINE_PATHS", root("tree")), "RDFPL_LINK_SPLINES_FC1");

		// MIN_HPZ 2505000000 is 250.5 * 1e7, which exceeds 2147483647. CP1_X 237625 is (13.3987654
		// - 13.3750029) * 1e7, and CP1_Y 12328 is (52.5012345 - 52.5000017) * 1e7. Both keep all
		// seven decimals.
		String link1001 = "1001|133750029|525000017|2505000000|237625|12328";
		assertEquals(List.of(link1001, link1001), TestDatabase.rows("select LINK_ID, MIN_HPX, MIN_HPY, MIN_HPZ, CP1_X, CP1_Y from RDFPL_LINK_SPLINES_FC1 order by TILED_KEY"));
	}

	@Test
	public void trafficPatternsJoinBothDirectionsToEveryNavLinkWithGeometry() throws Exception {
		TestDatabase.reset();
		write("ntp/NTP_SPD_15MIN_KPH_DEU.csv", DICTIONARY);
		write("ntp/NTP_REF_FC1_DEU.csv", REF_FC1);
		write("ntp/NTP_REF_FC5_DEU.csv", REF_FC5);
		// Naming only the FC1 table is enough; the FC2 to FC5 tables checked below are filled by
		// the same run.
		TestDatabase.compile(Map.of("TRAFFIC_PATTERN_PATHS", root("ntp")), "RDFPL_TRAFF_PATT_FC1");

		String columns = "select LINK_ID, FUNCTIONAL_CLASS, AVG_SPEED, TRAVEL_DIRECTION, F_INFO_AVAILABLE, F_MONDAY, F_SUNDAY, "
				+ "T_INFO_AVAILABLE, T_MONDAY, T_SUNDAY from ";
		// Speed category 2 gives 115 km/h; the file's Sunday-first days land in their named columns.
		assertEquals(List.of("1001|1|115|B|Y|2|1|Y|1|1", "1001|1|115|B|Y|2|1|Y|1|1"),
				TestDatabase.rows(columns + "RDFPL_TRAFF_PATT_FC1 order by TILED_KEY"));
		// 1002 has only an F row, so the T columns are N and null.
		assertEquals(List.of("1002|2|60|F|Y|2|2|N|null|null"), TestDatabase.rows(columns + "RDFPL_TRAFF_PATT_FC2"));
		// 1003 and 1005 have no reference rows and still get a row marked N in both directions.
		assertEquals(List.of("1003|3|40|B|N|null|null|N|null|null"), TestDatabase.rows(columns + "RDFPL_TRAFF_PATT_FC3"));
		assertEquals(List.of("1005|4|40|T|N|null|null|N|null|null"), TestDatabase.rows(columns + "RDFPL_TRAFF_PATT_FC4"));
		// 1004's T row reads 2,1,...,2 with Sunday first. T_MONDAY is therefore 1 and T_SUNDAY is
		// 2.
		assertEquals(List.of("1004|5|8|B|N|null|null|Y|1|2"), TestDatabase.rows(columns + "RDFPL_TRAFF_PATT_FC5"));
		// The 96 values fill H00_00 through H23_45, though the file's header names only the first
		// column.
		assertEquals(List.of("1|50|50", "2|30|30"), TestDatabase.rows("select PATTERN_ID, H00_00, H23_45 from NTP_SPD_15MIN_KPH order by PATTERN_ID"));
	}

	@Test
	public void tollCostXmlFillsDataAndConditionTables() throws Exception {
		TestDatabase.reset("file_attributes.sql");
		// A Bayern toll with an exit pay point that also names an entry id, and two costs. The
		// first cost has two payment methods and a vehicle id; the second has two passes.
		write("toll/DEU_TollCost.xml", "<Toll_Cost_Data Creation_Date=\"2024-01-31\"><Sub_Region Name=\"Bayern\">"
				+ "<Vehicle_Category Vehicle_ID=\"2\" Category=\"Car\" Min_Nr_Of_Axles_Veh=\"2\" Hybrid=\"true\"/>"
				+ "<Toll><PayPoint PayPoint_Type=\"Exit\" Map_ID=\"501\" Map_ID_Entry=\"502\"/>"
				+ "<TollCost Cost=\"350\" Accuracy=\"2\" Currency_Type=\"EUR\"><Method_Of_Payment>Transponder</Method_Of_Payment>"
				+ "<Method_Of_Payment>Cash</Method_Of_Payment><Vehicle_ID>2</Vehicle_ID></TollCost>"
				+ "<TollCost Cost=\"300\" Accuracy=\"2\" Currency_Type=\"EUR\"><Pass Nr_of_Days=\"7\">7</Pass><Pass Senior_Pass=\"true\">true</Pass></TollCost>"
				+ "</Toll></Sub_Region></Toll_Cost_Data>");
		// An entry pay point of its own toll, without costs, in a gzipped file one directory down.
		Files.createDirectories(temp.resolve("toll/AUT"));
		// A gzipped file in a subfolder, with one entry pay point and no TollCost.
		try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(temp.resolve("toll/AUT/AUT_TollCost.xml.gz")))) {
			gz.write(("<Toll_Cost_Data><Sub_Region Name=\"Tirol\"><Toll><PayPoint PayPoint_Type=\"Entry\" Map_ID=\"503\"/></Toll>"
					+ "</Sub_Region></Toll_Cost_Data>").getBytes(StandardCharsets.UTF_8));
		}
		TestDatabase.compile(Map.of("TOLLCOST_XML_PATHS", root("toll")), "RDFPL_TOLLCOSTXML_FC1");

		// Hybrid true is stored as 1, and the absent Commercial flag as 0.
		assertEquals(List.of("2|Car|2|1|0"),
				TestDatabase.rows("select VEHICLE_ID, CATEGORY, MIN_NR_OF_AXLES_VEHICLE, HYBRID, COMMERCIAL from rdfpl_temp_tollcostvehicle"));
		// COSTS joins the two TollCosts with a semicolon. Payment methods appear as
		// Cash-Transponder, the reverse of file order, and passes as name=value pairs joined by a
		// dash. Tirol has no costs and no entry id, so it gets null and 0.
		assertEquals(List.of("Bayern|501|502|Exit|0|EUR/350/2/false/false/false/false/Cash-Transponder/2/;EUR/300/2/false/false/false/false///nrOfDays=7-seniorPass=true",
				"Tirol|503|0|Entry|0|null"),
				TestDatabase.rows("select SUB_REGION_NAME, MAP_ID, MAP_ID_ENTRY, PAYPOINT_TYPE, KILOMETRES, COSTS from rdfpl_tollcostxml_data order by MAP_ID"));
		// Only Bayern appears, once for each id type.
		assertEquals(List.of("Bayern|MAP_ID|11|1", "Bayern|MAP_ID_ENTRY|11|1"),
				TestDatabase.rows("select * from rdfpl_tollcost_subregion_names order by ID_TYPE"));
		// Condition 501 sits at the non-reference node of link 1001 (two tiles), 502 at the reference node of link 1003.
		String columns = "select CONDITION_ID, ID_TYPE, AT_REF, FEATURE_TYPE, SEQ_NUM, LAT, LON from ";
		assertEquals(List.of("501|MAP_ID|0|11|0|5250000|1342000", "501|MAP_ID|0|11|0|5250000|1342000"),
				TestDatabase.rows(columns + "rdfpl_tollcostxml_fc1 order by TILED_KEY"));
		assertEquals(List.of("502|MAP_ID_ENTRY|1|11|0|5252000|1341000"), TestDatabase.rows(columns + "rdfpl_tollcostxml_fc3"));
		// The FC2 table is created but gets no toll rows.
		assertEquals(List.of("0"), TestDatabase.rows("select count(*) from rdfpl_tollcostxml_fc2"));
	}

	@Test
	public void zipsInANestedDirectoryAreUnpackedAndSearched() throws Exception {
		TestDatabase.reset();
		// Upper-case file suffixes inside a zip one folder below the root.
		zip("adas/DEU/splines.zip", "ADAS_SPLINE_DEU.TXT", SPLINES);
		zip("ntp/DEU/patterns.zip", "NTP_SPD_15MIN_KPH.CSV", DICTIONARY, "NTP_REF_FC1.CSV", REF_FC1, "NTP_REF_FC5.CSV", REF_FC5);
		TestDatabase.compile(Map.of("LINK_SPLINE_PATHS", root("adas"), "TRAFFIC_PATTERN_PATHS", root("ntp")),
				"RDFPL_LINK_SPLINES_FC1", "RDFPL_TRAFF_PATT_FC1");

		assertEquals(List.of("1001|1|1250000", "1001|1|1250000"), TestDatabase.rows("select LINK_ID, NUM_CURVES, CP1_X from RDFPL_LINK_SPLINES_FC1 order by TILED_KEY"));
		// 1004's Sunday value from the zipped REF_FC5 reaches the FC5 table.
		assertEquals(List.of("1004|Y|2"), TestDatabase.rows("select LINK_ID, T_INFO_AVAILABLE, T_SUNDAY from RDFPL_TRAFF_PATT_FC5"));
	}

	@Test
	public void patternFilesSplitOverFoldersOrOneFolderDownInAZipAreFound() throws Exception {
		TestDatabase.reset();
		// No folder holds all three files.
		write("split/a/NTP_SPD_15MIN_KPH.csv", DICTIONARY);
		write("split/b/NTP_REF_FC1.csv", REF_FC1);
		write("split/c/NTP_REF_FC5.csv", REF_FC5);
		TestDatabase.compile(Map.of("TRAFFIC_PATTERN_PATHS", root("split")), "RDFPL_TRAFF_PATT_FC1");
		String columns = "select LINK_ID, T_SUNDAY, T_SATURDAY from RDFPL_TRAFF_PATT_FC5";
		// T_SUNDAY and T_SATURDAY both come from the ,2 values at the ends of REF_FC5.
		assertEquals(List.of("1004|2|2"), TestDatabase.rows(columns));

		// The zip has no entry for the folder that holds the files, a name new to the temp folder.
		String folder = temp.getFileName() + "/";
		// Replacing the trailing ,2 with ,3 changes only Saturday. The 1004|2|3 assertion below
		// therefore proves the zipped file was read rather than the earlier one.
		zip("nested/patterns.zip", folder + "NTP_SPD_15MIN_KPH.CSV", DICTIONARY, folder + "NTP_REF_FC1.CSV", REF_FC1,
				folder + "NTP_REF_FC5.CSV", REF_FC5.replace(",2\n", ",3\n"));
		TestDatabase.compile(Map.of("TRAFFIC_PATTERN_PATHS", root("nested")), "RDFPL_TRAFF_PATT_FC1");
		assertEquals(List.of("1004|2|3"), TestDatabase.rows(columns));
	}

	@Test
	public void missingFilesAndUnmatchedLinksStopTheCompilers() throws Exception {
		TestDatabase.reset();
		write("empty/readme.txt", "");
		// The root holds only readme.txt, so no spline file is found.
		Exception e = assertThrows(Exception.class, () -> TestDatabase.compile(Map.of("LINK_SPLINE_PATHS", root("empty")), "RDFPL_LINK_SPLINES_FC1"));
		assertTrue(e.getMessage().startsWith("Can't find link splines/curves file under "), e.getMessage());

		// A zip without the FC1 reference file: the unpacked files are searched once, then the search ends.
		zip("partial/ntp/patterns.zip", "NTP_SPD_15MIN_KPH.CSV", DICTIONARY, "NTP_REF_FC5.CSV", REF_FC5);
		e = assertThrows(Exception.class, () -> TestDatabase.compile(Map.of("TRAFFIC_PATTERN_PATHS", root("partial")), "RDFPL_TRAFF_PATT_FC1"));
		// The dictionary and FC5 files are present, but the FC1 reference file is not.
		assertTrue(e.getMessage().startsWith("Can't find Link speed pattern references file FC14 under "), e.getMessage());

		write("unmatched/NTP_SPD_15MIN_KPH.csv", DICTIONARY);
		// A reference file with unknown link 9999 first and link 1001 second.
		write("unmatched/NTP_REF_FC1.csv", "LINK_PVID,TRAVEL_DIRECTION,U,M,T,W,R,F,S\n9999,F,1,1,1,1,1,1,1\n1001,T,1,1,1,1,1,1,1\n");
		write("unmatched/NTP_REF_FC5.csv", REF_FC5);
		e = assertThrows(Exception.class, () -> TestDatabase.compile(Map.of("TRAFFIC_PATTERN_PATHS", root("unmatched")), "RDFPL_TRAFF_PATT_FC1"));
		// The compile ends with this exact message.
		assertEquals("No RDF_LINK record matches with an NTP_REF_LINK record", e.getMessage());
	}
}
