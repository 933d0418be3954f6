/*
 * Checks the per-class attribute layers that are compiled next to the road geometry. Each test
 * reloads the schema, the road fixture and road_attributes.sql, may change that data with extra
 * SQL, and compiles one layer table. It then compares rows read back through joins on
 * RDFPL_ROAD_GEOM_FC1..5. Expected rows are columns joined with '|', and SQL nulls show as "null"
 * because StringBuilder appends a null string that way. Failure tests compare exact exception
 * messages, so any change in wording breaks them.
 */
package com.velvorix.rdf_psf_lite_compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The per-class attribute tables that join RDFPL_ROAD_GEOM_FC1..5, on the road fixture and road_attributes.sql.
 */
public class RoadAttributeLayersTest {

	/**
	 * The reset comes first so the extra statements act on freshly loaded tables, and they run
	 * before compiling so the compiler sees them; every call starts from the same data, which
	 * keeps the tests independent of their order.
	 */
	private static void compile(String table, String... sql) throws Exception {
		TestDatabase.reset("road_attributes.sql");
		execute(sql);
		TestDatabase.compile(new HashMap<String, String>(), table);
	}

	/**
	 * Runs the statements in the given order on one connection; with JDBC's default auto-commit
	 * each change is committed before the compile runs.
	 */
	private static void execute(String... sql) throws Exception {
		try (Connection c = TestDatabase.connect(); Statement st = c.createStatement()) {
			for (String s : sql)
				st.execute(s);
		}
	}

	/**
	 * @return the rows of the five tables prefixFC1..5 in tiled key order, each led by its class and the link
	 *         that its tiled key has in RDFPL_ROAD_GEOM_FCn
	 */
	private static List<String> perClass(String prefix, String columns) throws Exception {
		List<String> rows = new ArrayList<String>();
		// All five classes are queried although the tests name only the FC1 table, so the FC2..FC5
		// tables must exist after compiling; a class with no rows adds nothing, which is why the
		// admin rows skip classes 2, 4 and 5.
		for (int fc = 1; fc <= 5; fc++)
			rows.addAll(TestDatabase.rows("select " + fc + ", g.LINK_ID, " + columns + " from " + prefix + fc
					+ " t join RDFPL_ROAD_GEOM_FC" + fc + " g on g.TILED_KEY = t.TILED_KEY order by t.TILED_KEY"));
		return rows;
	}

	@Test
	public void roadAdminLayersHoldAdminIdsRelativeToTheLeftOrder8() throws Exception {
		compile("RDFPL_ROAD_ADMIN_FC1");
		// Link 1001 gives two equal rows in class 1 because two rows of the class 1 table join
		// tiled keys of that link.
		assertEquals(List.of("1|1001|-990,-980,,1000,", "1|1001|-990,-980,,1000,", "3|1003|-990,-980,/-970,1000/1,/500"),
				perClass("RDFPL_ROAD_ADMIN_FC", "t.ADMIN_PLACE_IDS"));
	}

	@Test
	public void routingLayersHoldAccessMaskAndTheConditionsEndingOnTheLink() throws Exception {
		compile("RDFPL_ROUTING_FC1");
		// Class 4 holds link 1005 and class 5 holds 1004, so rows follow class first and tiled key
		// second, not link id.
		assertEquals(List.of("1|1001|1|2|B|11|803|4|N", "1|1001|1|2|B|11|803|4|N", "2|1002|2|5|F|null|291|0|Y",
				"3|1003|3|6|B|null|291|0|Y", "4|1005|4|6|T|-5|291|4|N", "5|1004|5|8|B|null|291|4|Y"),
				perClass("RDFPL_ROUTING_FC", "t.FUNCTIONAL_CLASS, t.SPEED_CATEGORY, t.TRAVEL_DIRECTION, t.CONDITION_IDS, "
						+ "t.ACCESS_MASK, t.INTERSECTION_CATEGORY, t.URBAN"));
	}

	@Test
	public void speedLimitLayersHoldBothLimitsWithTheCountrysUnit() throws Exception {
		compile("RDFPL_SPEED_LIMITS_FC1");
		// A null on one side, as for 1002 and 1005, leaves the row with only the other limit set.
		assertEquals(List.of("1|1001|100|100|K", "1|1001|100|100|K", "2|1002|50|null|K", "3|1003|50|50|K", "4|1005|null|70|K",
				"5|1004|30|30|K"), perClass("RDFPL_SPEED_LIMITS_FC", "t.FROM_REF_SPEED_LIMIT, t.TO_REF_SPEED_LIMIT, t.SPEED_LIMIT_UNIT"));
	}

	@Test
	public void tmcLayersListTheLinksTmcCodesUnderEachTiledKey() throws Exception {
		compile("RDFPL_TMC_FC1");
		List<String> rows = perClass("RDFPL_TMC_FC", "t.TMCS");
		assertEquals(List.of("1|1001|D1+12345N", "1|1001|D1+12345N"), rows.subList(0, 2));
		// The SQL orders by link only, so a link's codes come in either order.
		assertEquals(3, rows.size());
		// Cuts the class and link prefix off the class 3 row, leaving its comma-separated codes.
		List<String> codes = Arrays.asList(rows.get(2).substring("3|1003|".length()).split(","));
		// Arrays.asList gives a fixed-size list that sort may still reorder; null selects the
		// strings' natural order.
		codes.sort(null);
		assertEquals(List.of("D1+20002N", "D1-20001P"), codes);
	}

	@Test
	public void tmcLocationTableNumberAbove99Throws() throws Exception {
		// RDF_LINK_TMC holds two digits; a wider column lets the check be reached.
		Exception e = assertThrows(Exception.class, () -> compile("RDFPL_TMC_FC1",
				"alter table RDF_LINK_TMC alter LOCATION_TABLE_NR type numeric(3)",
				"insert into RDF_LINK_TMC values (1002, 'D', 100, '+', 1, 'N')"));
		assertEquals("Location table number > 99", e.getMessage());
	}

	@Test
	public void roundaboutLayersLabelEachTiledKeyWithTheSmallestLinkOfItsRoundabout() throws Exception {
		compile("RDFPL_ROUNDABOUT_FC1");
		// Link 1005 in class 4 carries 1001, the smallest link of the roundabout it shares with
		// 1001, while 1004 is its own label; classes 2 and 3 have no roundabout rows.
		assertEquals(List.of("1|1001|1001", "1|1001|1001", "4|1005|1001", "5|1004|1004"),
				perClass("RDFPL_ROUNDABOUT_FC", "t.MIN_LINK_ID"));
	}

	@Test
	public void turnRestrictionLayersPutEachStrandUnderEveryTiledKeyOfItsLastLink() throws Exception {
		compile("RDFPL_TURN_RESTRICTION_FC1");
		// The strand ending on 1001 repeats for both class 1 rows of that link, matching the
		// doubled rows of the other layers.
		assertEquals(List.of("1|1001|11|7|-1005,-1001|291|1|1", "1|1001|11|7|-1005,-1001|291|1|1", "4|1005|-5|12|-1003,-1005|111|2|0"),
				perClass("RDFPL_TURN_RESTRICTION_FC", "t.CONDITION_ID, t.CONDITION_TYPE, t.LINK_IDS, t.VEHICLES_MASK, t.RDM_TYPE, t.TIME_OVERRIDE"));
	}

	@Test
	public void truckRestrictionLayersHoldTheStrandWithItsTransportRestrictions() throws Exception {
		compile("RDFPL_TRUCK_RESTRICTION_FC1");
		// Only class 2 has a truck restriction row, for the single-link strand on 1002.
		assertEquals(List.of("2|1002|21|25|1002|96|0|7500|400|null|1"),
				perClass("RDFPL_TRUCK_RESTRICTION_FC", "t.CONDITION_ID, t.CONDITION_TYPE, t.LINK_IDS, t.VEHICLES_MASK, t.TIME_OVERRIDE, "
						+ "t.WEIGHT_RESTRICTION, t.HEIGHT_RESTRICTION, t.LENGTH_RESTRICTION, t.DIRECTION_CLOSURE"));
	}

	@Test
	public void strandsThatDoNotConnectOrGoOnFromABidirectionalLinkThrow() throws Exception {
		// Strand 2 leaves 1001 at node 2, but 1004 lies between nodes 7 and 8.
		String[] sql = {"insert into RDF_NAV_STRAND values (2, 0, 1001, 2), (2, 1, 1004, 7)",
				"insert into RDF_CONDITION values (12, 4, 2, 1), (22, 23, 2, 2)"};
		// The same statements serve all three compiles; each compile resets first, so the data is
		// reloaded every time and no run sees the previous one's result.
		Exception turn = assertThrows(Exception.class, () -> compile("RDFPL_TURN_RESTRICTION_FC1", sql));
		assertEquals("Strand links are not connected in condition 12", turn.getMessage());
		Exception truck = assertThrows(Exception.class, () -> compile("RDFPL_TRUCK_RESTRICTION_FC1", sql));
		// The truck check reports condition 22, the second condition inserted for the same strand.
		assertEquals("Strand links are not connected in condition 22", truck.getMessage());
		// A first node that is neither end of 1001 makes it bidirectional, and nothing may follow it.
		Exception bidirectional = assertThrows(Exception.class, () -> compile("RDFPL_TURN_RESTRICTION_FC1", sql[0], sql[1],
				"update RDF_NAV_STRAND set NODE_ID = 5 where NAV_STRAND_ID = 2 and SEQ_NUM = 0"));
		assertEquals("Bidirectional condition over multiple links not allowed, condition id = 12", bidirectional.getMessage());
	}

	@Test
	public void basicHeightLayersHoldEveryLinkWithItsHeightsWhereKnown() throws Exception {
		compile("RDFPL_BASIC_HEIGHT_FC1");
		// Every link of every class gets a row; only 1001 has heights, and the others show null in
		// all five columns.
		assertEquals(List.of("1|1001|30|50|40|30|50", "1|1001|30|50|40|30|50", "2|1002|null|null|null|null|null",
				"3|1003|null|null|null|null|null", "4|1005|null|null|null|null|null", "5|1004|null|null|null|null|null"),
				perClass("RDFPL_BASIC_HEIGHT_FC", "t.DTM_MIN_HEIGHT, t.DTM_MAX_HEIGHT, t.DTM_AVG_HEIGHT, t.DTM_REF_ZCOORD, t.DTM_NONREF_ZCOORD"));
	}

	@Test
	public void adasAttributeLayersHoldDeltaCodedShapePointsOfLinksWithTwoPointsOrMore() throws Exception {
		compile("RDFPL_ADAS_ATTRIB_FC1");
		// 1002: its nodes and shape point; 1005: its nodes without slopes (null marker 1000000000) and the
		// curvature coming from 1001 at its reference node. 1001 and 1003 have one ADAS node each.
		assertEquals(List.of("2|1002|1336000,500,500|5251000,0,0|100,20,20|150,50,-300|90000|10|1||",
				"4|1005|1342000,-1000|5250000,2000|50,10|1000000000,0||||-4:20:45000|"),
				perClass("RDFPL_ADAS_ATTRIB_FC", "t.HPX, t.HPY, t.HPZ, t.SLOPES, t.HEADINGS, t.CURVATURES, t.VERTICAL_FLAGS, "
						+ "t.REFNODE_LINKCURVHEADS, t.NREFNODE_LINKCURVHEADS"));
	}

	@Test
	public void heightAndAdasCompilersSkipWithoutInputTables() throws Exception {
		// Compiles the height layer with RDF_LINK_HEIGHT emptied and leaves the database loaded
		// for the next step.
		compile("RDFPL_BASIC_HEIGHT_FC1", "delete from RDF_LINK_HEIGHT");
		// The ADAS input is dropped after the reset, and TestDatabase.compile is called directly
		// because the local compile would reset and bring the table back.
		execute("drop table ADAS_LINK_GEOMETRY");
		TestDatabase.compile(new HashMap<String, String>(), "RDFPL_ADAS_ATTRIB_FC1");
		// PostgreSQL's to_regclass returns null for a name that resolves to no table, so neither
		// the height FC1 nor the ADAS FC5 table exists.
		assertEquals(List.of("null|null"), TestDatabase.rows("select to_regclass('RDFPL_BASIC_HEIGHT_FC1'), to_regclass('RDFPL_ADAS_ATTRIB_FC5')"));
		// RDFPL_LAYERS still lists both layers as compiled and empty, which is how a skipped layer
		// is recorded.
		assertEquals(List.of("RDFPL_ADAS_ATTRIB_FC1|Y|Y", "RDFPL_BASIC_HEIGHT_FC1|Y|Y"), TestDatabase.rows(
				"select TABLE_NAME, COMPILED, EMPTY from RDFPL_LAYERS where TABLE_NAME in ('RDFPL_BASIC_HEIGHT_FC1', 'RDFPL_ADAS_ATTRIB_FC1') order by 1"));
	}
}
