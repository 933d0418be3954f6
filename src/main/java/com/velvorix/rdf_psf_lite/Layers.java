package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderAttribute;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The layers of DefaultLayerTypes.txt and their compilers. Each line defines a layer:
 * <pre>compiler-class file-root-property|- root-required(Y|N) table MAP|ATTR tile-size display-order feature-types|-</pre>
 * with feature types as a comma list of numbers and ranges "a..b". Consecutive lines of one compiler class
 * are the layers of one compiler, and the file order is the order in which the compilers run. A class name
 * without package is taken from com.velvorix.rdf_psf_lite_compiler. A file of that name in the working
 * directory is read instead of the one shipped.
 */
public class Layers {

	public static final String FILE_NAME = "DefaultLayerTypes.txt";
	private static final String COMPILER_PACKAGE = "com.velvorix.rdf_psf_lite_compiler.";

	private final Map map;
	private final List<LayersCompiler> layersCompilers = new ArrayList<LayersCompiler>();
	/** Layers by upper-case table name */
	private final LinkedHashMap<String, LayerTileLoader> layersByTableName = new LinkedHashMap<String, LayerTileLoader>();

	Layers(Map map, FeatureTypes featureTypes) throws Exception {
		this.map = map;
		List<String[]> group = new ArrayList<String[]>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(openDefinitionFile(FILE_NAME), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] f = line.split("\\s+");
				if (f.length != 8)
					throw new Exception(FILE_NAME + ": 8 fields expected in line '" + line + "'");
				if (!group.isEmpty() && !group.get(0)[0].equals(f[0]))
					addCompiler(group, featureTypes);
				group.add(f);
			}
		}
		if (!group.isEmpty())
			addCompiler(group, featureTypes);
		try (PreparedStatement ps = map.prepareForAnyDB("select TABLE_NAME, COMPILED, EMPTY from RDFPL_LAYERS");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				LayerTileLoader l = getLayerByTableName(rs.getString(1));
				if (l != null) {
					l.compiled = "Y".equals(rs.getString(2));
					l.empty = "Y".equals(rs.getString(3));
				}
			}
		}
	}

	/**
	 * Opens a definition file from the working directory, else from the resources.
	 */
	static InputStream openDefinitionFile(String name) throws FileNotFoundException {
		if (new File(name).isFile())
			return new FileInputStream(name);
		InputStream in = Layers.class.getClassLoader().getResourceAsStream(name);
		if (in == null)
			throw new FileNotFoundException(name);
		return in;
	}

	private void addCompiler(List<String[]> group, FeatureTypes featureTypes) throws Exception {
		LayerTileLoader[] layers = new LayerTileLoader[group.size()];
		for (int i = 0; i < layers.length; i++) {
			String[] f = group.get(i);
			double tileSize = Double.parseDouble(f[5]);
			if (f[4].equals("ATTR")) {
				layers[i] = new LayerTileLoaderAttribute(f[3], tileSize);
			} else {
				LayerTileLoaderMapDisplay l = new LayerTileLoaderMapDisplay(f[3], tileSize, Integer.parseInt(f[6]));
				for (String range : f[7].equals("-") ? new String[0] : f[7].split(",")) {
					String[] ends = range.split("\\.\\.");
					for (int num = Integer.parseInt(ends[0]); num <= Integer.parseInt(ends[ends.length - 1]); num++) {
						FeatureType ft = featureTypes.get(num);
						if (ft == null)
							throw new Exception("Feature type " + num + " of layer " + f[3] + " is not in " + FeatureTypes.FILE_NAME);
						l.featureTypes.add(ft);
					}
				}
				layers[i] = l;
			}
			layersByTableName.put(f[3].toUpperCase(), layers[i]);
		}
		String[] f = group.get(0);
		String className = f[0].startsWith("com.") ? f[0] : COMPILER_PACKAGE + f[0];
		LayersCompiler lc = (LayersCompiler) Class.forName(className).getDeclaredConstructor().newInstance();
		lc.init(map, layers, f[1].equals("-") ? null : f[1], f[2].equals("Y"));
		layersCompilers.add(lc);
		group.clear();
	}

	/**
	 * @return the compilers in the order in which they run
	 */
	public List<LayersCompiler> getLayersCompilers() {
		return layersCompilers;
	}

	public LayerTileLoader getLayerByTableName(String tableName) {
		return layersByTableName.get(tableName.toUpperCase());
	}

	/**
	 * Marks a layer as compiled, sets it empty when its table holds no row, and stores both with its tile
	 * size in RDFPL_LAYERS.
	 */
	public void updateLayerTilingInDatabase(LayerTileLoader layer) throws SQLException {
		layer.compiled = true;
		layer.empty = !map.hasRows(layer.tableName);
		try (PreparedStatement del = map.prepareForAnyDB("delete from RDFPL_LAYERS where TABLE_NAME = ?");
				PreparedStatement ins = map.prepareForAnyDB("insert into RDFPL_LAYERS (TABLE_NAME, COMPILED, EMPTY, TILE_SIZE) values (?, ?, ?, ?)")) {
			del.setString(1, layer.tableName.toUpperCase());
			del.executeUpdate();
			ins.setString(1, layer.tableName.toUpperCase());
			ins.setString(2, "Y");
			ins.setString(3, layer.empty ? "Y" : "N");
			ins.setDouble(4, layer.tileSize);
			ins.executeUpdate();
		}
		map.commit();
	}
}
