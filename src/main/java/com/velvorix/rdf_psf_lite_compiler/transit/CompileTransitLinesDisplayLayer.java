/*
 * Builds one display layer of public transit line geometry from the DCT_ and STL_ tables and
 * returns a query over temporary tables that it fills. compilePrepare runs its steps in a fixed
 * order. First, names and route stops are copied into temporary tables and each route is read into
 * a TransitLine. Then consecutive stops are mapped to real STL segments or to negative fake
 * segment IDs, real segments get their links, and fake segments get straight stop-to-stop
 * geometry. m_hashSegmentIdUsedByLine is filled while segments are assigned, read to give each
 * line a shift per segment, then cleared. compileFinish drops tables the returned query reads, so
 * it belongs after that query has been used.
 */
package com.velvorix.rdf_psf_lite_compiler.transit;

import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * CompileTransitLinesDisplayLayer is a class that extends {@link LayersCompiler} and uses TRANSIT tables. <br>
 * The goal is to create one overview layer with Transit Line Geometry.<br>
 * The overview layer is returned as a {@link MapObjectQuery}.<br>
 * The overview layer contains 
 * <ul>
 * <li>Line Colours
 * <li>Line, Company and System Names
 * <li>Feature Types
 * <li>Geometry
 * </ul>
 * <p>
 * In PUBLIC TRANSIT are many lines, routes and stops; quite big tables to handle. As a first step some intermediate tables will be compiled with all needed info.<br>
 * That means, some temporary tables will be created before the {@link MapObjectQuery} will be returned.<br>
 */
public class CompileTransitLinesDisplayLayer extends LayersCompiler {

    /**
     * Segment IDs mapped to the IDs of the lines that use the segment.<br>
     * Segments without a real segment in the RDF get negative "fake" segment IDs.<br>
     * If a segment is used by more than one line, each line gets a different Segment Shift,<br>
     * so that all lines on the same geometry stay visible.<br>
     * <br>
     * A line that has real segments AND fake segments is regarded as bad data; its real segments<br>
     * are replaced by fake segments and the line is removed from the real segments' lists,<br>
     * except from those that another route of the line still runs over.<br>
     */
    private HashMap<Integer, List<Integer>> m_hashSegmentIdUsedByLine = null;

    /**
     * Builds the temporary transit tables and returns the query for the layer.<br>
     * If the RDF contains no public transport data, an empty layer table is created and null is returned.<br>
     */
    @Override
    public MapObjectQueryInterface compilePrepare(String[] astrFileRootDirectories, String tempDir) throws Exception {
        
        // Abort the compilation of this layer if the RDF does not contain Public Transport data.
        if (!map.tableExistsAndNotEmpty("DCT_LINE")) {
            // Without DCT_LINE rows there is nothing to draw. The layer's table is still
            // recreated, empty but with the columns the layer expects, and null is returned in
            // place of a query. None of the temporary tables are created on this path.
            log.warn("RDF contains no Public Transport tables. Layers will not be compiled.");
            map.sqlUpdateIgnoreErrors("drop table " + layersToCompile[0].tableName);
            map.sqlUpdate("CREATE TABLE " + layersToCompile[0].tableName + " ( "
                    + " TILED_KEY NUMBER(20) "
                    + " ,LINE_ID NUMBER(10) "
                    + " ,ROUTE_ID NUMBER(10) "
                    + " ,LINK_ID NUMBER(10) "
                    + " ,SEGMENT_SHIFT NUMBER(10) "
                    + " ,FEATURE_TYPE NUMBER(10) "
                    + " ,LINE_NAME VARCHAR(100) "
                    + " ,COMPANY_NAME VARCHAR(100) "
                    + " ,SYSTEM_NAME VARCHAR(100) "
                    + " ,COLOUR_KEY CHAR(6) "
                    + " ,COLOUR_KEY_DASHED CHAR(6) "
                    + " ,GROUNDLEVEL VARCHAR(10)  "
                    + " ,TUNNEL CHAR(1)  "
                    + " ,LAT VARCHAR(4000)  "
                    + " ,LON VARCHAR(4000))");
            return null;
        }

        // Each step measures its own wall time and prints whole seconds, so a step shorter than
        // one second prints 0s.
        long lStartTime = System.currentTimeMillis();
        
        // Indexes left from an earlier run are dropped by name before their tables are recreated,
        // so the CREATE INDEX calls further down do not meet an existing index of the same name.
        map.sqlUpdateIgnoreErrors("DROP INDEX IDX_TTN_LINE");
        map.sqlUpdateIgnoreErrors("DROP INDEX IDX_TLS_LINE_ROUTE_LINK");
        map.sqlUpdateIgnoreErrors("DROP INDEX IDX_TFR_LINK");
        map.sqlUpdateIgnoreErrors("DROP INDEX IDX_TFR_LINE_ROUTE");
        map.sqlUpdateIgnoreErrors("DROP INDEX IDX_TFF_LINE_ROUTE");
        map.sqlUpdateIgnoreErrors("DROP INDEX IDX_TSS_SEG_LINE");
        // #######################################################################
        // 1. Collect Line, Company and System Names and put them in one table.
        // #######################################################################
        map.sqlUpdateIgnoreErrors("DROP TABLE TMP_TRANSIT_NAMES");
        // CHAR(100) is fixed width, so in standard SQL shorter names are padded with blanks when
        // stored here.
        String strCreateNamesTable = "CREATE TABLE TMP_TRANSIT_NAMES ( "
                + "	LINE_ID NUMBER(10) "
                + "	,SYSTEM_ID NUMBER(10) "
                + "	,COMPANY_ID NUMBER(10) "
                + "	,LINE_NAME CHAR(100) "
                + "	,SYSTEM_NAME CHAR(100) "
                + "	,COMPANY_NAME CHAR(100) "
                + "	,FEATURE_TYPE NUMBER(10) "
                + "	,COLOUR_KEY CHAR(6) "
                + "	,COLOUR_KEY_DASHED CHAR(6) "
                + "	) ";
        map.sqlUpdate(strCreateNamesTable);
        // A line needs a matching name row in all three name tables with IS_EXONYM = 'N' and
        // NAME_TYPE = 'B'; a line missing any of them drops out of the inner joins. Because the
        // final query also joins on this table, such a line's geometry never reaches the layer.
        // DISTINCT removes exact duplicates only, so a line with two qualifying names keeps two
        // rows.
        String strInsertIntoTable = "	INSERT INTO TMP_TRANSIT_NAMES (LINE_ID, SYSTEM_ID, COMPANY_ID, LINE_NAME, SYSTEM_NAME, COMPANY_NAME, FEATURE_TYPE, COLOUR_KEY, COLOUR_KEY_DASHED) "
                + "	SELECT "
                + "	  DISTINCT "
                + "	  DL.LINE_ID "
                + "	  , DS.SYSTEM_ID "
                + "	  , DC.COMPANY_ID "
                + "	  , DLNS.NAME AS LINE_NAME "
                + "	  , DSNS.NAME AS SYSTEM_NAME "
                + "	  , DCNS.NAME AS COMPANY_NAME "
                + "	  , DL.FEATURE_TYPE "
                + "	  , DL.COLOUR_KEY"
                + "	  , DL.COLOUR_KEY_DASHED "
                + "	FROM "
                + "	  DCT_LINE DL "
                + "	  INNER JOIN DCT_SYSTEM DS ON DS.SYSTEM_ID = DL.SYSTEM_ID "
                + "	  INNER JOIN DCT_COMPANY DC ON DC.COMPANY_ID = DS.COMPANY_ID "
                + "	  INNER JOIN DCT_LINE_NAME DLNS ON DLNS.LINE_ID = DL.LINE_ID "
                + "	  INNER JOIN DCT_SYSTEM_NAME DSNS ON DSNS.SYSTEM_ID = DS.SYSTEM_ID "
                + "	  INNER JOIN DCT_COMPANY_NAME DCNS ON DCNS.COMPANY_ID = DC.COMPANY_ID "
                + " WHERE  "
                + "		DLNS.IS_EXONYM = 'N'   "
                + "	AND DLNS.NAME_TYPE = 'B'   "
                + "	AND DSNS.IS_EXONYM = 'N'   "
                + "	AND DSNS.NAME_TYPE = 'B'   "
                + "	AND DCNS.IS_EXONYM = 'N'   "
                + "	AND DCNS.NAME_TYPE = 'B' ";
        map.sqlUpdate(strInsertIntoTable);
        map.commit();
        // The index serves the LINE_ID joins against this table in both halves of the final query.
        String strCreateIndex = "CREATE INDEX IDX_TTN_LINE on TMP_TRANSIT_NAMES (LINE_ID)";
        map.sqlUpdate(strCreateIndex);
        long lEndTime = System.currentTimeMillis();
        System.out.println("1. Collect Names: " + ((lEndTime - lStartTime) / 1000) + "s");
        
        // #######################################################################
        // 2. Collect Stops by Route and Line.
        // #######################################################################
        lStartTime = System.currentTimeMillis();

        map.sqlUpdateIgnoreErrors("DROP TABLE TMP_TRANSIT_ROUTE_STOPS");
        // One row per stop of each route, with the stop's display coordinates as stored in
        // DCT_STOP, still in integer units.
        String strCreateRouteStopTable = "CREATE TABLE TMP_TRANSIT_ROUTE_STOPS ( "
                + "	LINE_ID NUMBER(10) "
                + "	,ROUTE_ID NUMBER(10) "
                + "	,SEQ_NUM NUMBER(10) "
                + "	,STOP_ID NUMBER(10) "
                + "	,DISPLAY_LAT NUMBER(10) "
                + "	,DISPLAY_LON NUMBER(10) "
                + "	) ";
        map.sqlUpdate(strCreateRouteStopTable);
        // An ORDER BY in INSERT ... SELECT does not fix the order in which rows are later read
        // back, so step 3 sorts again when it reads this table.
        strInsertIntoTable = " INSERT INTO TMP_TRANSIT_ROUTE_STOPS (LINE_ID, ROUTE_ID, SEQ_NUM, STOP_ID, DISPLAY_LAT, DISPLAY_LON)"
                + "	SELECT "
                + "	  DL.LINE_ID "
                + "	  ,DR.ROUTE_ID "
                + "	  ,DRS.SEQ_NUM "
                + "	  ,DS.STOP_ID "
                + "	  ,DS.DISPLAY_LAT "
                + "	  ,DS.DISPLAY_LON "
                + "	FROM "
                + "	  DCT_LINE DL "
                + "	  INNER JOIN DCT_ROUTE DR ON DR.LINE_ID = DL.LINE_ID "
                + "	  INNER JOIN DCT_ROUTE_STOP DRS ON DRS.ROUTE_ID = DR.ROUTE_ID "
                + "	  INNER JOIN DCT_STOP DS ON DS.STOP_ID = DRS.STOP_ID "
                + "	ORDER BY "
                + "	  DL.LINE_ID "
                + "	  ,DR.ROUTE_ID "
                + "	  ,DRS.SEQ_NUM ";
        map.sqlUpdate(strInsertIntoTable);
        map.commit();
        lEndTime = System.currentTimeMillis();
        System.out.println("2. Collect Transit Route Stops: " + ((lEndTime - lStartTime) / 1000) + "s");

        // #######################################################################
        // 3. Collect Segments between Stops.
        // #######################################################################
        lStartTime = System.currentTimeMillis();
        // Reading in LINE_ID, ROUTE_ID, SEQ_NUM order keeps each route's stops together and in
        // travel order, which the grouping loop below relies on.
        String strSelectStops = " SELECT "
                + "  LINE_ID "
                + "  ,ROUTE_ID "
                + "  ,SEQ_NUM "
                + "  ,STOP_ID "
                + "  ,DISPLAY_LAT "
                + "  ,DISPLAY_LON "
                + " FROM "
                + "  TMP_TRANSIT_ROUTE_STOPS "
                + " ORDER BY "
                + "  LINE_ID "
                + "  ,ROUTE_ID "
                + "  ,SEQ_NUM ";
        List<TransitLine> listTransitLines = new ArrayList<TransitLine>();
        try (
                PreparedStatement ptrPrepStmt = map.prepareForAnyDB(strSelectStops);
                ResultSet rs = ptrPrepStmt.executeQuery();) {
            int iOldLineId = -1;
            int iOldRouteId = -1;
            TransitLine ptrCurrTransitLine = null;
            while (rs.next()) {
                int iNewLineId = rs.getInt("LINE_ID");
                int iNewRouteId = rs.getInt("ROUTE_ID");
                
                int iSeqNum = rs.getInt("SEQ_NUM");
                int iStopId = rs.getInt("STOP_ID");
                int iDisplayLat = rs.getInt("DISPLAY_LAT");
                int iDisplayLon = rs.getInt("DISPLAY_LON");

                // A new route begins when the line or route ID differs from the previous row, or
                // on the very first row when nothing is open yet. The null check keeps that first
                // row from storing an empty route.
                if (iNewLineId != iOldLineId || iNewRouteId != iOldRouteId || ptrCurrTransitLine == null) {
                    if (ptrCurrTransitLine != null) {
                        listTransitLines.add(ptrCurrTransitLine);
                    }
                    ptrCurrTransitLine = new TransitLine();
                    ptrCurrTransitLine.setLineId(iNewLineId);
                    ptrCurrTransitLine.setRouteId(iNewRouteId);
                    // Reset old IDs:
                    iOldLineId = iNewLineId;
                    iOldRouteId = iNewRouteId;
                }

                // The three adds below keep the parallel lists the same length, so index k in each
                // refers to the same stop.
                ptrCurrTransitLine.addRouteStopSeqNum(iSeqNum);
                ptrCurrTransitLine.addStopId(iStopId);
                MapDisplayObjectPoint ptrTrnsitPoint = null;
                // DISPLAY_LAT/LON are integers in 1/100000 degree, e.g. 5234567 becomes 52.34567.
                // The division is done in double, so that the value rounds back to the same integer.
                // The third element is the Z used by fake links; it is always 0 here.
                double[] dLatLonZ = {iDisplayLat / 100000.0, iDisplayLon / 100000.0, 0, 0};
                ptrTrnsitPoint = new MapDisplayObjectPoint(dLatLonZ, "");
                ptrCurrTransitLine.addStopDisplayCoordinate(ptrTrnsitPoint);

            }

            // Add the last part to the list:
            if (ptrCurrTransitLine != null) {
                // A route is stored only when the next one begins, so the last route is stored
                // here; with no rows at all nothing is added.
                listTransitLines.add(ptrCurrTransitLine);
            }

        }
        lEndTime = System.currentTimeMillis();
        System.out.println("3.1 Collect all Tranist Segments: " + ((lEndTime - lStartTime) / 1000) + "s");
        // #######################################################################
        // 3.5 Collect Segments to Stop + Next Stop
        // #######################################################################
        lStartTime = System.currentTimeMillis();
        // First: collect all Stop#NextStop combinations:
        HashMap<String, Object> hashStopPlusNextStop = new HashMap<String, Object>();
        int iStopCount = 0;
        for (TransitLine ptrCurrLine : listTransitLines) {
            // -1 Here is important to have the last stop NOT in this list as 'Stop' then to be ready for the next part (find all Links for all the stop combinations)
            for (iStopCount = 0; iStopCount < (ptrCurrLine.getRouteStopSeqNum().size() - 1); iStopCount++) {
                // Keys keep the order of the two stops, for example stops 17 then 42 give "17#42".
                String strKey = ptrCurrLine.getStopIDs().get(iStopCount)+ "#" + ptrCurrLine.getStopIDs().get(iStopCount + 1) ;
                hashStopPlusNextStop.put( strKey , new Object() );
            }
        }
            
        // Second: Write the stop combinations of all segments, in both directions, in a table:
        map.sqlUpdateIgnoreErrors("DROP TABLE TMP_STOP_ID_COMBINATIONS");
        String strCreateTableWithStopCombination = " CREATE TABLE TMP_STOP_ID_COMBINATIONS "
                + " (STOP_ID1 NUMBER(10) "
                + " ,STOP_ID2 NUMBER(10) "
                + " ,SEGMENT_ID NUMBER(10))";
        map.sqlUpdate(strCreateTableWithStopCombination);
        
        // Each STL segment goes in twice, once from REF_STOP to NONREF_STOP and once reversed. A
        // route travelling either way between the two stops therefore finds the same segment ID.
        String strInsertStopCombinations = " INSERT INTO TMP_STOP_ID_COMBINATIONS "
                + "  (STOP_ID1, STOP_ID2, SEGMENT_ID) "
                + "  SELECT "
                + "   	REF_STOP "
                + "   	,NONREF_STOP "
                + "   	,SEGMENT_ID "
                + "  FROM "
                + "   	STL_SEGMENT";
        map.sqlUpdate(strInsertStopCombinations);

        strInsertStopCombinations = " INSERT INTO TMP_STOP_ID_COMBINATIONS "
                + "  (STOP_ID1, STOP_ID2, SEGMENT_ID) "
                + "  SELECT "
                + "   	NONREF_STOP "
                + "   	,REF_STOP "
                + "   	,SEGMENT_ID "
                + "  FROM "
                + "   	STL_SEGMENT";
        map.sqlUpdate(strInsertStopCombinations);
        map.commit();
        
        // Third: Read all Combinations in a second HashMap:
        String strSelectStopsSegments = " SELECT "
                + "  * "
                + " FROM "
                + "  TMP_STOP_ID_COMBINATIONS ";
        // Maps an ordered key such as "17#42" to the real segment that joins those two stops.
        HashMap<String, Integer> hashStopsPlusSegment = new HashMap<String, Integer>();
        try (PreparedStatement ptrPrepStmt = map.prepareForAnyDB(strSelectStopsSegments);
                ResultSet rs = ptrPrepStmt.executeQuery();) {
            int iStop1;
            int iStop2;
            String strSegmentId = null;
            while (rs.next()) {
                iStop1 = rs.getInt("STOP_ID1");
                iStop2 = rs.getInt("STOP_ID2");
                strSegmentId = rs.getString("SEGMENT_ID");
                // Rows with a null SEGMENT_ID are skipped. When more than one segment joins the
                // same pair of stops, the row read last wins, and with no ORDER BY which one that
                // is is not fixed.
                if (strSegmentId != null) {
                    String strKey = iStop1 + "#" + iStop2;
                    hashStopsPlusSegment.put(strKey, Integer.valueOf(strSegmentId));
                }
            }
        }

        // Fourth: Finally fill the segment id list:
        // - First: For each stop combination, if in the HashMap is a Segment ID
        // then write this segment ID
        // - Second: If there is no real segment then create a fake segment id
        // starting with -2 and decrement the IDs
        // - Third: Because there isn't* a one to one mapping for Segments and
        // Lines, we have to store
        // also the reverse by keeping a list of Line IDs per segment.
        // *: isn't means here that a segment is used by more than one line
        // !!!!
        m_hashSegmentIdUsedByLine = new HashMap<Integer, List<Integer>>();
        // MAX_VALUE is only a placeholder; both paths below overwrite it before it is used.
        int iSegIdToBeUsed = Integer.MAX_VALUE;
        // Fake segment IDs count down from -2, away from the positive IDs the code treats as real.
        // Later steps tell the two kinds apart by sign alone.
        int iNextFakeSegmentId = -2;
        List<Integer> listLinesToSegment = null;
        // Fake IDs are keyed by the ordered stop pair, so every route from stop A to stop B shares
        // one fake segment and one shift group, while B to A gets its own. Example: the first
        // unmatched pair "5#9" gets -2, a new pair "9#5" gets -3, and a later route with "5#9"
        // reuses -2.
        HashMap<String, Integer> hashStopIdsToFakeSegments = new HashMap<String, Integer>();
        for (TransitLine ptrCurrLine : listTransitLines) {
            // Segment i joins stop i and stop i+1, so a route with n stops gets n-1 segments and a
            // route with a single stop gets none.
            for (iStopCount = 0; iStopCount < (ptrCurrLine.getRouteStopSeqNum().size() - 1); iStopCount++) {
                int iFirstStopId = ptrCurrLine.getStopIDs().get(iStopCount);
                int iSecondStopId = ptrCurrLine.getStopIDs().get(iStopCount + 1);
                String strKey = iFirstStopId + "#" + iSecondStopId;
                // A real segment is recorded for this position, and the line is registered on it
                // so that step 7 gives the line a shift there.
                if (hashStopsPlusSegment.containsKey(strKey)) {
                    ptrCurrLine.addSegmentIdsBetweenStops(hashStopsPlusSegment.get(strKey).intValue());
                    addLineToSegmentList(hashStopsPlusSegment.get(strKey).intValue(), ptrCurrLine.getLineId());
                } else {
                    iSegIdToBeUsed = Integer.MAX_VALUE;
                    if (hashStopIdsToFakeSegments.get(strKey) != null) {
                        iSegIdToBeUsed = hashStopIdsToFakeSegments.get(strKey).intValue();
                    } else {
                        // First time this ordered pair lacks a real segment: it takes the next
                        // fake ID, and the counter moves down so the next new pair gets a fresh
                        // one.
                        hashStopIdsToFakeSegments.put(strKey, iNextFakeSegmentId);
                        iSegIdToBeUsed = iNextFakeSegmentId;
                        iNextFakeSegmentId--;
                    }
                    ptrCurrLine.addSegmentIdsBetweenStops(iSegIdToBeUsed);
                    addLineToSegmentList(iSegIdToBeUsed, ptrCurrLine.getLineId());
                }
            }
        }
        lEndTime = System.currentTimeMillis();
        System.out.println("3.5 Collect Segments to Stop + next Stops: "
                + ((lEndTime - lStartTime) / 1000) + "s");

        // #######################################################################
        // 3.7 Fix Segment - Line mapping.
        // #######################################################################
        boolean bNegativeSegmentsThere = false;
        boolean bPositiveSegmentsThere = false;
        for (TransitLine ptrCurrLine : listTransitLines) {
            // The flags are reset for each route, so one mixed route does not mark the next. A
            // segment ID of 0 sets neither flag.
            bNegativeSegmentsThere = false;
            bPositiveSegmentsThere = false;
            for (iStopCount = 0; iStopCount < ptrCurrLine.getSegmentIdsBetweenStops().size(); iStopCount++) {
                int iSegmentId = ptrCurrLine.getSegmentIdsBetweenStops().get(iStopCount);
                if (iSegmentId > 0) {
                    bPositiveSegmentsThere = true;
                } else if (iSegmentId < 0) {
                    bNegativeSegmentsThere = true;
                }
                if(bPositiveSegmentsThere && bNegativeSegmentsThere) {
                    // Break because, we know that we have bad data now.
                    break;
                }
            }

            // A line that mixes real and fake segments is drawn only from stop-to-stop straight
            // lines. Each real segment is swapped for the fake ID of the same ordered stop pair,
            // or a new one if there is none. The line is also taken out of the real segment's line
            // list, so it gets no shift entry on that real segment, unless another route of the
            // line still runs over that segment and needs the entry.
            if (bPositiveSegmentsThere && bNegativeSegmentsThere) {
                for (iStopCount = 0; iStopCount < ptrCurrLine.getSegmentIdsBetweenStops().size(); iStopCount++) {
                    int iCurrSegment = ptrCurrLine.getSegmentIdsBetweenStops().get(iStopCount);
                    if (iCurrSegment > 0) {
                        // The list is never null here, since step 3.5 registered this line on
                        // every real segment it assigned.
                        listLinesToSegment = m_hashSegmentIdUsedByLine.get(iCurrSegment);
                        boolean bSegmentOnOtherRoute = false;
                        // Another route of the same line that still keeps this real segment needs
                        // the line's entry in the segment's list, so the removal below is skipped.
                        // Routes converted earlier in this loop already hold fake IDs and no
                        // longer count.
                        for (TransitLine ptrOtherLine : listTransitLines) {
                            if (ptrOtherLine != ptrCurrLine && ptrOtherLine.getLineId() == ptrCurrLine.getLineId()
                                    && ptrOtherLine.getSegmentIdsBetweenStops().contains(iCurrSegment)) {
                                bSegmentOnOtherRoute = true;
                            }
                        }
                        // j is an int, so remove(j) removes by index, not by value. The break
                        // right after the removal means the shifted indexes are never read.
                        for (int j = 0; !bSegmentOnOtherRoute && j < listLinesToSegment.size(); j++) {
                            if (listLinesToSegment.get(j) == ptrCurrLine.getLineId()) {
                                // Remove the line from the 'positive segment - line' mapping
                                listLinesToSegment.remove(j);
                                break;
                            }
                        }
                        // The stop pair for this position is stops iStopCount and iStopCount+1,
                        // the same key step 3.5 built. A fake ID already made for that direction
                        // is reused, so routes sharing the pair still share one segment.
                        int iFirstStopId = ptrCurrLine.getStopIDs().get(iStopCount);
                        int iSecondStopId = ptrCurrLine.getStopIDs().get(iStopCount + 1);
                        String strKey = iFirstStopId + "#" + iSecondStopId;
                        if (hashStopIdsToFakeSegments.containsKey(strKey)) {
                            ptrCurrLine.getSegmentIdsBetweenStops().set(iStopCount, hashStopIdsToFakeSegments.get(strKey));
                            addLineToSegmentList(hashStopIdsToFakeSegments.get(strKey), ptrCurrLine.getLineId());
                        } else {
                            // A new fake ID comes from the same countdown as step 3.5, so fake IDs
                            // stay unique across both steps.
                            hashStopIdsToFakeSegments.put(strKey, iNextFakeSegmentId);
                            ptrCurrLine.getSegmentIdsBetweenStops().set(iStopCount, iNextFakeSegmentId);
                            addLineToSegmentList(iNextFakeSegmentId, ptrCurrLine.getLineId());
                            iNextFakeSegmentId--;
                        }
                    }
                } // for
            }
        }

        // Releases the stop-pair map before the link tables are read into memory.
        hashStopsPlusSegment.clear();
        hashStopsPlusSegment = null;

        // #######################################################################
        // 4. Collect Link Sequence for Segments
        // #######################################################################
        lStartTime = System.currentTimeMillis();
        // First: Read All Segments in a HashMap in order of "Segment id and Link
        // sequence".
        // If for a line we have real links then collect them.
        String strCollectAllSegments = " SELECT "
                + "  * "
                + " FROM "
                + "  STL_LINKS "
                + " ORDER BY "
                + "  SEGMENT_ID "
                + "  ,SEQ_NUM ";
        // Maps each segment ID to its link IDs in SEQ_NUM order. The ORDER BY above is what lets
        // one pass group the rows by segment.
        HashMap<Integer, List<Integer>> hashSegmentsWithLinks = new HashMap<Integer, List<Integer>>();
        int iOldSegmentID = -1;
        int iNewSegmentID = -1;
        List<Integer> listLinksOfSegment = null;
        try (PreparedStatement ptrPrepStmt = map.prepareForAnyDB(strCollectAllSegments);
                ResultSet rs = ptrPrepStmt.executeQuery();) {
            while (rs.next()) {
                iNewSegmentID = rs.getInt("SEGMENT_ID");

                // Same grouping as in step 3: a list is stored when the segment ID changes, and
                // the first row opens the first list.
                if (iOldSegmentID != iNewSegmentID || listLinksOfSegment == null) {
                    // If not first time around the while loop
                    if (listLinksOfSegment != null) {
                        hashSegmentsWithLinks.put(iOldSegmentID, listLinksOfSegment);
                    }
                    listLinksOfSegment = new ArrayList<Integer>();
                    iOldSegmentID = iNewSegmentID;
                }
                listLinksOfSegment.add(rs.getInt("LINK_ID"));
            }
            // Add the last part.
            if (iOldSegmentID != -1) {
                hashSegmentsWithLinks.put(iOldSegmentID, listLinksOfSegment);
            }
        }

        // Only positive segments get links, and after step 3.7 they belong to routes with no fake
        // segments. These links carry no geometry (null), as only their IDs are written next. A
        // real segment with no STL_LINKS rows adds nothing.
        for (TransitLine ptrCurrLine : listTransitLines) {
            for (iStopCount = 0; iStopCount < ptrCurrLine.getSegmentIdsBetweenStops().size(); iStopCount++) {
                int iSegmentId = ptrCurrLine.getSegmentIdsBetweenStops().get(iStopCount);
                if (iSegmentId > 0) {
                    // Only real (positive) segments have links in STL_LINKS
                    List<Integer> listLinks = hashSegmentsWithLinks.get(iSegmentId);
                    if(listLinks != null) {
                        for (int iLinkId : listLinks) {
                            ptrCurrLine.addRouteLink(iSegmentId, new MapDisplayObjectRoadLink(iLinkId, null, null,
                                    Integer.toString(iLinkId)));
                        }
                    }
                }
            }
        }
        // Releases the segment-to-links map; the links needed from it now sit in the TransitLine
        // objects.
        hashSegmentsWithLinks.clear();
        hashSegmentsWithLinks = null;

        // Second: Write Link Sequence to a table.
        map.sqlUpdateIgnoreErrors("DROP TABLE TMP_TRANSIT_LINK_SEQ");
        // One row per link of a real route, with the link's position along the whole route.
        String strCreateLinkSeqTable = " CREATE TABLE TMP_TRANSIT_LINK_SEQ ("
                + "  LINE_ID NUMBER(10) "
                + "  ,ROUTE_ID NUMBER(10) "
                + "  ,LINKS_SEQ_NUM NUMBER(10) "
                + "  ,LINK_ID NUMBER(10) "
                + "  )";
        map.sqlUpdate(strCreateLinkSeqTable);
        String strInsertIntoLinkSeqTable = " INSERT INTO TMP_TRANSIT_LINK_SEQ (LINE_ID, ROUTE_ID, LINKS_SEQ_NUM, LINK_ID) "
                + " VALUES  (?, ?, ?, ?) ";
        int iLinkCount;
        try (PreparedStatement ptrPrepStmt = map.prepareForAnyDB(strInsertIntoLinkSeqTable);) {
            for (TransitLine ptrCurrLine : listTransitLines) {
                // Step 3.7 leaves no route holding both signs, so the first segment's sign decides
                // whether the route is real; fake routes and routes with no segments write nothing
                // here. Positions run across segments: a first segment with links 11, 12, 13 and a
                // second with 20, 21 give LINKS_SEQ_NUM 0 to 4.
                if (!ptrCurrLine.getSegmentIdsBetweenStops().isEmpty() && ptrCurrLine.getSegmentIdsBetweenStops().get(0) > 0) {
                    iLinkCount = 0;
                    for (int iSegmentId : ptrCurrLine.getSegmentIdsBetweenStops()) {
                        List<MapDisplayObjectRoadLink> listRouteLinks = ptrCurrLine.getRouteLinks(iSegmentId);
                        if(listRouteLinks != null) {
                            for (int iSegLinkCount = 0; iSegLinkCount < listRouteLinks.size(); iSegLinkCount++) {
                                ptrPrepStmt.setInt(1, ptrCurrLine.getLineId());
                                ptrPrepStmt.setInt(2, ptrCurrLine.getRouteId());
                                ptrPrepStmt.setInt(3, iLinkCount);
                                ptrPrepStmt.setInt(4, listRouteLinks.get(iSegLinkCount).linkId);
                                ptrPrepStmt.addBatch();
                                iLinkCount++;
                            }
                        }
                    }
     
                    // The batch is sent once per real route, so it never holds more than one
                    // route's links.
                    ptrPrepStmt.executeBatch();
                }
            }
            map.commit();
        }
        // The index matches the join on line, route and link in the real-segment insert of step 5.
        strCreateIndex = "CREATE INDEX IDX_TLS_LINE_ROUTE_LINK on TMP_TRANSIT_LINK_SEQ (LINE_ID, ROUTE_ID, LINK_ID)";
        map.sqlUpdate(strCreateIndex);
        lEndTime = System.currentTimeMillis();
        System.out.println("4. Collect Link Sequence for Segments: " + ((lEndTime - lStartTime) / 1000) + "s");
      
        // #######################################################################
        // 5. Create final table with all info for Line Draw order, Line paint
        // order, Line shift for Lines on same road, fake links (missing
        // geometry).
        // #######################################################################
        lStartTime = System.currentTimeMillis();
        map.sqlUpdateIgnoreErrors("DROP TABLE TMP_TRANSIT_FINAL_FAKE");
        // The fake table holds one row per coordinate of each fake link. The real table holds only
        // link references; the final query takes their geometry from STL_LINK_GEOMETRY.
        String strCreateFinalFakeTable = " CREATE TABLE TMP_TRANSIT_FINAL_FAKE ("
                + "  LINE_ID NUMBER(10) "
                + "  ,ROUTE_ID NUMBER(10) "
                + "  ,SEGMENT_ID NUMBER(10) "
                + "  ,LINKS_SEQ_NUM NUMBER(10) "
                + "  ,LINK_ID NUMBER(10) "
                + "  ,COORD_SEQ_NUM NUMBER(10) "
                + "  ,LAT NUMBER(10) "
                + "  ,LON NUMBER(10) "
                + "  ,Z_COORD NUMBER(10) "
                + "  ,TUNNEL CHAR(1) "
                + "  ,GROUNDLEVEL CHAR(10) "
                + "  )";
        map.sqlUpdate(strCreateFinalFakeTable);
        map.sqlUpdateIgnoreErrors("DROP TABLE TMP_TRANSIT_FINAL_REAL");
        String strCreateFinalRealTable = " CREATE TABLE TMP_TRANSIT_FINAL_REAL ("
                + "  LINE_ID NUMBER(10) "
                + "  ,ROUTE_ID NUMBER(10) "
                + "  ,SEGMENT_ID NUMBER(10) "
                + "  ,LINKS_SEQ_NUM NUMBER(10) "
                + "  ,LINK_ID NUMBER(10) "
                + "  )";
        map.sqlUpdate(strCreateFinalRealTable);

        iLinkCount = 0;
        // Fake link IDs start at -1 and count down across all routes. They are a separate series
        // from fake segment IDs, which start at -2.
        int iFakeLinkId = -1;
        int iFakeCount = 0;
        int iRealCount = 0;
        
        // Runs once per real segment of a route, with line, route and segment as parameters. The
        // DCT_ROUTE join only narrows to the given line and route, and TMP_TRANSIT_LINK_SEQ
        // supplies each link's position along the route. A link that occurs twice in that route's
        // sequence matches both positions.
        strInsertIntoTable = " INSERT INTO TMP_TRANSIT_FINAL_REAL (LINE_ID, ROUTE_ID, SEGMENT_ID, LINKS_SEQ_NUM, LINK_ID) "
                + " SELECT "
                + "  DR.LINE_ID "
                + " ,DR.ROUTE_ID "
                + " ,SLS.SEGMENT_ID  "
                + " ,TTLS.LINKS_SEQ_NUM "
                + " ,SLS.LINK_ID"
                + " FROM "
                + "   STL_LINKS SLS "
                + "  INNER JOIN DCT_ROUTE DR on DR.LINE_ID = ? and DR.ROUTE_ID = ?  "
                + "  INNER JOIN TMP_TRANSIT_LINK_SEQ TTLS on TTLS.LINE_ID = DR.LINE_ID and TTLS.ROUTE_ID = DR.ROUTE_ID and TTLS.LINK_ID = SLS.LINK_ID"
                + " WHERE "
                + "  SLS.SEGMENT_ID = ? ";
        try (PreparedStatement ptrPrepStmtInsertRealLine = map.prepareForAnyDB(strInsertIntoTable);) {
         
            strInsertIntoTable = " INSERT INTO TMP_TRANSIT_FINAL_FAKE (LINE_ID, ROUTE_ID, SEGMENT_ID, LINKS_SEQ_NUM, LINK_ID, COORD_SEQ_NUM, LAT, LON, Z_COORD) "
                    + " VALUES  (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            try (PreparedStatement ptrPrepStmtInsertFakeLine = map.prepareForAnyDB(strInsertIntoTable);) {
                
                MapDisplayObjectPoint ptrStopPoint1;
                MapDisplayObjectPoint ptrStopPoint2;
                
                for (int iTransitLineCount = 0; iTransitLineCount < listTransitLines.size(); iTransitLineCount++) {
                    TransitLine ptrCurrLine = listTransitLines.get(iTransitLineCount);
                    // iLastSegmentId ends as the route's last segment ID; for a route with no
                    // segments it stays -1.
                    int iLastSegmentId = -1;
                    for (iStopCount = 0; iStopCount < ptrCurrLine.getSegmentIdsBetweenStops().size(); iStopCount++) {
                        iLastSegmentId = ptrCurrLine.getSegmentIdsBetweenStops().get(iStopCount);
                        // Each fake segment gets one link drawn straight from stop iStopCount to
                        // stop iStopCount+1. Its geometry is six values: lat, lon and z of each
                        // stop, in degrees.
                        if (iLastSegmentId < 0) {
                            // this is a fake link, we have to create the geometry for this link:
                            ptrStopPoint1 = ptrCurrLine.getStopDisplayCoordinate().get(iStopCount);
                            ptrStopPoint2 = ptrCurrLine.getStopDisplayCoordinate().get(iStopCount + 1);
                            double[] dLatLonZ = {ptrStopPoint1.latLonZ[0], ptrStopPoint1.latLonZ[1], ptrStopPoint1.latLonZ[2],
                                ptrStopPoint2.latLonZ[0], ptrStopPoint2.latLonZ[1], ptrStopPoint2.latLonZ[2]};
                            MapDisplayObjectRoadLink ptrFakeLink = new MapDisplayObjectRoadLink(iFakeLinkId, dLatLonZ, null, "FakeLink_" + iFakeLinkId);
                            iFakeLinkId--;
                            ptrCurrLine.addRouteLink(iLastSegmentId, ptrFakeLink);
                        }
                    } // for

                    // For a one-segment route, a negative segment whose first link has a name not
                    // starting with "Fake" goes to the real branch by setting iLastSegmentId to 0.
                    // Every fake link made above is named "FakeLink_" plus its ID, so those links
                    // do not pass this check.
                    if(ptrCurrLine.getSegmentIdsBetweenStops().size() == 1) {
                        if(iLastSegmentId < 0 
                                && ptrCurrLine.getRouteLinks(ptrCurrLine.getSegmentIdsBetweenStops().get(0)) != null
                                && ptrCurrLine.getRouteLinks(ptrCurrLine.getSegmentIdsBetweenStops().get(0)).size() > 0
                                && ptrCurrLine.getRouteLinks(ptrCurrLine.getSegmentIdsBetweenStops().get(0)).get(0).name != null
                                && !ptrCurrLine.getRouteLinks(ptrCurrLine.getSegmentIdsBetweenStops().get(0)).get(0).name.startsWith("Fake")
                                ) {
                            // If we have ONE segment only and its first link is not a fake link then force to write it as real geometry.
                            iLastSegmentId = 0;
                        }
                    }
                    
                    // Process fake links (using ptrPrepStmtInsertFakeLine PreparedStatement) if the last segment is fake:
                    if (iLastSegmentId < 0) {
                        // The last segment's sign picks the branch, and since step 3.7 it matches
                        // every segment of the route. A route with no segments also lands here
                        // with -1, and its empty loop writes nothing. LINKS_SEQ_NUM restarts at 0
                        // for each route.
                        iLinkCount = 0;
                        for (int iSegmentId : ptrCurrLine.getSegmentIdsBetweenStops()) {
                            // Every segment of a fake route received a fake link in the loop
                            // above, so a list is present here. A null link, or a link without
                            // geometry, stops the whole compile with an exception.
                            for (int iSegLinkCount = 0; iSegLinkCount < ptrCurrLine.getRouteLinks(iSegmentId).size(); iSegLinkCount++) {
                                MapDisplayObjectRoadLink ptrLink = ptrCurrLine.getRouteLinks(iSegmentId).get(iSegLinkCount);
                                if (ptrLink == null) {
                                    throw new Exception("Fake Link is null.");
                                } else if (ptrLink.latLonZ == null) {
                                    throw new Exception("No Link Geometry on Link " + ptrLink.linkId);
                                } else {
                                    // latLonZ holds lat, lon, z triples, so i / 3 is the
                                    // coordinate index: 0 and 1 for a fake link. Degrees are
                                    // multiplied back to 1/100000 units and rounded to int.
                                    for (int i = 0; i < ptrLink.latLonZ.length; i += 3) {
                                        // All coordinate rows of one link share its LINK_ID and
                                        // LINKS_SEQ_NUM. iLinkCount rises once per link, after its
                                        // coordinates are queued, so links are numbered 0, 1, 2
                                        // along the route.
                                        ptrPrepStmtInsertFakeLine.setInt(1, ptrCurrLine.getLineId());
                                        ptrPrepStmtInsertFakeLine.setInt(2, ptrCurrLine.getRouteId());
                                        ptrPrepStmtInsertFakeLine.setInt(3, iSegmentId);
                                        ptrPrepStmtInsertFakeLine.setInt(4, iLinkCount);
                                        ptrPrepStmtInsertFakeLine.setInt(5, ptrLink.linkId);
                                        ptrPrepStmtInsertFakeLine.setInt(6, i / 3);
                                        ptrPrepStmtInsertFakeLine.setInt(7, (int) Math.round(ptrLink.latLonZ[i] * 100000));
                                        ptrPrepStmtInsertFakeLine.setInt(8, (int) Math.round(ptrLink.latLonZ[i + 1] * 100000));
                                        ptrPrepStmtInsertFakeLine.setInt(9, (int) (ptrLink.latLonZ[i + 2]));
                                        ptrPrepStmtInsertFakeLine.addBatch();
                                        iFakeCount++;
                                        // Batches are sent every 1000 rows to bound their size,
                                        // and the counter restarts at 0. Rows still queued when
                                        // the route loop ends are sent after it.
                                        if ((iFakeCount % 1000) == 0) {
                                            ptrPrepStmtInsertFakeLine.executeBatch();
                                            iFakeCount = 0;
                                        }
                                    }
                                    iLinkCount++;
                                }
                            } // for
                        } // for iSegmentId
                    } else {
                        // Insert real links of all segments of the line:
                        for(int i = 0; i < ptrCurrLine.getSegmentIdsBetweenStops().size(); i++) {
                            // Each segment queues one entry. The INSERT ... SELECT expands it into
                            // one row per link of that segment that also appears in the route's
                            // link sequence, so a route with no TMP_TRANSIT_LINK_SEQ rows gets
                            // nothing.
                            ptrPrepStmtInsertRealLine.setInt(1, ptrCurrLine.getLineId());
                            ptrPrepStmtInsertRealLine.setInt(2, ptrCurrLine.getRouteId());
                            ptrPrepStmtInsertRealLine.setInt(3, ptrCurrLine.getSegmentIdsBetweenStops().get(i));
                            ptrPrepStmtInsertRealLine.addBatch();
                            iRealCount++;
                            
                            // Same 1000-entry threshold and reset as the fake batch, counted
                            // separately.
                            if ((iRealCount % 1000) == 0) {
                                ptrPrepStmtInsertRealLine.executeBatch();
                                iRealCount = 0;
                            }
                        }
                    }
                } // for transit line count
                // Sends what is left in each batch; a counter of 0 means that batch was just sent
                // or never used.
                if (iFakeCount > 0) {
                    ptrPrepStmtInsertFakeLine.executeBatch();
                }
                if (iRealCount > 0) {
                    ptrPrepStmtInsertRealLine.executeBatch();
                }
            }
        } // insert real line
        map.commit();
        
        // The route objects are no longer needed; every later step reads the tables.
        listTransitLines.clear();
        listTransitLines = null;
        // These indexes serve the final query: line and route for the shift and name joins,
        // LINK_ID for the joins to STL_LINK and its geometry.
        strCreateIndex = "CREATE INDEX IDX_TFF_LINE_ROUTE on TMP_TRANSIT_FINAL_FAKE (LINE_ID, ROUTE_ID)";
        map.sqlUpdate(strCreateIndex);
        strCreateIndex = "CREATE INDEX IDX_TFR_LINE_ROUTE on TMP_TRANSIT_FINAL_REAL (LINE_ID, ROUTE_ID)";
        map.sqlUpdate(strCreateIndex);
        strCreateIndex = "CREATE INDEX IDX_TFR_LINK on TMP_TRANSIT_FINAL_REAL (LINK_ID)";
        map.sqlUpdate(strCreateIndex);
        lEndTime = System.currentTimeMillis();
        System.out.println("5. Create final table with all info: " + ((lEndTime - lStartTime) / 1000) + "s");
        
        // #######################################################################
        // 7. Populate Shift table
        // #######################################################################
        map.sqlUpdateIgnoreErrors("DROP TABLE TMP_TRNST_SEG_SHIFT");
        // SEGMENT_SHIFT keeps one decimal place, which holds half steps such as 0.5 and -0.5.
        map.sqlUpdate("CREATE TABLE TMP_TRNST_SEG_SHIFT (SEGMENT_ID NUMBER(10), LINE_ID NUMBER(10), SEGMENT_SHIFT NUMBER(10,1))");

        double dShiftBegin = 0;
        // The keys include both real and fake segments. A real segment whose line list was emptied
        // in step 3.7 yields no rows.
        Set<Integer> setSegmentIds = m_hashSegmentIdUsedByLine.keySet();
        Integer[] ptrSegIds = setSegmentIds.toArray(new Integer[setSegmentIds.size()]);
        List<Integer> listLineIds = null;
        int iSegmentId = -1;
        String strInsertIntoSegShift = "INSERT INTO TMP_TRNST_SEG_SHIFT (SEGMENT_ID, LINE_ID, SEGMENT_SHIFT) VALUES (?, ?, ?)";
        try (PreparedStatement ptrPreparedStmtSegShift = map.prepareForAnyDB(strInsertIntoSegShift);) {
            for (int i = 0; i < ptrSegIds.length; i++) {
                iSegmentId = ptrSegIds[i].intValue();
                listLineIds = m_hashSegmentIdUsedByLine.get(iSegmentId);
                // Lines are sorted by ascending ID, so on each segment the lowest ID gets the
                // largest shift, the same on every run. Shifts start at (count - 1) / 2 and drop
                // by 1: three lines get 1.0, 0.0 and -1.0, two get 0.5 and -0.5, one gets 0.
                Collections.sort(listLineIds, COMPARATOR_LESS_THEN);
                int iCount = listLineIds.size();
                // Shifts are centred around 0 and decrease by 1 per line
                dShiftBegin = iCount * 0.5 - 0.5;
                for(int iLineCount = 0; iLineCount < listLineIds.size(); iLineCount++) {
                    ptrPreparedStmtSegShift.setInt(1, iSegmentId);
                    ptrPreparedStmtSegShift.setInt(2, listLineIds.get(iLineCount).intValue());
                    ptrPreparedStmtSegShift.setDouble(3, dShiftBegin);
                    dShiftBegin -= 1.0f;
                    ptrPreparedStmtSegShift.addBatch();
                }
            }

            // All shift rows go in one batch, sent after every segment has been queued.
            ptrPreparedStmtSegShift.executeBatch();
        }
        map.commit();
        strCreateIndex = "CREATE INDEX IDX_TSS_SEG_LINE on TMP_TRNST_SEG_SHIFT (SEGMENT_ID, LINE_ID)";
        map.sqlUpdate(strCreateIndex);
        // Cleared after its last use; a new call to compilePrepare builds it again in step 3.5.
        m_hashSegmentIdUsedByLine.clear();
        m_hashSegmentIdUsedByLine = null;

        // #######################################################################
        // 8. Prepare and Return the MapObjectQuery for the compiler.
        // #######################################################################
        String strQuery = " SELECT "
                + "   SRC.LINE_ID "
                + "   ,SRC.ROUTE_ID "
                + "   ,SRC.LAT "
                + "   ,SRC.LON "
                + "   ,SRC.LINE_NUM "
                + "  ,SRC.LINK_ID "
                + "   ,SRC.SEGMENT_SHIFT "
                + "   ,SRC.FEATURE_TYPE "
                + "   ,SRC.FEATURE_TYPE "
                + "   ,SRC.LINE_NAME "
                + "   ,SRC.COMPANY_NAME "
                + "   ,SRC.SYSTEM_NAME "
                + "   ,SRC.COLOUR_KEY "
                + "   ,SRC.COLOUR_KEY_DASHED "
                + "   ,SRC.GROUNDLEVEL "
                + "   ,SRC.TUNNEL "
                + "  FROM"
                + " ( "
                + " SELECT "
                + "   TTF.LINE_ID "
                + "   ,TTF.ROUTE_ID "
                + "   ,TTF.LAT "
                + "   ,TTF.LON "
                + "   ,((TTF.LINE_ID * 10036908 + TTF.ROUTE_ID) * 4000) + TTF.LINKS_SEQ_NUM AS LINE_NUM "
                + "   ,TTF.LINK_ID "
                + "   ,TTF.LINKS_SEQ_NUM "
                + "   ,TSS.SEGMENT_SHIFT "
                + "   ,TTF.COORD_SEQ_NUM "
                + "  ,TTN.FEATURE_TYPE "
                + "   ,TTN.LINE_NAME "
                + "   ,TTN.COMPANY_NAME "
                + "   ,TTN.SYSTEM_NAME "
                + "   ,TTN.COLOUR_KEY "
                + "   ,TTN.COLOUR_KEY_DASHED "
                + "   ,TTF.GROUNDLEVEL "
                + "   ,TTF.TUNNEL "
                + " FROM "
                + "   TMP_TRANSIT_FINAL_FAKE TTF "
                + "  INNER JOIN TMP_TRANSIT_NAMES TTN on TTN.LINE_ID = TTF.LINE_ID "
                + "   INNER JOIN TMP_TRNST_SEG_SHIFT TSS on TSS.LINE_ID = TTF.LINE_ID AND TTF.SEGMENT_ID = TSS.SEGMENT_ID "
                + " UNION ALL "
                + " SELECT "
                + "   TTF.LINE_ID "
                + "   ,TTF.ROUTE_ID "
                + "   ,SLG.LAT "
                + "   ,SLG.LON "
                + "   ,((TTF.LINE_ID * 10036908 + TTF.ROUTE_ID) * 4000) + TTF.LINKS_SEQ_NUM AS LINE_NUM "
                + "  ,TTF.LINK_ID "
                + "   ,TTF.LINKS_SEQ_NUM "
                + "   ,TSS.SEGMENT_SHIFT "
                + "   ,SLG.SEQ_NUM AS COORD_SEQ_NUM "
                + "  ,TTN.FEATURE_TYPE "
                + "   ,TTN.LINE_NAME "
                + "   ,TTN.COMPANY_NAME "
                + "   ,TTN.SYSTEM_NAME "
                + "   ,TTN.COLOUR_KEY "
                + "   ,TTN.COLOUR_KEY_DASHED "
                + "   ,SL.GROUNDLEVEL "
                + "   ,SL.TUNNEL "
                + " FROM "
                + "   TMP_TRANSIT_FINAL_REAL TTF "
                + "  INNER JOIN STL_LINK SL ON SL.LINK_ID = TTF.LINK_ID "
                + "  INNER JOIN STL_LINK_GEOMETRY SLG ON SLG.LINK_ID = SL.LINK_ID "
                + "  INNER JOIN TMP_TRANSIT_NAMES TTN on TTN.LINE_ID = TTF.LINE_ID "
                + "   INNER JOIN TMP_TRNST_SEG_SHIFT TSS on TSS.LINE_ID = TTF.LINE_ID AND TTF.SEGMENT_ID = TSS.SEGMENT_ID "
                + "  ) SRC "
                + "  ORDER BY "
                + "   SRC.LINE_ID "
                + "   ,SRC.ROUTE_ID "
                + "   ,SRC.LINE_NUM "
                + "   ,SRC.LINKS_SEQ_NUM "
                + "   ,SRC.COORD_SEQ_NUM";
        return new MapObjectQuery(map,
                strQuery, layersToCompile, true, false, true, tempDir);
    }

    /**
     * Drops the temporary indexes and tables.<br>
     */
    @Override
    public void compileFinish() throws Exception {
        // Here we have to clean up the temporary tables.
        map.sqlUpdateIgnoreErrors("DROP INDEX IDX_TTN_LINE");
        map.sqlUpdateIgnoreErrors("DROP INDEX IDX_TLS_LINE_ROUTE_LINK");
        map.sqlUpdateIgnoreErrors("DROP INDEX IDX_TFR_LINK");
        map.sqlUpdateIgnoreErrors("DROP INDEX IDX_TFR_LINE_ROUTE");
        map.sqlUpdateIgnoreErrors("DROP INDEX IDX_TFF_LINE_ROUTE");
        map.sqlUpdateIgnoreErrors("DROP INDEX IDX_TSS_SEG_LINE");

        // Every table dropped here is also dropped before being recreated in compilePrepare, so a
        // run that stops midway does not block the next one.
        map.sqlUpdateIgnoreErrors("DROP TABLE TMP_TRANSIT_ROUTE_STOPS");
        map.sqlUpdateIgnoreErrors("DROP TABLE TMP_STOP_ID_COMBINATIONS");
        map.sqlUpdateIgnoreErrors("DROP TABLE TMP_TRANSIT_LINK_SEQ");
        map.sqlUpdateIgnoreErrors("DROP TABLE TMP_TRANSIT_FINAL_REAL");
        map.sqlUpdateIgnoreErrors("DROP TABLE TMP_TRANSIT_FINAL_FAKE");
        map.sqlUpdateIgnoreErrors("DROP TABLE TMP_TRNST_SEG_SHIFT");
    }

    /**
     * Each line appears at most once per segment, however many routes or stop pairs of that line
     * use it. The list is created on the segment's first use. contains boxes the int and compares
     * by value.
     */
    private void addLineToSegmentList(int iSegmentId, int iLineId) {
        if (m_hashSegmentIdUsedByLine.get(iSegmentId) != null) {
            List<Integer> listLines = m_hashSegmentIdUsedByLine.get(iSegmentId);
            if (!listLines.contains(iLineId)) {
                listLines.add(Integer.valueOf(iLineId));
            }
        } else {
            List<Integer> listLines = new ArrayList<Integer>();
            listLines.add(Integer.valueOf(iLineId));
            m_hashSegmentIdUsedByLine.put(iSegmentId, listLines);
        }
    }
    
    /**
     * Orders line IDs from lowest to highest; step 7 uses it so shifts are assigned in the same
     * order each run.
     */
    private static Comparator<Integer> COMPARATOR_LESS_THEN = new Comparator<Integer>() {
        @Override
        public int compare(Integer iObj1, Integer iObj2) {
            if (iObj1 < iObj2) {
                return -1;
            } else if (iObj1 == iObj2) {
                return 0;
            }
            return 1;
        }

    };
}
