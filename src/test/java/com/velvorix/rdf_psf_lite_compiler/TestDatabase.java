package com.velvorix.rdf_psf_lite_compiler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

/**
 * The test database: its URL from RDFPL_TEST_JDBC_URL (system property or environment), user postgres,
 * empty password. reset() empties it and loads SQL scripts from the test resources.
 */
public class TestDatabase {

	public static final String USER = "postgres";
	public static final String PASSWORD = "";

	public static String url() {
		String url = System.getProperty("RDFPL_TEST_JDBC_URL", System.getenv("RDFPL_TEST_JDBC_URL"));
		return url != null ? url : "jdbc:postgresql://127.0.0.1:5432/rdfpl_test";
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(url(), USER, PASSWORD);
	}

	/**
	 * Drops every table and loads the schema, the road fixture and the scripts given.
	 */
	public static void reset(String... scripts) throws Exception {
		List<String> all = new ArrayList<String>(List.of("rdf_schema.sql", "rdf_fixture.sql"));
		all.addAll(List.of(scripts));
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.execute("drop schema public cascade");
			st.execute("create schema public");
			for (String script : all) {
				try (InputStream in = TestDatabase.class.getClassLoader().getResourceAsStream(script)) {
					st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		}
	}

	public static Map openMap() throws Exception {
		return new Map(url(), USER, PASSWORD, false, true);
	}

	/**
	 * Compiles the layers of these tables, and the road geometry they join, the way an embedding program
	 * does: through Compiler.selectLayerCompilers() and compileLayers(), in the order of DefaultLayerTypes.txt.
	 * @param fileRoots file roots by file-root property name, for the compilers that read files
	 */
	public static void compile(java.util.Map<String, String> fileRoots, String... tables) throws Exception {
		Map map = openMap();
		try {
			List<LayerTileLoader> layers = new ArrayList<LayerTileLoader>();
			for (String t : List.of(tables))
				layers.add(map.layers.getLayerByTableName(t));
			layers.add(map.layers.getLayerByTableName("RDFPL_ROAD_GEOM_FC1"));
			Compiler compiler = new Compiler(map, System.getProperty("java.io.tmpdir") + "/rdfpl_test");
			List<LayersCompiler> compilers = compiler.selectLayerCompilers(layers.toArray(new LayerTileLoader[0]));
			for (LayersCompiler lc : compilers)
				if (lc.getFileRootDirPropName() != null && fileRoots.containsKey(lc.getFileRootDirPropName()))
					lc.setFileRootDir(fileRoots.get(lc.getFileRootDirPropName()));
			compiler.compileLayers(compilers, false);
		} finally {
			map.close();
		}
	}

	/**
	 * @return the rows of a query, each as its columns' strings joined with '|'
	 */
	public static List<String> rows(String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.append(i == 1 ? "" : "|").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
