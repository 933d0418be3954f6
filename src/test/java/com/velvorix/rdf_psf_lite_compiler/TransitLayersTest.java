/*
 * Checks the stop and line layers of public transport. Each test reloads the database with
 * transit.sql, or with no extra script, and may add rows. It then compiles the named tables with
 * no file roots and compares the rows read back as '|'-joined strings, with rtrim stripping
 * padding from names before comparison.
 */
package com.velvorix.rdf_psf_lite_compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The public transport display layers from the DCT_* and STL_* tables of transit.sql. The lines' temporary table
 * holds the names as CHAR(100), so the line layer's names come padded with blanks.
 */
public class TransitLayersTest {

	@Test
	public void stopsCarryTheirBaseNameAndTheirGroup() throws Exception {
		TestDatabase.reset("transit.sql");
		// Map.of() is java.util.Map here, an empty map of file roots, not the rdf_psf_lite Map
		// that TestDatabase opens.
		TestDatabase.compile(Map.of(), "RDFPL_TRANSIT_STOPS");

		// Only stop 12 belongs to a group, so it alone has a group id and name; the others keep
		// null there.
		assertEquals(List.of("11|10|null|Alex|null|5250000|1335000", "12|10|50|Berg|Berg Gruppe|5251000|1336000", "13|10|null|Kreuz|null|3561000|13970003",
				"14|10|null|Ufer|null|3569000|13971003"),
				TestDatabase.rows("select STOP_ID, FEATURE_TYPE, STOP_GROUP_ID, rtrim(STOP_NAME), rtrim(STOP_GROUP_NAME), LAT, LON"
						+ " from RDFPL_TRANSIT_STOPS order by STOP_ID"));
	}

	/**
	 * Runs each statement in order on one connection, between the reset and the compile.
	 */
	private static void execute(String... sql) throws Exception {
		try (Connection c = TestDatabase.connect(); Statement st = c.createStatement()) {
			for (String s : sql)
				st.execute(s);
		}
	}

	@Test
	public void aStopInTwoGroupsGetsOneRowPerGroupWithThatGroupsName() throws Exception {
		TestDatabase.reset("transit.sql");
		// Stop 12 is already in group 50; adding group 60 with its own name must give a second row
		// rather than replace the first.
		execute("insert into DCT_STOP_GROUP_MEMBER values (12, 60)", "insert into DCT_STOPGROUP_NAME values (60, 'Zweite Gruppe', 'N', 'B')");
		TestDatabase.compile(Map.of(), "RDFPL_TRANSIT_STOPS");

		assertEquals(List.of("12|50|Berg Gruppe", "12|60|Zweite Gruppe"), TestDatabase.rows("select STOP_ID, STOP_GROUP_ID,"
				+ " rtrim(STOP_GROUP_NAME) from RDFPL_TRANSIT_STOPS where STOP_ID = 12 order by STOP_GROUP_ID"));
	}

	@Test
	public void linesFollowTheirSegmentLinksOrRunStraightFromStopToStop() throws Exception {
		TestDatabase.reset("transit.sql");
		TestDatabase.compile(Map.of(), "RDFPL_TRANSIT_LINES");

		// Line 100 runs over the links of segment 501; line 200 has no segment, so a fake link joins its stops,
		// at their very positions.
		assertEquals(List.of("100|1000|9001|0.0|9997012|U1|BVG|U-Bahn|FF0000|00FF00|Below|Y|5250000,5250500,5251000|1335000,1335500,1336000",
				"200|2000|-1|0.0|9997013|U2|BVG|U-Bahn|0000FF|null|null|null|3561000,3569000|13970003,13971003"),
				TestDatabase.rows("select LINE_ID, ROUTE_ID, LINK_ID, SEGMENT_SHIFT, FEATURE_TYPE, rtrim(LINE_NAME), rtrim(COMPANY_NAME), rtrim(SYSTEM_NAME),"
						+ " COLOUR_KEY, COLOUR_KEY_DASHED, GROUNDLEVEL, TUNNEL, LAT, LON from RDFPL_TRANSIT_LINES order by LINE_ID"));
	}

	@Test
	public void aRouteOfOneStopIsSkippedAndARouteDrawnStopToStopLeavesTheOtherRoutesTheirSegment() throws Exception {
		TestDatabase.reset("transit.sql");
		// Route 1001 of line 100 runs 11 -> 12 over segment 501 like route 1000, then 12 -> 16 without a segment, so it
		// is drawn from stop to stop; route 2001 of line 200 has one stop.
		execute("insert into DCT_STOP values (16, 5252000, 1337000)", "insert into DCT_ROUTE values (1001, 100), (2001, 200)",
				"insert into DCT_ROUTE_STOP values (1001, 1, 11), (1001, 2, 12), (1001, 3, 16), (2001, 1, 13)");
		TestDatabase.compile(Map.of(), "RDFPL_TRANSIT_LINES");

		assertEquals(List.of("100|1000|9001|5250000,5250500,5251000", "100|1001|-2|5251000,5252000", "100|1001|-1|5250000,5251000",
				"200|2000|-3|3561000,3569000"),
				TestDatabase.rows("select LINE_ID, ROUTE_ID, LINK_ID, LAT from RDFPL_TRANSIT_LINES order by LINE_ID, ROUTE_ID, LINK_ID"));
	}

	@Test
	public void withoutTransitDataBothLayersAreCreatedEmpty() throws Exception {
		// With no scripts only the schema and the road fixture load, so the transit input tables
		// are absent.
		TestDatabase.reset();
		TestDatabase.compile(Map.of(), "RDFPL_TRANSIT_STOPS", "RDFPL_TRANSIT_LINES");

		// information_schema returns the names lower-case because PostgreSQL folds unquoted
		// identifiers; the lists fix each table's columns and their order.
		assertEquals(List.of("rdfpl_transit_lines|tiled_key,line_id,route_id,link_id,segment_shift,feature_type,line_name,company_name,"
				+ "system_name,colour_key,colour_key_dashed,groundlevel,tunnel,lat,lon", "rdfpl_transit_stops|tiled_key,stop_id,feature_type,"
				+ "stop_group_id,stop_name,stop_group_name,lat,lon"), TestDatabase.rows("select table_name, string_agg(column_name, ',' order by"
				+ " ordinal_position) from information_schema.columns where table_name like 'rdfpl_transit_%' group by table_name order by 1"));
		// Both tables exist but hold zero rows.
		assertEquals(List.of("0|0"), TestDatabase.rows("select (select count(*) from RDFPL_TRANSIT_LINES), (select count(*) from RDFPL_TRANSIT_STOPS)"));
	}
}
