/*
 * Tests of the shared compile rules against a database that is reset before each test, with a Map
 * opened on it and closed after. The first two tests call the Map's SQL translation and its
 * error-ignoring update directly. The compile tests build a compiler through compilerOf and pass a
 * MapObjectQuery over literal SQL rows straight to compile(). They then read the layer table back
 * through TestDatabase.rows as pipe-separated columns with comma-separated coordinate lists.
 */
package com.velvorix.rdf_psf_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite_compiler.TestDatabase;

/**
 * The rules that every compiler rests on: SQL translation, ignored errors, and how compile() groups,
 * tiles, keys and skips the objects of a query.
 */
public class CompileRulesTest {

	/**
	 * JUnit gives each test a fresh directory, which is passed to every MapObjectQuery as its
	 * temporary directory.
	 */
	@TempDir
	Path temp;
	private Map map;

	@BeforeEach
	public void open() throws Exception {
		// The reset comes before openMap, so the map is opened on the fixture state and not on
		// what an earlier test compiled.
		TestDatabase.reset();
		map = TestDatabase.openMap();
	}

	@AfterEach
	public void close() throws Exception {
		map.close();
	}

	@Test
	public void oracleStatementsAreTranslatedForPostgreSQL() throws Exception {
		// The expected text shows that the leading space and the trailing semicolon are dropped,
		// and that CHAR and BYTE size qualifiers and CLOB are translated. NUMBER_OF_AXLES also
		// shows that a column name that only contains NUMBER is kept as it is.
		assertEquals("create table T (A NUMERIC(10), B NUMERIC(10, 1), C NUMERIC, D VARCHAR(20), E VARCHAR(8), F CHAR(1), G TEXT, NUMBER_OF_AXLES NUMERIC(2))",
				map.translate(" create table T (A NUMBER(10), B NUMBER(10, 1), C NUMBER, D VARCHAR2(20 CHAR), E VARCHAR2(8), F CHAR(1 BYTE), G CLOB, NUMBER_OF_AXLES NUMBER(2)); "));
	}

	@Test
	public void anIgnoredErrorLeavesTheTransactionUsable() throws Exception {
		// With auto-commit off, the failed drop and the create share one transaction, and
		// PostgreSQL rejects further statements in a transaction after an error; the create and
		// the commit only pass if the ignored error did not leave it in that state.
		map.getDatabaseConnection().setAutoCommit(false);
		map.sqlUpdateIgnoreErrors("drop table NO_SUCH_TABLE");
		map.sqlUpdate("create table RDFPL_TEST_T (A NUMBER(1))");
		map.commit();
		// The table list is read again so that tableExists sees the new table, which is asked for
		// by the lower-case name PostgreSQL gives an unquoted identifier.
		map.readTablesAndForeignKeys();
		assertTrue(map.tableExists("rdfpl_test_t"));
	}

	@Test
	public void compileWritesEachObjectOncePerTileInKeyOrderAndSkipsUndefinedFeatureTypes() throws Exception {
		LayerTileLoaderMapDisplay layer = new LayerTileLoaderMapDisplay("RDFPL_TEST_AREAS", 0.1, 1);
		LayersCompiler lc = compilerOf(layer);
		// Park 1 spans the tile edge at longitude 13.4 and has a hole; object 2 is of a feature type
		// that the layer lacks; park 3 lies in the western tile. LINE_NUM groups consecutive rows.
		String sql = "select * from (values (5250000, 1338000, 'Y', 1, 900103, 'Park'), (5250000, 1342000, 'Y', 1, 900103, 'Park'),"
				+ " (5252000, 1342000, 'Y', 1, 900103, 'Park'), (5251000, 1339000, 'N', 1, 900103, 'Park'),"
				+ " (5250000, 1336000, 'Y', 2, 999, 'Lake'), (5251000, 1336000, 'Y', 2, 999, 'Lake'),"
				+ " (5250000, 1335000, 'Y', 3, 900103, null), (5251000, 1335000, 'Y', 3, 900103, null))"
				+ " as t(lat, lon, is_exterior, line_num, feature_type, name)";
		lc.compile(false, new MapObjectQuery(map, sql, lc.layersToCompile, true, false, true, temp.toString()));

		// Shifting TILED_KEY right by 24 bits leaves the value that is compared with getTileId
		// below, so the bits above bit 24 hold the tile.
		List<String> rows = TestDatabase.rows("select cast(TILED_KEY as bigint) >> 24, NAME, LAT, LON, IS_EXTERIOR from RDFPL_TEST_AREAS order by TILED_KEY");
		// Coordinates in the rows are degrees times 100000, so 13.38 lies among the west points
		// and 13.42 among the east points of park 1.
		long west = layer.getTileId(52.5, 13.38), east = layer.getTileId(52.5, 13.42);
		// Park 1 appears in both tiles, each time with all four points and its hole flag 0, so the
		// ring is not clipped at the edge. The Lake of feature type 999 has no row, and park 3
		// keeps its null name.
		assertEquals(List.of(west + "|Park|5250000,5250000,5252000,5251000|1338000,1342000,1342000,1339000|1,1,1,0",
				west + "|null|5250000,5251000|1335000,1335000|1,1",
				east + "|Park|5250000,5250000,5252000,5251000|1338000,1342000,1342000,1339000|1,1,1,0"), rows);
	}

	@Test
	public void aLineGoesIntoEachTileThatItPassesThroughAndARingIsNeverCut() throws Exception {
		LayerTileLoaderMapDisplay layer = new LayerTileLoaderMapDisplay("RDFPL_TEST_AREAS", 0.1, 1);
		LayersCompiler lc = compilerOf(layer);
		// One segment from the tile of (52.59, 13.39) to that of (52.61, 13.41) cuts the corner of (52.59, 13.41).
		lc.compile(false, new MapObjectQuery(map, "select * from (values (5259500, 1339500, 1, 900103), (5260500, 1341500, 1, 900103))"
				+ " as t(lat, lon, line_num, feature_type)", lc.layersToCompile, true, false, true, temp.toString()));
		// Each of the three tiles gets the whole segment with both latitudes, including the corner
		// tile that holds neither end point.
		assertEquals(List.of(layer.getTileId(52.59, 13.39) + "|5259500,5260500", layer.getTileId(52.59, 13.41) + "|5259500,5260500",
				layer.getTileId(52.61, 13.41) + "|5259500,5260500"),
				TestDatabase.rows("select cast(TILED_KEY as bigint) >> 24, LAT from RDFPL_TEST_AREAS order by TILED_KEY"));

		// A closed ring of 601 points in one tile: its lists pass 4000 characters.
		lc.compile(false, new MapObjectQuery(map, "select cast(5265000 + round(2000 * sin(pi() * i / 300)) as integer) as lat,"
				+ " cast(1365000 + round(2000 * cos(pi() * i / 300)) as integer) as lon, 'Y' as is_exterior, 1 as line_num,"
				+ " 900103 as feature_type from generate_series(0, 600) i", lc.layersToCompile, true, false, true, temp.toString()));
		// The second compile writes into the same table, and exactly one row is expected, so the
		// rows of the first compile are no longer there.
		List<String> rows = TestDatabase.rows("select LAT, IS_EXTERIOR from RDFPL_TEST_AREAS");
		// A single row means the ring was not split: 601 latitudes of seven digits plus commas are
		// about 4800 characters.
		assertEquals(1, rows.size());
		assertEquals(601, rows.get(0).split("\\|")[0].split(",").length);
		// For i = 0 and i = 600 the sine is 0, so the first and last latitudes are both 5265000,
		// which shows the ring stays closed; the first IS_EXTERIOR is 1.
		assertTrue(rows.get(0).startsWith("5265000,") && rows.get(0).contains(",5265000|1,"));
	}

	private LayersCompiler compilerOf(LayerTileLoaderMapDisplay layer) {
		// Only feature type 900103 is defined, so any row of another feature type, like 999 above,
		// is skipped.
		layer.featureTypes.add(map.featureTypes.get(900103));
		// compilePrepare is never used, because these tests hand the query to compile()
		// themselves.
		LayersCompiler lc = new LayersCompiler() {
			@Override
			public MapObjectQueryInterface compilePrepare(String[] fileRootDirs, String tempDir) {
				return null;
			}
		};
		lc.init(map, new LayerTileLoader[] {layer}, null, false);
		return lc;
	}
}
