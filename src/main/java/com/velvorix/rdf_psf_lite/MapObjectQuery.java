package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Map objects from an SQL query. Columns are found by label: LAT and LON (1e-5 degrees), ZLEVEL,
 * IS_EXTERIOR ('Y' for points of an exterior ring), LINE_NUM (consecutive rows with one value form one
 * line or polygon; without it each row is a point), WKT (a LINESTRING in degrees in place of LAT/LON) and
 * the first FEATURE_TYPE, which the selector maps to a feature type. Every other column is an attribute
 * under its label, FEATURE_TYPE included.
 */
public class MapObjectQuery implements MapObjectQueryInterface {

	private static final Logger log = Logger.getLogger(MapObjectQuery.class);

	private final Map map;
	private final String sql;
	private final DefaultFeatureTypeSelector selector;
	private final PreparedStatement ps;
	private final ResultSet rs;
	private int latCol = -1, lonCol = -1, zCol = -1, exteriorCol = -1, lineNumCol = -1, wktCol = -1, featureTypeCol = -1;
	private final List<Integer> attributeCols = new ArrayList<Integer>();
	private final String[] columnNames;
	private final int[] columnTypes;
	private final int[] columnSizes;
	private boolean rowPending;
	private boolean cancelled;

	/**
	 * @param compactLineTable always true: one row per object and tile
	 * @param allowUndefinedFeatureTypes put objects of feature types that no layer has into the first layer
	 * @param includeNames false leaves out the NAME column
	 */
	public MapObjectQuery(Map map, String sql, LayerTileLoader[] layers, boolean compactLineTable,
			boolean allowUndefinedFeatureTypes, boolean includeNames, String tempDir) throws SQLException {
		this(map, sql, compactLineTable, new DefaultFeatureTypeSelector(layers, allowUndefinedFeatureTypes), includeNames, tempDir);
	}

	public MapObjectQuery(Map map, String sql, boolean compactLineTable, DefaultFeatureTypeSelector selector,
			boolean includeNames, String tempDir) throws SQLException {
		this.map = map;
		this.sql = sql;
		this.selector = selector;
		ps = map.prepareForAnyDB(sql);
		ResultSet source = ps.executeQuery();
		ResultSetMetaData md = source.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String label = md.getColumnLabel(i).toUpperCase();
			if (label.equals("LAT"))
				latCol = i;
			else if (label.equals("LON"))
				lonCol = i;
			else if (label.equals("ZLEVEL"))
				zCol = zCol < 0 ? i : zCol;
			else if (label.equals("IS_EXTERIOR"))
				exteriorCol = i;
			else if (label.equals("LINE_NUM"))
				lineNumCol = i;
			else if (label.equals("WKT"))
				wktCol = i;
			else if (includeNames || !label.equals("NAME"))
				attributeCols.add(i);
			if (label.equals("FEATURE_TYPE") && featureTypeCol < 0)
				featureTypeCol = i;
		}
		columnNames = new String[attributeCols.size()];
		columnTypes = new int[attributeCols.size()];
		columnSizes = new int[attributeCols.size()];
		for (int a = 0; a < columnNames.length; a++) {
			columnNames[a] = md.getColumnLabel(attributeCols.get(a));
			columnTypes[a] = md.getColumnType(attributeCols.get(a));
			columnSizes[a] = md.getPrecision(attributeCols.get(a));
		}
		// MySQL and PostgreSQL would hold the rows in memory or block the connection while they are read,
		// and compile() writes on the same connection.
		rs = (map.getDatabaseType() == Map.DB_MYSQL || map.getDatabaseType() == Map.DB_POSTGRESQL)
				? new ResultSetFromFile(sql, source, map, -1, log, tempDir) : source;
	}

	public boolean hasZLevels() {
		return zCol > 0;
	}

	public boolean hasRingFlags() {
		return exteriorCol > 0;
	}

	@Override
	public CompilableMapObject[] readNext() throws Exception {
		while (!cancelled && (rowPending || rs.next())) {
			rowPending = false;
			String[] attributes = new String[attributeCols.size()];
			for (int a = 0; a < attributes.length; a++)
				attributes[a] = rs.getString(attributeCols.get(a));
			String ft = featureTypeCol > 0 ? rs.getString(featureTypeCol) : null;
			FeatureType featureType = ft == null ? null : selector.selectFeatureType(new BigDecimal(ft.trim()).intValue());
			CompilableMapObject o = new CompilableMapObject(featureType, attributes, 1, 64,
					exteriorCol > 0 ? CompilableMapObject.GeometryType.GEOM_POLYGON
					: wktCol > 0 || lineNumCol > 0 ? CompilableMapObject.GeometryType.GEOM_LINE
					: CompilableMapObject.GeometryType.GEOM_POINT);
			if (wktCol > 0) {
				addWktPoints(o, rs.getString(wktCol), zCol > 0 ? rs.getInt(zCol) : 0);
			} else {
				String lineNum = lineNumCol > 0 ? rs.getString(lineNumCol) : null;
				do {
					addPoint(o);
				} while (lineNumCol > 0 && (rowPending = rs.next()) && lineNum.equals(rs.getString(lineNumCol)));
			}
			if (featureType != null && o.x.size() > 0)
				return new CompilableMapObject[] {o};
		}
		if (selector.getNumSkipped() > 0)
			log.warn(selector.getNumSkipped() + " objects skipped: their feature type is in none of the layers");
		return null;
	}

	private void addPoint(CompilableMapObject o) throws SQLException {
		int lat = (int) Math.round(rs.getDouble(latCol));
		int lon = (int) Math.round(rs.getDouble(lonCol));
		o.add(lon, lat, zCol > 0 ? rs.getInt(zCol) : 0, exteriorCol > 0 && "Y".equals(rs.getString(exteriorCol)),
				exteriorCol > 0, 0);
	}

	/**
	 * Adds the points of "LINESTRING ( lon lat, lon lat, ... )", in degrees, each with the row's z-level.
	 */
	private static void addWktPoints(CompilableMapObject o, String wkt, int z) {
		if (wkt == null || wkt.indexOf('(') < 0)
			return;
		for (String p : wkt.substring(wkt.indexOf('(') + 1, wkt.lastIndexOf(')')).split(",")) {
			String[] c = p.trim().split("\\s+");
			if (c.length >= 2)
				o.add((int) Math.round(Double.parseDouble(c[0]) * 1e5), (int) Math.round(Double.parseDouble(c[1]) * 1e5), z, false, false, 0);
		}
	}

	@Override
	public void cancel() throws SQLException {
		cancelled = true;
		rs.close();
		ps.close();
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public int[] getColumnSizes() {
		return columnSizes;
	}

	@Override
	public int[] getColumnTypes() {
		return columnTypes;
	}

	@Override
	public Connection getConnection() {
		return map.getDatabaseConnection();
	}

	@Override
	public String getQueryText() {
		return sql;
	}
}
