package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A map database: one JDBC connection, the layer and feature type definitions with the layers' compile
 * state, a property table and a cache of the database's tables and columns. The compilers write Oracle
 * SQL; the statements run through translate() for the database at hand.
 */
public class Map {

	public static final int DB_ORACLE = 1;
	public static final int DB_MYSQL = 2;
	public static final int DB_SQLSERVER = 3;
	public static final int DB_SQLITE = 4;
	public static final int DB_POSTGRESQL = 5;

	/**
	 * Oracle type names and their replacements for MySQL, SQL Server, SQLite and PostgreSQL
	 */
	private static final String[][] TYPE_NAMES = {
		{"(?i)\\bNUMBER\\s*(\\(\\s*\\d+\\s*(,\\s*\\d+\\s*)?\\))", "DECIMAL$1", "NUMERIC$1", "NUMERIC$1", "NUMERIC$1"},
		{"(?i)\\bNUMBER\\b", "DOUBLE", "FLOAT", "NUMERIC", "NUMERIC"},
		{"(?i)\\bVARCHAR2\\s*\\(\\s*(\\d+)\\s*(BYTE|CHAR)?\\s*\\)", "VARCHAR($1)", "VARCHAR($1)", "VARCHAR($1)", "VARCHAR($1)"},
		{"(?i)\\bCHAR\\s*\\(\\s*(\\d+)\\s+(BYTE|CHAR)\\s*\\)", "CHAR($1)", "CHAR($1)", "CHAR($1)", "CHAR($1)"},
		{"(?i)\\bCLOB\\b", "LONGTEXT", "VARCHAR(MAX)", "TEXT", "TEXT"},
	};

	private static final Logger log = Logger.getLogger(Map.class);

	public Layers layers;
	public FeatureTypes featureTypes;

	private final Connection connection;
	private final String jdbcUrl;
	private final int databaseType;
	private final boolean dbIsLdm;
	/** Lower-case table names, each with its lower-case column names */
	private final HashMap<String, Set<String>> tableColumns = new HashMap<String, Set<String>>();
	private WgsRectangle boundary;

	/**
	 * Opens the map database, creates the map's own tables when they are missing and loads the layer
	 * definitions with their compile state.
	 * @param dbIsLdm handed through to LayersCompiler.compile()
	 * @param autoCommit auto-commit mode of the connection
	 */
	public Map(String jdbcUrl, String user, String password, boolean dbIsLdm, boolean autoCommit) throws Exception {
		this.jdbcUrl = jdbcUrl;
		this.dbIsLdm = dbIsLdm;
		String url = jdbcUrl.toLowerCase();
		databaseType = url.startsWith("jdbc:oracle:") ? DB_ORACLE
				: url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:") ? DB_MYSQL
				: url.startsWith("jdbc:sqlserver:") || url.startsWith("jdbc:jtds:") ? DB_SQLSERVER
				: url.startsWith("jdbc:sqlite:") ? DB_SQLITE
				: url.startsWith("jdbc:postgresql:") ? DB_POSTGRESQL : 0;
		if (databaseType == 0)
			throw new SQLException("Unknown database type of " + jdbcUrl);
		connection = DriverManager.getConnection(jdbcUrl, user, password);
		connection.setAutoCommit(autoCommit);
		readTablesAndForeignKeys();
		if (!tableExists("RDFPL_PROPERTIES") || !tableExists("RDFPL_LAYERS")) {
			if (!tableExists("RDFPL_PROPERTIES"))
				sqlUpdate("create table RDFPL_PROPERTIES (NAME VARCHAR2(100) PRIMARY KEY, VALUE VARCHAR2(4000))");
			if (!tableExists("RDFPL_LAYERS"))
				sqlUpdate("create table RDFPL_LAYERS (TABLE_NAME VARCHAR2(100) PRIMARY KEY, COMPILED CHAR(1), EMPTY CHAR(1), TILE_SIZE NUMBER)");
			commit();
			readTablesAndForeignKeys();
		}
		featureTypes = new FeatureTypes();
		layers = new Layers(this, featureTypes);
	}

	public int getDatabaseType() {
		return databaseType;
	}

	public String getDatabaseJdbcUrl() {
		return jdbcUrl;
	}

	public Connection getDatabaseConnection() {
		return connection;
	}

	public boolean getDbIsLdm() {
		return dbIsLdm;
	}

	/**
	 * Translates an Oracle statement for the database: drops a trailing ';' and replaces Oracle type names.
	 */
	String translate(String sql) {
		String s = sql.trim();
		while (s.endsWith(";"))
			s = s.substring(0, s.length() - 1).trim();
		if (databaseType != DB_ORACLE)
			for (String[] t : TYPE_NAMES)
				s = s.replaceAll(t[0], t[databaseType - 1]);
		return s;
	}

	public void sqlUpdate(String sql) throws SQLException {
		try (Statement st = connection.createStatement()) {
			st.execute(translate(sql));
		}
	}

	/**
	 * Runs a statement whose failure is expected at times (a drop of a missing table, say). Without
	 * auto-commit it runs inside a savepoint, so that a failure leaves the transaction usable.
	 */
	public void sqlUpdateIgnoreErrors(String sql) throws SQLException {
		Savepoint savepoint = connection.getAutoCommit() ? null : connection.setSavepoint();
		try {
			sqlUpdate(sql);
			if (savepoint != null)
				connection.releaseSavepoint(savepoint);
		} catch (SQLException e) {
			if (savepoint != null)
				connection.rollback(savepoint);
			log.debug("Ignored error of '" + sql + "': " + e.getMessage());
		}
	}

	public PreparedStatement prepareForAnyDB(String sql) throws SQLException {
		return connection.prepareStatement(translate(sql), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * @return the first column of the first row as a string, or null when there is no row
	 */
	public String sqlSelectSingleRowSingleColumnQuery(String sql) throws SQLException {
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(translate(sql))) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public void commit() throws SQLException {
		if (!connection.getAutoCommit())
			connection.commit();
	}

	public void close() throws SQLException {
		connection.close();
	}

	/**
	 * Updates the optimizer statistics of a table.
	 */
	public void analyzeTable(String table) throws SQLException {
		switch (databaseType) {
		case DB_ORACLE: sqlUpdate("begin DBMS_STATS.GATHER_TABLE_STATS(user, '" + table.toUpperCase() + "'); end;"); break;
		case DB_MYSQL: sqlUpdate("ANALYZE TABLE " + table); break;
		case DB_SQLSERVER: sqlUpdate("UPDATE STATISTICS " + table); break;
		default: sqlUpdate("ANALYZE " + table);
		}
	}

	/**
	 * Reloads the cache of tables and columns that tableExists() and tableColumnExists() read.
	 */
	public void readTablesAndForeignKeys() throws SQLException {
		tableColumns.clear();
		DatabaseMetaData md = connection.getMetaData();
		try (ResultSet rs = md.getColumns(connection.getCatalog(), connection.getSchema(), "%", "%")) {
			while (rs.next())
				tableColumns.computeIfAbsent(rs.getString("TABLE_NAME").toLowerCase(), t -> new HashSet<String>())
						.add(rs.getString("COLUMN_NAME").toLowerCase());
		}
	}

	public boolean tableExists(String table) {
		return tableColumns.containsKey(table.toLowerCase());
	}

	public boolean tableColumnExists(String table, String column) {
		return tableExists(table) && tableColumns.get(table.toLowerCase()).contains(column.toLowerCase());
	}

	public boolean tableExistsAndNotEmpty(String table) throws SQLException {
		return tableExists(table) && hasRows(table);
	}

	/**
	 * @return true if the table holds a row; false too if the table is missing, whatever the cache says
	 */
	boolean hasRows(String table) throws SQLException {
		Savepoint savepoint = connection.getAutoCommit() ? null : connection.setSavepoint();
		try (Statement st = connection.createStatement()) {
			st.setMaxRows(1);
			try (ResultSet rs = st.executeQuery("select * from " + table)) {
				boolean found = rs.next();
				if (savepoint != null)
					connection.releaseSavepoint(savepoint);
				return found;
			}
		} catch (SQLException e) {
			if (savepoint != null)
				connection.rollback(savepoint);
			return false;
		}
	}

	/**
	 * @return the extent of RDF_NODE in degrees
	 */
	public WgsRectangle getBoundary() throws SQLException {
		if (boundary == null) {
			try (Statement st = connection.createStatement();
					ResultSet rs = st.executeQuery("select min(LON), max(LON), min(LAT), max(LAT) from RDF_NODE")) {
				rs.next();
				boundary = new WgsRectangle(rs.getDouble(1) / 1e5, rs.getDouble(2) / 1e5, rs.getDouble(3) / 1e5, rs.getDouble(4) / 1e5);
			}
		}
		return boundary;
	}

	public String getPropertyTableEntry(String name) throws SQLException {
		try (PreparedStatement ps = prepareForAnyDB("select VALUE from RDFPL_PROPERTIES where NAME = ?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	public void setPropertyTableEntry(String name, String value) throws SQLException {
		try (PreparedStatement del = prepareForAnyDB("delete from RDFPL_PROPERTIES where NAME = ?");
				PreparedStatement ins = prepareForAnyDB("insert into RDFPL_PROPERTIES (NAME, VALUE) values (?, ?)")) {
			del.setString(1, name);
			del.executeUpdate();
			ins.setString(1, name);
			ins.setString(2, value);
			ins.executeUpdate();
		}
		commit();
	}

	/**
	 * Stores the install status (COMPILED once all compilers have run) as property INSTALL_STATUS.
	 */
	public void setInstallStatus(String status) throws SQLException {
		setPropertyTableEntry("INSTALL_STATUS", status);
	}
}
