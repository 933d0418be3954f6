/*
 * Compiles the overview road, sign post and natural guidance layers once from
 * conditions_points.sql before any test runs, and the first three tests only read their layer's
 * rows. The junction view tests compile their own layer against the same database, using a
 * temporary root of image files. One of them also checks the list of unused files that the compile
 * writes into the working directory.
 */
package com.velvorix.rdf_psf_lite_compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The point and line layers read through MapObjectQuery, from conditions_points.sql.
 */
public class PointLayersTest {

	/**
	 * A new directory for each test; only the junction view tests put files in it.
	 */
	@TempDir
	Path temp;

	@BeforeAll
	static void compile() throws Exception {
		TestDatabase.reset("conditions_points.sql");
		TestDatabase.compile(java.util.Map.of(), "RDFPL_ROAD_OVERVIEW", "RDFPL_SIGN_POST", "RDFPL_NATURAL_GUIDANCE");
	}

	@Test
	public void overviewRoadRunsBetweenItsIntersections() throws Exception {
		assertEquals(List.of("6|-1|1005|Y| |5250000,5252000|1335000,1343000|0,0"),
				TestDatabase.rows("select FEATURE_TYPE, CARTO_ID, LINK_ID, LONG_HAUL, NAME, LAT, LON, ZLEVEL from RDFPL_ROAD_OVERVIEW"));
	}

	@Test
	public void signPostStandsAtTheEndOfItsLinkNearerToDestinationOne() throws Exception {
		assertEquals(List.of("8888889|601|5250000|1342000|0", "8888889|602|5252000|1341000|0"),
				TestDatabase.rows("select FEATURE_TYPE, SIGN_ID, LAT, LON, ZLEVEL from RDFPL_SIGN_POST order by SIGN_ID"));
	}

	@Test
	public void naturalGuidanceTakesTheLinkEndsOfItsDirection() throws Exception {
		// 701 (T) at the first point only, 702 (B) at both ends, each with its name.
		assertEquals(List.of("8888091|701|1006|Rathaus|5254000|1339000", "8888091|702|1006|Kirche|5254000|1339000", "8888091|702|1006|Kirche|5254000|1341000"),
				TestDatabase.rows("select FEATURE_TYPE, ASSO_ID, LINK_ID, NAME, LAT, LON from RDFPL_NATURAL_GUIDANCE order by LON, ASSO_ID"));
	}

	@Test
	public void junctionViewsNeedBothFilesAndTheUnusedFilesAreListed() throws Exception {
		Path views = Files.createDirectories(temp.resolve("views"));
		for (String f : List.of("jv_801.png", "SAR_801.svg", "JV_802.png", "jv.css"))
			Files.writeString(views.resolve(f), "x");
		// The list goes into the working directory; a list there before the test is put back afterwards.
		Path unused = Path.of("unused_jv_sar_files.txt");
		byte[] before = Files.exists(unused) ? Files.readAllBytes(unused) : null;
		try {
			// Deleted first, so the list read below can only come from this compile.
			Files.deleteIfExists(unused);
			TestDatabase.compile(java.util.Map.of("JUNCTION_VIEW_PATHS", temp.toString()), "RDFPL_JUNCTION_VIEW");

			// Condition 802 has no sign-as-real file.
			assertEquals(List.of("8888890|801|jv_801.png|SAR_801.SVG|5251000|1337000|1"),
					TestDatabase.rows("select FEATURE_TYPE, CONDITION_ID, JV_FILE, SAR_FILE, LAT, LON, ZLEVEL from RDFPL_JUNCTION_VIEW"));
			// FILE_NAME holds the upper-cased name while FILE_PATH keeps the case on disk; jv.css
			// is recorded here even though the unused list leaves it out.
			assertEquals(List.of("JV.CSS|views/jv.css", "JV_801.PNG|views/jv_801.png", "JV_802.PNG|views/JV_802.png", "SAR_801.SVG|views/SAR_801.svg"),
					TestDatabase.rows("select FILE_NAME, FILE_PATH from RDFPL_JVSAR_FILES order by FILE_NAME"));
			// Style sheets are not listed.
			assertEquals("unused_file views/JV_802.png can_be_removed\n", Files.readString(unused));
		} finally {
			if (before != null)
				Files.write(unused, before);
			else
				Files.deleteIfExists(unused);
		}
	}

	@Test
	public void junctionViewFilesMustBeUnzipped() throws Exception {
		// A single .zip among the view files is enough to stop the compile.
		Files.writeString(Files.createDirectories(temp.resolve("views")).resolve("jv.zip"), "x");
		Exception e = assertThrows(Exception.class,
				() -> TestDatabase.compile(java.util.Map.of("JUNCTION_VIEW_PATHS", temp.toString()), "RDFPL_JUNCTION_VIEW"));
		assertEquals("JV / SaR files must be unzipped, because CSS include doesn't work otherwise", e.getMessage());
	}
}
