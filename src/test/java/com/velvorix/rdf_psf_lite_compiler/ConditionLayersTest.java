package com.velvorix.rdf_psf_lite_compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The condition and road sign layers, per functional class, compiled once from conditions.sql. Link 1001
 * (FC1) crosses a tile edge, so each of its conditions is in both of its tiles: every row below shows the
 * link of the road geometry row whose TILED_KEY it carries, and which of the link's tiles that is.
 */
public class ConditionLayersTest {

	@BeforeAll
	static void compile() throws Exception {
		TestDatabase.reset("conditions.sql");
		TestDatabase.compile(java.util.Map.of(), "RDFPL_ROUTGUID_CND_FC1", "RDFPL_SIGNSIG_CND_FC1", "RDFPL_TOLLSETC_CND_FC1",
				"RDFPL_TRANSPORT_CND_FC1", "RDFPL_ROAD_SIGN_SIGNAL_FC1", "RDFPL_DRIVER_ALERT_FC1", "RDFPL_CALCULATED_SIGN_FC1");
	}

	/**
	 * @return the rows of tables prefix1..5 as "fc|link#n|columns", in key order, n counting the link's tiles
	 */
	private static List<String> rows(String prefix, String columns) throws Exception {
		List<String> rows = new ArrayList<String>();
		for (int fc = 1; fc <= 5; fc++)
			for (String r : TestDatabase.rows("select g.LINK_ID || '#' || (select count(*) from RDFPL_ROAD_GEOM_FC" + fc
					+ " h where h.LINK_ID = g.LINK_ID and h.TILED_KEY <= g.TILED_KEY), " + columns + " from " + prefix + fc
					+ " t join RDFPL_ROAD_GEOM_FC" + fc + " g on t.TILED_KEY = g.TILED_KEY order by t.TILED_KEY, t.CONDITION_ID, t.SEQ_NUM, t.AT_REF"))
				rows.add(fc + "|" + r);
		return rows;
	}

	private static final String CND = "t.CONDITION_ID, t.AT_REF, t.FEATURE_TYPE, t.SEQ_NUM";
	private static final String SIGN = "t.CONDITION_ID, t.AT_REF, t.FEATURE_TYPE, t.IMPORTANCE_IND, t.SIGNAL_SIGN_LOCATION, t.SEQ_NUM";
	private static final String TILE_A = "1001#1|", TILE_B = "1001#2|";

	@Test
	public void routingGuidanceConditionsTakeStrandsLanesAndDividers() throws Exception {
		// Turn restriction 10 at the nonref node of 1001, then 1005 without a node; lane condition 11 at the
		// ref node of 1003; divider 12 from 1002 (SEQ_NUM 0) to 1004 (SEQ_NUM 1).
		assertEquals(List.of("1|" + TILE_A + "10|0|7|0", "1|" + TILE_B + "10|0|7|0", "2|1002#1|12|-1|9|0",
				"3|1003#1|11|1|13|0", "4|1005#1|10|-1|7|1", "5|1004#1|12|-1|9|1"),
				rows("RDFPL_ROUTGUID_CND_FC", CND));
	}

	@Test
	public void signSignalConditionsTakeEveryStrandRow() throws Exception {
		assertEquals(List.of("1|" + TILE_A + "21|1|16|0", "1|" + TILE_A + "22|1|11|0", "1|" + TILE_B + "21|1|16|0",
				"1|" + TILE_B + "22|1|11|0", "3|1003#1|20|0|11|0", "4|1005#1|21|0|16|1",
				"5|1004#1|23|0|16|0"), rows("RDFPL_SIGNSIG_CND_FC", CND));
	}

	@Test
	public void tollConditions() throws Exception {
		assertEquals(List.of("1|" + TILE_A + "30|0|1|0", "1|" + TILE_B + "30|0|1|0", "5|1004#1|31|1|3|0"),
				rows("RDFPL_TOLLSETC_CND_FC", CND));
	}

	@Test
	public void transportConditions() throws Exception {
		assertEquals(List.of("1|" + TILE_A + "42|1|25|0", "1|" + TILE_B + "42|1|25|0", "4|1005#1|40|1|23|0",
				"4|1005#1|41|0|23|0"), rows("RDFPL_TRANSPORT_CND_FC", CND));
	}

	@Test
	public void trafficSignalsAndDriverAlertsAreNumberedTogetherPerNodeEnd() throws Exception {
		// At the ref node of 1001, signal 22 and alert 21: the larger condition id gets SEQ_NUM 1.
		assertEquals(List.of("1|" + TILE_A + "21|1|9999216|1|2|2", "1|" + TILE_A + "22|1|9999211|null|null|1",
				"1|" + TILE_B + "21|1|9999216|1|2|2", "1|" + TILE_B + "22|1|9999211|null|null|1",
				"3|1003#1|20|0|9999211|null|null|1", "4|1005#1|21|0|9999216|1|2|1",
				"5|1004#1|23|0|9999216|2|1|1"), rows("RDFPL_ROAD_SIGN_SIGNAL_FC", SIGN));
	}

	@Test
	public void driverAlertSignsOfMappedSignTypesAtTheirFirstStrandLink() throws Exception {
		// Alert 21 (sign type 12) on its strand's link 0 only; alert 23 has sign type 3, which has no feature type.
		assertEquals(List.of("1|" + TILE_A + "21|1|9999112|1|2|1", "1|" + TILE_B + "21|1|9999112|1|2|1"),
				rows("RDFPL_DRIVER_ALERT_FC", SIGN));
	}

	@Test
	public void calculatedSignsStandAtTheClosedEndsTowardsOtherLinks() throws Exception {
		// 1005 meets 1001 at its ref node 2 and 1003 at its nonref node 5. Weight limit 40 for trucks but not
		// deliveries, closed in direction 2: the ref end only. Height and width limit 41, closed both ways:
		// height wins, at both ends; at node 2 the larger condition id gets SEQ_NUM 1.
		assertEquals(List.of("4|1005#1|1005|40|1|9999236|1|2", "4|1005#1|1005|41|0|9999232|0|1",
				"4|1005#1|1005|41|1|9999232|0|1"),
				rows("RDFPL_CALCULATED_SIGN_FC", "t.LINK_ID, t.CONDITION_ID, t.AT_REF, t.FEATURE_TYPE, t.EXCEPT_FOR_LOADING, t.SEQ_NUM"));
	}
}
