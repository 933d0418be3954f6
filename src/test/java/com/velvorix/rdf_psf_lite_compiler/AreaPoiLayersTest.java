/*
 * Tests of the database-based area, building, carto line, POI, city centre and point address
 * layers on the areas_pois.sql fixture. Each test reloads that fixture and compiles the named
 * layer tables through TestDatabase.compile with an empty property map, so no file-based layer
 * takes part. It then compares the rows read back, as pipe-separated columns with comma-separated
 * lists, with the exact expected content.
 */
package com.velvorix.rdf_psf_lite_compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The area, building, carto line, POI, city centre and point address compilers, run through Compiler on
 * areas_pois.sql.
 */
public class AreaPoiLayersTest {

	@BeforeEach
	public void reset() throws Exception {
		// Reloading before each test undoes the edits that single tests make, such as the
		// NAMED_PLACE_ID update and the dropped GROUND_CLEARANCE column.
		TestDatabase.reset("areas_pois.sql");
	}

	@Test
	public void areasAreRingsWithHolesNamedByCartoOrNamedPlace() throws Exception {
		// The empty map sets no file path property.
		TestDatabase.compile(java.util.Map.of(), "RDFPL_AREAS");

		// The park's ring runs through link 2002 backwards (inverted), then the hole; the lake crosses the
		// tile edge at 13.5 and has a row in each tile; carto 4 of an undefined category is skipped.
		String lake = "2|12|500412|Wannsee|5252000,5252000,5254000,5252000|1345000,1355000,1355000,1345000|1,1,1,1";
		// The park row has ten points: six exterior ones, a closed ring from and back to
		// 5251000/1336000, then four hole points flagged 0. Ordered by TILED_KEY, the two lake
		// rows come second and fourth.
		assertEquals(List.of(
				"1|11|900103|Tiergarten (Animal Garden)|5251000,5251000,5253000,5253000,5253000,5251000,5251500,5251500,5252000,5251500"
						+ "|1336000,1338000,1338000,1338000,1336000,1336000,1336500,1337000,1337000,1336500|1,1,1,1,1,1,0,0,0,0",
				lake,
				"3|13|900150|null|5250500,5250500,5251000,5250500|1339000,1339500,1339000,1339000|1,1,1,1",
				lake),
				TestDatabase.rows("select CARTO_ID, FACE_ID, FEATURE_TYPE, NAME, LAT, LON, IS_EXTERIOR from RDFPL_AREAS order by TILED_KEY"));
	}

	@Test
	public void aCartoWithItsOwnNameAndANamedPlaceIsLoadedOnceUnderItsOwnName() throws Exception {
		try (Connection c = TestDatabase.connect(); Statement st = c.createStatement()) {
			// Carto 1 gets named place 900 and carto 5 gets 901, so both now have their own name
			// and a named place.
			st.execute("update RDF_CARTO set NAMED_PLACE_ID = case CARTO_ID when 1 then 900 else 901 end where CARTO_ID in (1, 5)");
		}
		TestDatabase.compile(java.util.Map.of(), "RDFPL_AREAS", "RDFPL_CARTO_LINES");
		// One row only, and under the carto's own name, so the named place adds neither a second
		// row nor another name.
		assertEquals(List.of("1|Tiergarten (Animal Garden)|5251000,5251000,5253000,5253000,5253000,5251000,5251500,5251500,5252000,5251500"),
				TestDatabase.rows("select CARTO_ID, NAME, LAT from RDFPL_AREAS where CARTO_ID = 1"));
		// Carto lines are compiled in the same run, and the carto line with a named place also
		// keeps its own name.
		assertEquals(List.of("5|Spree|5252500,5252500,5253500"), TestDatabase.rows("select CARTO_ID, NAME, LAT from RDFPL_CARTO_LINES where CARTO_ID = 5"));
	}

	@Test
	public void buildingsCarryHeightClearanceAnd3DLandmarkFlag() throws Exception {
		TestDatabase.compile(java.util.Map.of(), "RDFPL_BUILDINGS");
		// Building 32 has no CF_ID and building 33 no ground clearance; both come out as null,
		// while HAS_3DLM is Y or N.
		assertEquals(List.of(
				"31|21|1907404|368|5|41|Y|Fernsehturm (TV Tower)|5252000,5252000,5252200,5252200,5252000|1339000,1339200,1339200,1339000,1339000|1,1,1,1,1",
				"32|22|1907403|20|3|null|N|null|5252500,5252500,5252700,5252500|1339500,1339700,1339500,1339500|1,1,1,1",
				"33|23|1907403|40|null|43|Y|null|5253000,5253000,5253200,5253000|1341000,1341200,1341000,1341000|1,1,1,1"),
				TestDatabase.rows("select BUILDING_ID, FACE_ID, FEATURE_TYPE, HEIGHT, GROUND_CLEARANCE, CF_ID, HAS_3DLM, NAME, LAT, LON,"
						+ " IS_EXTERIOR from RDFPL_BUILDINGS order by TILED_KEY"));

		// Without the column (older RDF) every building gets clearance 0.
		try (Connection c = TestDatabase.connect(); Statement st = c.createStatement()) {
			// Dropping the column gives the schema that the comment above describes.
			st.execute("alter table RDF_BUILDING drop column GROUND_CLEARANCE");
		}
		TestDatabase.compile(java.util.Map.of(), "RDFPL_BUILDINGS");
		// Building 31, which had clearance 5 before, now gets 0 as well.
		assertEquals(List.of("31|0", "32|0", "33|0"), TestDatabase.rows("select BUILDING_ID, GROUND_CLEARANCE from RDFPL_BUILDINGS order by BUILDING_ID"));
	}

	@Test
	public void cartoLinesPerLinkWithZLevels() throws Exception {
		TestDatabase.compile(java.util.Map.of(), "RDFPL_CARTO_LINES");
		// ZLEVEL has one value per point: the Spree's three points are all at 0 and the Ringbahn's
		// two at 1.
		assertEquals(List.of("5|2006|500400|N|Spree|5252500,5252500,5253500|1335500,1337500,1339000|0,0,0",
				"6|2007|1700201|Y|Ringbahn|5250200,5250400|1335000,1336000|1,1"),
				TestDatabase.rows("select CARTO_ID, LINK_ID, FEATURE_TYPE, LONG_HAUL, NAME, LAT, LON, ZLEVEL from RDFPL_CARTO_LINES order by TILED_KEY"));
	}

	@Test
	public void poisOfDefinedCategoriesWithNamesAndChains() throws Exception {
		TestDatabase.compile(java.util.Map.of(), "RDFPL_POI");
		// POI 73 of an undefined category is skipped; a Polish name gets no translation appended.
		assertEquals(List.of("71|5800|N|-1|Zur Post (At the Post)|81|5250500|1335500", "72|7011|Y|-1|Hotel Polski|null|5251500|1341500"),
				TestDatabase.rows("select POI_ID, FEATURE_TYPE, CAPITAL_INDICATOR, POPULATION, NAME, CHAIN_ID, LAT, LON from RDFPL_POI order by TILED_KEY"));
	}

	@Test
	public void cityCentresWithCapitalFlagAndPopulation() throws Exception {
		TestDatabase.compile(java.util.Map.of(), "RDFPL_CITY_CENTER");
		// Centre 92 has no CLAIMED_BY and no CONTROLLED_BY, which come out as null, while Berlin
		// carries the capital flag Y.
		assertEquals(List.of("91|4444|Y|3500000|Berlin|DEU|DEU|5251700|1340500", "92|9709|N|12000|Mitte (Centre)|null|null|5252300|1340100"),
				TestDatabase.rows("select POI_ID, FEATURE_TYPE, CAPITAL_INDICATOR, POPULATION, NAME, CLAIMED_BY, CONTROLLED_BY, LAT, LON"
						+ " from RDFPL_CITY_CENTER order by POI_ID"));
	}

	@Test
	public void addressPointsAtTheirDisplayPositionWhenGiven() throws Exception {
		TestDatabase.compile(java.util.Map.of(), "RDFPL_POINT_ADDRESS");
		// Address point 111 is named with more than its street and number, unlike point 112.
		assertEquals(List.of("111|1111|Rathaus Hauptstrasse 1|5250150|1335150", "112|1111|Hauptstrasse 2|5250200|1335200"),
				TestDatabase.rows("select ADDRESS_POINT_ID, FEATURE_TYPE, NAME, LAT, LON from RDFPL_POINT_ADDRESS order by ADDRESS_POINT_ID"));
	}
}
