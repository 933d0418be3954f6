/*
 * Tests that run the Compiler on the road fixture, either from command-line arguments or embedded
 * on an open Map. Command-line runs get the connection options and a temporary directory from
 * args, plus whatever options a test adds. The tests then check the compiled tables, the flags in
 * RDFPL_LAYERS and RDFPL_PROPERTIES, and how a file path property reaches its compilers. They also
 * cover the default temporary directory, the handling of bad options, and the embedded calls
 * selectLayerCompilers, compileLayers and stopCompilation.
 */
package com.velvorix.rdf_psf_lite_compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderAttribute;

/**
 * The compiler's start and its public calls, on the road fixture.
 */
public class CompilerTest {

	/**
	 * JUnit gives each test a fresh directory, which args passes as -tempdir.
	 */
	@TempDir
	Path temp;

	private String[] args(String... more) {
		// The list is copied into an ArrayList because List.of is immutable and the extra options
		// are appended to it.
		List<String> a = new java.util.ArrayList<String>(List.of("-jdbcurl", TestDatabase.url(), "-dbuser", TestDatabase.USER,
				"-dbpass", TestDatabase.PASSWORD, "-tempdir", temp.toString()));
		a.addAll(List.of(more));
		return a.toArray(new String[0]);
	}

	@Test
	public void commandLineRunCompilesRoadLayersOnceAndSetsInstallStatus() throws Exception {
		TestDatabase.reset();
		// The constructor itself parses the arguments and runs the whole compilation.
		new Compiler(args());

		// Link 1001 crosses the tile edge at longitude 13.4: one row per tile, each with the points
		// of its tile and the neighbour across the edge.
		assertEquals(List.of("1001|Hauptstrasse|Y|5250000,5250000,5250000|1335000,1338000,1342000", "1001|Hauptstrasse|Y|5250000,5250000|1338000,1342000"),
				TestDatabase.rows("select LINK_ID, NAME, LONG_HAUL, LAT, LON from RDFPL_ROAD_GEOM_FC1 order by TILED_KEY"));
		// ZLEVEL "0,1" gives one level per point of link 1002.
		assertEquals(List.of("1002|Bergweg (Mountain Way)|0,1|1"), TestDatabase.rows("select LINK_ID, NAME, ZLEVEL, FEATURE_TYPE from RDFPL_ROAD_GEOM_FC2"));
		assertEquals(List.of("1004|null"), TestDatabase.rows("select LINK_ID, NAME from RDFPL_ROAD_GEOM_FC5"));
		// COMPILED Y and EMPTY N are recorded for a layer that received rows.
		assertEquals(List.of("RDFPL_ROAD_GEOM_FC1|Y|N"), TestDatabase.rows("select TABLE_NAME, COMPILED, EMPTY from RDFPL_LAYERS where TABLE_NAME = 'RDFPL_ROAD_GEOM_FC1'"));
		assertEquals(List.of("COMPILED"), TestDatabase.rows("select VALUE from RDFPL_PROPERTIES where NAME = 'INSTALL_STATUS'"));

		// A second run leaves compiled layers alone.
		TestDatabase.rows("delete from RDFPL_ROAD_GEOM_FC3 returning 1");
		// The delete above ends in returning so that rows() can run it as a query; FC3 still has
		// no rows afterwards, so the second run did not compile it again.
		new Compiler(args());
		assertEquals(List.of("0"), TestDatabase.rows("select count(*) from RDFPL_ROAD_GEOM_FC3"));
	}

	@Test
	public void aFilePathGoesToEveryCompilerOfItsPropertyName(@TempDir Path roots) throws Exception {
		TestDatabase.reset();
		// DICI_XML_PATHS is the root of the virtual connection, its attribute and the schematic line compilers.
		for (String[] connection : new String[][] {{"1", "3", "STAIRS"}, {"2", "5", "RAMP"}}) {
			// Each root directory is named after the connection type of the file written into it.
			Path root = Files.createDirectories(roots.resolve(connection[2]));
			Files.writeString(root.resolve("dici.xml"), "<discoverCities><virtualConnection firstNodePvid=\"" + connection[0] + "\" secondNodePvid=\""
					+ connection[1] + "\"><virtualConnectionAttribution connectionType=\"" + connection[2] + "\"/></virtualConnection></discoverCities>");
			// Each root is given in a separate command-line run, the second after the first has
			// compiled.
			new Compiler(args("-set_layers_file_path", "DICI_XML_PATHS", root.toString()));
		}
		// The second root's connection lies in another tile; its attributes replace the first one's.
		assertEquals(List.of("RAMP"), TestDatabase.rows("select v.NAME from RDFPL_VIRTUAL_CONNECTION_ATTR_7 a left join RDFPL_VIRTUAL_CONNECTION_7 v using (TILED_KEY)"));
	}

	@Test
	public void anAbsoluteRootAfterASemicolonAndSpaceIsFound(@TempDir Path roots) throws Exception {
		TestDatabase.reset();
		// Two roots each get a p.xml file with a single POI, one with ID 1 and one with ID 2.
		for (String id : new String[] {"1", "2"})
			Files.writeString(Files.createDirectories(roots.resolve(id)).resolve("p.xml"), "<L><POI><POI_Entity_ID>" + id
					+ "</POI_Entity_ID><Latitude>52.51</Latitude><Longitude>13.36</Longitude><Category_ID Type=\"NT\">5800</Category_ID></POI></L>");
		// The two absolute roots are joined by a semicolon and a space, and both must be found in
		// spite of the space.
		TestDatabase.compile(new java.util.HashMap<String, String>(java.util.Map.of("POI_XML_PATHS", roots.resolve("1") + "; " + roots.resolve("2"))),
				"RDFPL_POI_XML");
		// FILEPATH is stored relative to the root the file was found under, so both POIs read
		// /p.xml.
		assertEquals(List.of("1|/p.xml", "2|/p.xml"), TestDatabase.rows("select POI_ID, FILEPATH from RDFPL_POI_XML order by POI_ID"));
	}

	@Test
	public void withoutTempdirAndTempTheTemporaryFilesGoUnderJavaIoTmpdir() throws Exception {
		// The test is skipped when TEMP is set, because it checks the case where neither -tempdir
		// nor TEMP is given.
		assumeTrue(System.getenv("TEMP") == null);
		TestDatabase.reset();
		String tmpdir = System.getProperty("java.io.tmpdir");
		// Pointing java.io.tmpdir at the test directory lets the assertion find what the run
		// created there; the finally block restores the property for the tests that follow.
		System.setProperty("java.io.tmpdir", temp.toString());
		try {
			new Compiler(new String[] {"-jdbcurl", TestDatabase.url(), "-dbuser", TestDatabase.USER, "-dbpass", TestDatabase.PASSWORD});
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
		// The run creates an RDFViewer directory under java.io.tmpdir.
		assertTrue(Files.isDirectory(temp.resolve("RDFViewer")));
	}

	@Test
	public void commandLineErrorsEndAsTheCodeSays() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured because these errors are printed there and not thrown.
		System.setOut(new PrintStream(printed));
		try {
			// The missing user and password only print a message, so this call returns and the
			// next one runs.
			new Compiler(new String[] {"-jdbcurl", TestDatabase.url()});
			new Compiler(new String[] {"-verbose"});
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Required parameters: -jdbcurl -dbuser -dbpass"));
		assertTrue(printed.toString().contains("invalid command line option '-verbose'"));
		// -dbuser as the last argument, with no value after it, ends in an
		// ArrayIndexOutOfBoundsException.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new Compiler(new String[] {"-dbuser"}));
		TestDatabase.reset();
		// An unknown path property name is thrown as an exception and not printed.
		Exception e = assertThrows(Exception.class, () -> new Compiler(args("-set_layers_file_path", "NO_SUCH_PATHS", "/tmp")));
		assertTrue(e.getMessage().startsWith("Unknown layer file path property name 'NO_SUCH_PATHS'"));
	}

	@Test
	public void embeddedCompilerCompilesTheSelectedLayersAgainAndStops() throws Exception {
		TestDatabase.reset();
		Map map = TestDatabase.openMap();
		try {
			Compiler compiler = new Compiler(map, temp.toString());
			LayerTileLoader fc3 = map.layers.getLayerByTableName("RDFPL_ROAD_GEOM_FC3");
			// Asking only for FC3 returns one compiler whose layersToCompile has five layers, so
			// FC3 is compiled together with four others.
			List<LayersCompiler> compilers = compiler.selectLayerCompilers(new LayerTileLoader[] {fc3});
			assertEquals(1, compilers.size());
			assertEquals(5, compilers.get(0).layersToCompile.length);
			compiler.compileLayers(compilers, false);
			assertTrue(fc3.compiled);
			assertFalse(fc3.empty);
			TestDatabase.rows("delete from RDFPL_ROAD_GEOM_FC3 returning 1");
			// Unlike the second command-line run above, compileLayers compiles again even though
			// fc3 is now marked compiled, so link 1003 is back.
			compiler.compileLayers(compilers, false);
			assertEquals(List.of("1003"), TestDatabase.rows("select LINK_ID from RDFPL_ROAD_GEOM_FC3"));

			// A stop from another thread, while a compiler runs, ends the run before the next compiler.
			LayersCompiler stopping = new LayersCompiler() {
				@Override
				public MapObjectQueryInterface compilePrepare(String[] fileRootDirs, String tempDir) throws Exception {
					// join waits until stopCompilation has returned, so the stop is set before
					// compilePrepare returns.
					Thread stopper = new Thread(compiler::stopCompilation);
					stopper.start();
					stopper.join();
					return null;
				}
			};
			// The stopping compiler gets a layer of its own, so that init has a layer to compile.
			stopping.init(map, new LayerTileLoader[] {new LayerTileLoaderAttribute("RDFPL_TEST_STOP", 0.1)}, null, false);
			TestDatabase.rows("delete from RDFPL_ROAD_GEOM_FC3 returning 1");
			// The road compiler comes after the stopping one and never runs, so FC3 stays empty.
			compiler.compileLayers(List.of(stopping, compilers.get(0)), false);
			assertEquals(List.of(), TestDatabase.rows("select LINK_ID from RDFPL_ROAD_GEOM_FC3"));
		} finally {
			// The map is closed in finally, so its connection is released even when an assertion
			// fails.
			map.close();
		}
	}
}
