package com.velvorix.rdf_psf_lite.compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.util.IntArray;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Compiles the layers of one line group of DefaultLayerTypes.txt in three calls: compilePrepare(),
 * compile() and compileFinish(). The map's Layers create the compilers by class name and hand them their
 * layers and file-root property.
 */
public abstract class LayersCompiler {

	/** Longest text attribute, and longest list of coordinates, z-levels or ring flags in one row of a line */
	private static final int MAX_LIST_LENGTH = 4000;
	private static final int BATCH_SIZE = 1000;

	public Map map;
	public Logger log = Logger.getLogger(getClass());
	public LayerTileLoader[] layersToCompile;
	/** Number of objects the query is expected to give, for progress messages */
	public int estimatedNumMapObjects;

	private String fileRootDirPropName;
	private boolean fileRootDirRequired;

	/**
	 * Hands the compiler its map and layers; called by the map's Layers.
	 * @param fileRootDirPropName property holding the compiler's file roots, or null when it reads no files
	 * @param fileRootDirRequired the compiler cannot run without file roots
	 */
	public void init(Map map, LayerTileLoader[] layersToCompile, String fileRootDirPropName, boolean fileRootDirRequired) {
		this.map = map;
		this.layersToCompile = layersToCompile;
		this.fileRootDirPropName = fileRootDirPropName;
		this.fileRootDirRequired = fileRootDirRequired;
	}

	/**
	 * Prepares the compilation.
	 * @param fileRootDirs the compiler's file roots, or null when none are set
	 * @param tempDir directory for temporary files
	 * @return the objects for compile(), or null when the layers are already complete
	 */
	public abstract MapObjectQueryInterface compilePrepare(String[] fileRootDirs, String tempDir) throws Exception;

	/**
	 * Cleans up after compile(); by default nothing.
	 */
	public void compileFinish() throws Exception {
	}

	public String getFileRootDirPropName() {
		return fileRootDirPropName;
	}

	public boolean needsFileRootDir() {
		return fileRootDirRequired;
	}

	/**
	 * @return the file roots, separated by ';', from the map's property table
	 */
	public String getFileRootDir() throws SQLException {
		return fileRootDirPropName == null ? null : map.getPropertyTableEntry(fileRootDirPropName);
	}

	public void setFileRootDir(String path) throws SQLException {
		map.setPropertyTableEntry(fileRootDirPropName, path);
	}

	public String layerTableNameStrings() {
		StringBuilder s = new StringBuilder();
		for (LayerTileLoader l : layersToCompile)
			s.append(s.length() == 0 ? "" : ", ").append(l.tableName);
		return s.toString();
	}

	/**
	 * Creates the map display layer tables afresh and writes each object of the query into the layer that
	 * holds its feature type, one row per tile that the object touches. A row holds TILED_KEY, the query's
	 * attribute columns (a repeated name once) and the points as lists of 1e-5 degree integers in LAT and
	 * LON, plus ZLEVEL and IS_EXTERIOR lists where the query has those columns.
	 */
	public void compile(boolean dbIsLdm, MapObjectQueryInterface q) throws Exception {
		String[] names = q.getColumnNames();
		int[] types = q.getColumnTypes();
		int[] sizes = q.getColumnSizes();
		List<Integer> columns = new ArrayList<Integer>();
		HashSet<String> seen = new HashSet<String>();
		for (int i = 0; i < names.length; i++)
			if (seen.add(names[i].toUpperCase()))
				columns.add(i);
		boolean withZ = q instanceof MapObjectQuery && ((MapObjectQuery) q).hasZLevels();
		boolean withRings = q instanceof MapObjectQuery && ((MapObjectQuery) q).hasRingFlags();

		StringBuilder create = new StringBuilder(" (TILED_KEY NUMBER(20) PRIMARY KEY");
		StringBuilder insert = new StringBuilder(" (TILED_KEY");
		for (int c : columns) {
			create.append(", ").append(names[c]).append(' ').append(isNumeric(types[c]) ? "NUMBER"
					: "VARCHAR2(" + (sizes[c] <= 0 || sizes[c] > MAX_LIST_LENGTH ? MAX_LIST_LENGTH : sizes[c]) + ")");
			insert.append(", ").append(names[c]);
		}
		List<String> lists = new ArrayList<String>(List.of("LAT", "LON"));
		if (withZ)
			lists.add("ZLEVEL");
		if (withRings)
			lists.add("IS_EXTERIOR");
		for (String list : lists) {
			create.append(", ").append(list).append(" CLOB");
			insert.append(", ").append(list);
		}
		create.append(')');
		insert.append(") values (?").append(", ?".repeat(columns.size() + lists.size())).append(')');

		PreparedStatement[] inserts = new PreparedStatement[layersToCompile.length];
		int[] batched = new int[layersToCompile.length];
		for (int l = 0; l < layersToCompile.length; l++) {
			if (!(layersToCompile[l] instanceof LayerTileLoaderMapDisplay))
				continue;
			String table = layersToCompile[l].tableName;
			map.sqlUpdateIgnoreErrors("drop table " + table);
			map.sqlUpdate("create table " + table + create);
			inserts[l] = map.prepareForAnyDB("insert into " + table + insert);
			((LayerTileLoaderMapDisplay) layersToCompile[l]).resetTiledKeys();
		}

		int numObjects = 0, numSkipped = 0;
		CompilableMapObject[] objects;
		while (!q.isCancelled() && (objects = q.readNext()) != null) {
			for (CompilableMapObject o : objects) {
				int l = layerOf(o);
				if (l < 0) {
					numSkipped++;
					continue;
				}
				LayerTileLoaderMapDisplay layer = (LayerTileLoaderMapDisplay) layersToCompile[l];
				for (long[] part : tileParts(layer, o)) {
					int p = 1;
					inserts[l].setLong(p++, layer.getNextTiledKey(part[0], layer.displayOrder));
					for (int c : columns) {
						String v = o.attributes[c];
						if (isNumeric(types[c]))
							inserts[l].setBigDecimal(p++, v == null || v.trim().isEmpty() ? null : new BigDecimal(v.trim()));
						else
							inserts[l].setString(p++, v);
					}
					inserts[l].setString(p++, list(o.y, part));
					inserts[l].setString(p++, list(o.x, part));
					if (withZ)
						inserts[l].setString(p++, list(o.z, part));
					if (withRings)
						inserts[l].setString(p++, list(o.exterior, part));
					inserts[l].addBatch();
					if (++batched[l] % BATCH_SIZE == 0)
						inserts[l].executeBatch();
				}
				if (++numObjects % 100000 == 0)
					log.info(numObjects + " of about " + estimatedNumMapObjects + " objects compiled");
			}
		}
		for (PreparedStatement ps : inserts) {
			if (ps != null) {
				ps.executeBatch();
				ps.close();
			}
		}
		map.commit();
		log.info(numObjects + " objects compiled into " + layerTableNameStrings());
		if (numSkipped > 0)
			log.warn(numSkipped + " objects skipped: their feature type is in none of the layers " + layerTableNameStrings());
	}

	private static boolean isNumeric(int type) {
		switch (type) {
		case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT:
		case Types.TINYINT: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
			return true;
		default:
			return false;
		}
	}

	/**
	 * @return index of the layer holding the object's feature type, or -1
	 */
	private int layerOf(CompilableMapObject o) {
		if (o.featureType == null)
			return -1;
		for (int l = 0; l < layersToCompile.length; l++)
			if (layersToCompile[l] instanceof LayerTileLoaderMapDisplay
					&& ((LayerTileLoaderMapDisplay) layersToCompile[l]).featureTypes.contains(o.featureType))
				return l;
		return -1;
	}

	/**
	 * Cuts an object into rows: a point goes into its tile, a polygon whole into every tile that its bounding
	 * box covers, and a line into each run of its segments that pass through a tile, with the points of those
	 * segments. A line part whose lists would pass MAX_LIST_LENGTH characters goes into consecutive rows.
	 * @return per row the tile id followed by the indexes of its points
	 */
	private List<long[]> tileParts(LayerTileLoaderMapDisplay layer, CompilableMapObject o) {
		int n = o.x.size();
		List<long[]> parts = new ArrayList<long[]>();
		CompilableMapObject.GeometryType g = o.getGeometryType();
		double s = layer.tileSize;
		if (g == CompilableMapObject.GeometryType.GEOM_LINE && n > 1) {
			LinkedHashMap<Long, boolean[]> segmentsInTile = new LinkedHashMap<Long, boolean[]>();
			for (int i = 0; i + 1 < n; i++) {
				int x0 = o.x.get(i), y0 = o.y.get(i), x1 = o.x.get(i + 1), y1 = o.y.get(i + 1);
				List<Long> tiles = new ArrayList<Long>(List.of(layer.getTileId(y0 / 1e5, x0 / 1e5), layer.getTileId(y1 / 1e5, x1 / 1e5)));
				long[] rows = span(Math.min(y0, y1), Math.max(y0, y1), s, 90);
				long[] cols = span(Math.min(x0, x1), Math.max(x0, x1), s, 180);
				for (long r = rows[0]; r <= rows[1]; r++)
					for (long c = cols[0]; c <= cols[1]; c++) {
						double[] t = {0, 1};
						if (clip(x0, x1 - x0, border(c, s, 180), border(c + 1, s, 180), t)
								&& clip(y0, y1 - y0, border(r, s, 90), border(r + 1, s, 90), t) && t[0] < t[1])
							tiles.add(tileId(layer, r, c));
					}
				for (long tile : tiles)
					segmentsInTile.computeIfAbsent(tile, k -> new boolean[n - 1])[i] = true;
			}
			for (Long tile : segmentsInTile.keySet()) {
				boolean[] in = segmentsInTile.get(tile);
				for (int start = 0; start < in.length; start++) {
					if (!in[start])
						continue;
					int end = start;
					while (end + 1 < in.length && in[end + 1])
						end++;
					parts.add(new long[] {tile, start, end + 1});
					start = end;
				}
			}
		} else {
			int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
			for (int i = 0; i < n; i++) {
				minX = Math.min(minX, o.x.get(i)); maxX = Math.max(maxX, o.x.get(i));
				minY = Math.min(minY, o.y.get(i)); maxY = Math.max(maxY, o.y.get(i));
			}
			long[] rows = span(minY, maxY, s, 90), cols = span(minX, maxX, s, 180);
			for (long r = rows[0]; r <= rows[1]; r++)
				for (long c = cols[0]; c <= cols[1]; c++)
					parts.add(new long[] {tileId(layer, r, c), 0, n - 1});
		}
		List<long[]> rows = new ArrayList<long[]>();
		for (long[] part : parts) {
			int first = (int) part[1];
			while (first <= part[2]) {
				int length = 0, last = first;
				while (last <= part[2]) {
					length += 12;
					if (length > MAX_LIST_LENGTH && last > first && g == CompilableMapObject.GeometryType.GEOM_LINE)
						break;
					last++;
				}
				long[] row = new long[last - first + 1];
				row[0] = part[0];
				for (int i = first; i < last; i++)
					row[i - first + 1] = i;
				rows.add(row);
				// consecutive parts of a line share a point
				first = (last <= part[2]) ? last - 1 : last;
			}
		}
		return rows;
	}

	/**
	 * @param min lowest coordinate in 1e-5 degrees
	 * @param max highest coordinate in 1e-5 degrees
	 * @param origin 90 for latitudes, 180 for longitudes
	 * @return the first and last tile row (or column) that the range covers; a range of some length ending on
	 * a tile border leaves out the tile beyond it
	 */
	private static long[] span(int min, int max, double tileSize, int origin) {
		long first = (long) Math.floor((min / 1e5 + origin) / tileSize);
		long last = (long) Math.floor((max / 1e5 + origin) / tileSize);
		if (last > first && border(last, tileSize, origin) == max)
			last--;
		return new long[] {first, last};
	}

	/**
	 * @return the lower border of tile row (or column) i in 1e-5 degrees
	 */
	private static long border(long i, double tileSize, int origin) {
		return Math.round((i * tileSize - origin) * 1e5);
	}

	private static long tileId(LayerTileLoaderMapDisplay layer, long row, long col) {
		return layer.getTileId((row + 0.5) * layer.tileSize - 90, (col + 0.5) * layer.tileSize - 180);
	}

	/**
	 * Narrows the range t of p + t * d to where the value lies strictly between min and max.
	 * @return false when a constant value lies outside
	 */
	private static boolean clip(double p, double d, double min, double max, double[] t) {
		if (d == 0)
			return p > min && p < max;
		t[0] = Math.max(t[0], Math.min((min - p) / d, (max - p) / d));
		t[1] = Math.min(t[1], Math.max((min - p) / d, (max - p) / d));
		return true;
	}

	private static String list(IntArray values, long[] row) {
		StringBuilder s = new StringBuilder();
		for (int i = 1; i < row.length; i++)
			s.append(i == 1 ? "" : ",").append(values.get((int) row[i]));
		return s.toString();
	}
}
