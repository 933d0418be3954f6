package com.velvorix.rdf_psf_lite_compiler.transit;

import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

/**
 * Compiles the transit stops display layer.
 */
public class CompileTransitStopsDisplayLayer extends LayersCompiler {

	/*
	 * @see com.velvorix.rdf_psf_lite.compiler.LayersCompiler#compilePrepare(java.lang.String[],  java.lang.String)
	 */
	@Override
	public MapObjectQueryInterface  compilePrepare(String[] astrFileRootDirectories, String tempDir) throws Exception  {

		// RDF contains no Public Transport tables. Layers will not be compiled
		if (!map.tableExistsAndNotEmpty("DCT_LINE")) {
			// Without transit data, the output table is still recreated empty with the layer's
			// columns, and null is returned instead of a query. The drop ignores errors because
			// the table may not exist yet.
			log.warn("RDF contains no Public Transport tables. Layers will not be compiled.");
			map.sqlUpdateIgnoreErrors("drop table " + layersToCompile[0].tableName);
			map.sqlUpdate("CREATE TABLE " + layersToCompile[0].tableName + " ( " +
					" TILED_KEY NUMBER(20) " +
					" ,STOP_ID NUMBER(10) " +
					" ,FEATURE_TYPE NUMBER(10) " +
					" ,STOP_GROUP_ID NUMBER(10) " +
					" ,STOP_NAME VARCHAR(100) " +
					" ,STOP_GROUP_NAME VARCHAR(100) " +
					" ,LAT VARCHAR(4000)  " +
					" ,LON VARCHAR(4000))"
					);
			return null;
		}

		long	lStartTime;
		long	lEndTime;

		//
		// -- Transit stop display layer
		//
		lStartTime = System.currentTimeMillis();

		// Delete if exists
		map.sqlUpdateIgnoreErrors("DROP INDEX IDX_TTN_STOP");
		// Dropping the temp table first, ignoring errors, lets a rerun after an interrupted run
		// create it again.
		map.sqlUpdateIgnoreErrors("DROP TABLE TMP_STOP_NAMES");
        //
        // Collect All Stop Id to Stop Name Mappings
        //
		String strCreateNamesTable =
				  "CREATE TABLE TMP_STOP_NAMES ( "
				+ "\tSTOP_ID NUMBER(10) "
				+ "\t,STOP_GROUP_ID NUMBER(10) "
				+ "\t,STOP_NAME VARCHAR(100) "
				+ "\t,STOP_GROUP_NAME VARCHAR(100) "
				+ "\t) "
				;
		map.sqlUpdate(strCreateNamesTable);

		String strInsertIntoTable =
			"\tINSERT INTO TMP_STOP_NAMES (STOP_ID, STOP_GROUP_ID, STOP_NAME, STOP_GROUP_NAME) "
			+ "\tSELECT "
			+ "\t  DISTINCT "
			+ "\t  DS.STOP_ID "
			+ "\t  , DSGM.STOP_GROUP_ID "
			+ "\t  , DSNS.NAME AS STOP_NAME "
			+ "\t  , DSGNS.NAME AS STOP_GROUP_NAME "
			+ "\tFROM "
			+ "\t  DCT_STOP DS "
			+ "\t  INNER JOIN DCT_STOP_NAME DSNS ON DSNS.STOP_ID = DS.STOP_ID "
			+ "\t  LEFT OUTER JOIN DCT_STOP_GROUP_MEMBER DSGM ON DSGM.STOP_ID = DS.STOP_ID "
			+ "\t  LEFT OUTER JOIN DCT_STOPGROUP_NAME DSGNS ON DSGNS.STOPGROUP_ID = DSGM.STOP_GROUP_ID AND DSGNS.IS_EXONYM = 'N' AND DSGNS.NAME_TYPE = 'B' AND DSGNS.IS_EXONYM = 'N' "
			+ " WHERE  " + "\t\tDSNS.IS_EXONYM = 'N' "
			+ "  \tAND DSNS.NAME_TYPE = 'B' "
			+ "  \tAND DSNS.IS_EXONYM = 'N'  "
			;

		// DISTINCT collapses repeated stop/group/name/group-name rows. A stop that belongs to
		// several groups still yields one row per group, with that group's id and name. The commit
		// makes the rows visible before the index is built and the layer query runs.
		map.sqlUpdate(strInsertIntoTable);
		map.commit();

		String strCreateIndex = "CREATE INDEX IDX_TSN_STOP on TMP_STOP_NAMES (STOP_ID)";
		// Supports the join on STOP_ID in the query below.
		map.sqlUpdate(strCreateIndex);

		//
		// Gather Stop information
		//

		lEndTime = System.currentTimeMillis();
		System.out.println("1. Collect Names: " + (lEndTime - lStartTime) /1000 + "s");

		// The trailing comments number the column positions, so keep this order. The inner join
		// drops stops without a collected name. Stops with no group get a null STOP_GROUP_ID; the
		// group member row is the one of the collected name row's group.
		String strQuery =
			 " SELECT "
			+ "  DS.STOP_ID "				// 0
			+ "  ,10 AS FEATURE_TYPE "		// 1
			+ "  ,10 AS FEATURE_TYPE "		// 2
			+ "  ,DSGM.STOP_GROUP_ID "		// 3
			+ "  ,DS.DISPLAY_LAT as LAT "	// 4
			+ "  ,DS.DISPLAY_LON as LON "	// 5
			+ "  ,TTN.STOP_NAME "			// 6
			+ "  ,TTN.STOP_GROUP_NAME "	// 7
			+ " FROM "
			+ "  DCT_STOP DS "
			+ "  INNER JOIN TMP_STOP_NAMES TTN ON TTN.STOP_ID = DS.STOP_ID "
			+ "\t LEFT OUTER JOIN DCT_STOP_GROUP_MEMBER DSGM ON DSGM.STOP_ID = DS.STOP_ID AND DSGM.STOP_GROUP_ID = TTN.STOP_GROUP_ID "
			;
		return new MapObjectQuery(map, strQuery, layersToCompile, true, false, true, tempDir);
	}

	/*
	 * @see com.velvorix.rdf_psf_lite.compiler.LayersCompiler#compileFinish()
	 */
	@Override
	public void compileFinish() throws Exception {
		// Ignores errors because compilePrepare may have returned early without creating these.
		map.sqlUpdateIgnoreErrors("DROP INDEX IDX_TSN_STOP");
		map.sqlUpdateIgnoreErrors("DROP TABLE TMP_STOP_NAMES");
	}
}
