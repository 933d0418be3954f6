package com.velvorix.rdf_psf_lite.xml_import;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.util.FindFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Imports the content of the XML files under some root directories into database tables, so that
 * everything in the files can be queried, not only what a layer compiler takes from them.
 * <p>
 * The files are read twice. The first pass learns the structure of all files together: which
 * elements there are, which of them repeat under one parent, and how long their texts and
 * attribute values get. The second pass writes the rows. The tables are:
 * <ul>
 * <li>one table per record element: the document element of each kind of file, and every element
 * that occurs more than once under one parent element in any of the files (a POI in a POI list, a
 * name in a list of names, ...);</li>
 * <li>one row per occurrence of the record element, with REC_ID (its number in the table, in
 * document order), PARENT_REC_ID (the REC_ID of the enclosing record element in that one's table,
 * null for a document element) and FILEPATH (the file path relative to its root);</li>
 * <li>one column per attribute and per non-empty text of the record element and of the elements
 * below it that are no record elements themselves. Such a column is named after the element or
 * attribute; where names clash, the names of enclosing elements are put in front. Elements without
 * text and without attributes give no column.</li>
 * </ul>
 * Table names are the prefix followed by the name of the record element. All values are stored as
 * text, in VARCHAR2 columns as long as the longest value, or CLOB beyond 4000 characters. The tables
 * are created afresh; tables with the prefix that an earlier import created for other elements
 * stay.
 */
public class ImportXml {

	/** Longest table and column name (Oracle before 12.2) */
	private static final int MAX_NAME_LENGTH = 30;
	/** Longest value stored in a VARCHAR2 column; longer values go into a CLOB column */
	private static final int MAX_VARCHAR_LENGTH = 4000;
	private static final int BATCH_SIZE = 1000;

	/** Columns that every table has, in this order before the content columns */
	private static final String REC_ID = "REC_ID";
	private static final String PARENT_REC_ID = "PARENT_REC_ID";
	private static final String FILEPATH = "FILEPATH";

	/**
	 * Reserved words of SQL, Oracle and PostgreSQL that cannot name a column or table; such a name
	 * gets a trailing '_'.
	 */
	private static final Set<String> RESERVED_WORDS = new HashSet<String>(Arrays.asList(
			"ACCESS", "ADD", "ALL", "ALTER", "ANALYSE", "ANALYZE", "AND", "ANY", "ARRAY", "AS", "ASC",
			"ASYMMETRIC", "AUDIT", "AUTHORIZATION", "BETWEEN", "BINARY", "BOTH", "BY", "CASE", "CAST",
			"CHAR", "CHECK", "CLUSTER", "COLLATE", "COLLATION", "COLUMN", "COMMENT", "COMPRESS",
			"CONCURRENTLY", "CONNECT", "CONSTRAINT", "CREATE", "CROSS", "CURRENT", "CURRENT_CATALOG",
			"CURRENT_DATE", "CURRENT_ROLE", "CURRENT_SCHEMA", "CURRENT_TIME", "CURRENT_TIMESTAMP",
			"CURRENT_USER", "DATE", "DECIMAL", "DEFAULT", "DEFERRABLE", "DELETE", "DESC", "DISTINCT",
			"DO", "DROP", "ELSE", "END", "EXCEPT", "EXCLUSIVE", "EXISTS", "FALSE", "FETCH", "FILE",
			"FLOAT", "FOR", "FOREIGN", "FREEZE", "FROM", "FULL", "GRANT", "GROUP", "HAVING",
			"IDENTIFIED", "ILIKE", "IMMEDIATE", "IN", "INCREMENT", "INDEX", "INITIAL", "INITIALLY",
			"INNER", "INSERT", "INTEGER", "INTERSECT", "INTO", "IS", "ISNULL", "JOIN", "LATERAL",
			"LEADING", "LEFT", "LEVEL", "LIKE", "LIMIT", "LOCALTIME", "LOCALTIMESTAMP", "LOCK", "LONG",
			"MAXEXTENTS", "MINUS", "MLSLABEL", "MODE", "MODIFY", "NATURAL", "NOAUDIT", "NOCOMPRESS",
			"NOT", "NOTNULL", "NOWAIT", "NULL", "NUMBER", "OF", "OFFLINE", "OFFSET", "ON", "ONLINE",
			"ONLY", "OPTION", "OR", "ORDER", "OUTER", "OVERLAPS", "PCTFREE", "PLACING", "PRIMARY",
			"PRIOR", "PRIVILEGES", "PUBLIC", "RAW", "REFERENCES", "RENAME", "RESOURCE", "RETURNING",
			"REVOKE", "RIGHT", "ROW", "ROWID", "ROWNUM", "ROWS", "SELECT", "SESSION", "SESSION_USER",
			"SET", "SHARE", "SIMILAR", "SIZE", "SMALLINT", "SOME", "START", "SUCCESSFUL", "SYMMETRIC",
			"SYNONYM", "SYSDATE", "TABLE", "TABLESAMPLE", "THEN", "TO", "TRAILING", "TRIGGER", "TRUE",
			"UID", "UNION", "UNIQUE", "UPDATE", "USER", "USING", "VALIDATE", "VALUES", "VARCHAR",
			"VARCHAR2", "VARIADIC", "VERBOSE", "VIEW", "WHEN", "WHENEVER", "WHERE", "WINDOW", "WITH"));

	private final Map map;
	private final Logger log;
	private final String[] rootDirs;
	private final String[] namesToExclude;
	private final String tableNamePrefix;

	/** Document elements by name, each the root of the tree of elements found below it */
	private final LinkedHashMap<String, ElementInfo> documentElements = new LinkedHashMap<String, ElementInfo>();
	/** One per record element, in the order in which the elements were first found */
	private final List<RecordTable> tables = new ArrayList<RecordTable>();

	/**
	 * An element path, such as POIList/POI/Names, as found in the files, with what the first pass
	 * learnt about it and, once the tables are laid out, where its values go.
	 */
	private static class ElementInfo {
		final String name;
		final ElementInfo parent;
		/** Child element paths in the order in which they were first found */
		final LinkedHashMap<String, ElementInfo> children = new LinkedHashMap<String, ElementInfo>();
		/** Attribute names in the order in which they were first found, with their longest value */
		final LinkedHashMap<String, Integer> attributeLengths = new LinkedHashMap<String, Integer>();
		/** Longest text, trimmed; 0 while no element of this path had text */
		int maxTextLength;
		/** Found more than once under one parent element */
		boolean repeated;

		/** The table of this element if it is a record element, else null */
		RecordTable table;
		/** Column of the element's text in the table of its record, or -1 */
		int textColumn = -1;
		/** Column of each attribute in the table of its record */
		final HashMap<String, Integer> attributeColumns = new HashMap<String, Integer>();

		ElementInfo(String name, ElementInfo parent) {
			this.name = name;
			this.parent = parent;
		}

		/**
		 * Copies what the first pass learnt about other and the paths below it to a new parent.
		 */
		ElementInfo(ElementInfo other, ElementInfo parent) {
			this(other.name, parent);
			attributeLengths.putAll(other.attributeLengths);
			maxTextLength = other.maxTextLength;
			repeated = other.repeated;
			for (ElementInfo c : other.children.values())
				children.put(c.name, new ElementInfo(c, this));
		}

		String getPath() {
			return parent == null ? name : parent.getPath() + "/" + name;
		}

		/**
		 * @return the element names from the document element down to this one
		 */
		List<String> getPathNames() {
			List<String> names = parent == null ? new ArrayList<String>() : parent.getPathNames();
			names.add(name);
			return names;
		}
	}

	/**
	 * The table of one record element, with its content columns and, while the second pass runs,
	 * its insert statement.
	 */
	private static class RecordTable {
		final ElementInfo element;
		String name;
		/** Name parts of each content column, from the record element down to the element or attribute */
		final List<String[]> columnNameParts = new ArrayList<String[]>();
		/** Longest value of each content column */
		final List<Integer> columnLengths = new ArrayList<Integer>();
		String[] columnNames;
		PreparedStatement insert;
		long lastRecId;
		int batched;

		RecordTable(ElementInfo element) {
			this.element = element;
		}

		int addColumn(List<String> nameParts, int length) {
			columnNameParts.add(nameParts.toArray(new String[nameParts.size()]));
			columnLengths.add(length);
			return columnLengths.size() - 1;
		}
	}

	/**
	 * One occurrence of a record element during the second pass: its ids and its values so far.
	 */
	private static class Row {
		final RecordTable table;
		final long recId;
		final Long parentRecId;
		final String[] values;

		Row(RecordTable table, Long parentRecId) {
			this.table = table;
			this.recId = ++table.lastRecId;
			this.parentRecId = parentRecId;
			this.values = new String[table.columnNames.length];
		}
	}

	/**
	 * Imports the XML files (.xml and .xml.gz) under the root directories. A file or directory
	 * is left out when its name equals one of namesToExclude, ignoring case and the endings
	 * ".xml" and ".gz": "DEFINITIONS" leaves out a directory DEFINITIONS as well as a file
	 * DEFINITIONS.xml. A file that cannot be read as XML (not well-formed, damaged .gz) is logged
	 * and left out.
	 *
	 * @param map the map database that gets the tables
	 * @param rootDirs the directories to search, including their sub-directories
	 * @param log logger for progress and errors
	 * @param namesToExclude names of files and directories to leave out, or null
	 * @param tableNamePrefix start of the names of all tables created, see
	 *            {@link #getTableNamePrefixFromLayerTableName(String)}
	 */
	public ImportXml(Map map, String[] rootDirs, Logger log, String[] namesToExclude, String tableNamePrefix)
			throws Exception {
		this.map = map;
		this.log = log;
		this.rootDirs = rootDirs == null ? new String[0] : rootDirs;
		this.namesToExclude = namesToExclude == null ? new String[0] : namesToExclude;
		this.tableNamePrefix = tableNamePrefix == null ? "" : tableNamePrefix.trim().toUpperCase();

		List<File> files = new ArrayList<File>();
		for (String root : this.rootDirs)
			findFiles(new File(root.trim()), files, true);
		if (files.isEmpty()) {
			log.warn("ImportXml: no XML files found under " + Arrays.toString(this.rootDirs) + ", nothing imported");
			return;
		}

		log.info("ImportXml: reading the structure of " + files.size() + " XML files ...");
		List<File> readableFiles = new ArrayList<File>();
		int maxPathLength = 1;
		for (File f : files) {
			try {
				scanStructure(f);
				readableFiles.add(f);
				maxPathLength = Math.max(maxPathLength, getRelativePath(f).length());
			} catch (XMLStreamException | IOException ex) {
				// A damaged .gz file gives an IOException.
				log.error("ImportXml: " + f.getPath() + " cannot be read as XML and is not imported: " + ex.getMessage());
			}
		}

		layOutTables();
		try {
			createTables(maxPathLength);
			for (File f : readableFiles) {
				log.info("ImportXml: importing " + f.getPath() + " ...");
				importFile(f);
				for (RecordTable t : tables)
					t.insert.executeBatch();
				map.commit();
			}
		} finally {
			for (RecordTable t : tables)
				if (t.insert != null)
					t.insert.close();
		}
		for (RecordTable t : tables) {
			map.analyzeTable(t.name);
			log.info("ImportXml: " + t.name + ": " + t.lastRecId + " rows");
		}
	}

	/**
	 * @param layerTableName table name of the layer whose files are imported
	 * @return the table name followed by '_', in upper case: RDFPL_POI_XML gives RDFPL_POI_XML_
	 */
	public static String getTableNamePrefixFromLayerTableName(String layerTableName) {
		return layerTableName.trim().toUpperCase() + "_";
	}

	/**
	 * @return one query per table, selecting all its rows in document order
	 */
	public String[] getQueriesToSelectAllContent() {
		String[] queries = new String[tables.size()];
		for (int i = 0; i < queries.length; i++)
			queries[i] = "select * from " + tables.get(i).name + " order by " + REC_ID;
		return queries;
	}

	/**
	 * Adds the XML files at or below f to files, depth-first, in name order.
	 *
	 * @param isRoot f is a root directory, which is searched whatever its name
	 */
	private void findFiles(File f, List<File> files, boolean isRoot) {
		if (!isRoot && isExcluded(f.getName()))
			return;
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children == null) {
				log.warn("ImportXml: cannot read directory " + f.getPath());
				return;
			}
			Arrays.sort(children);
			for (File c : children)
				findFiles(c, files, false);
		} else {
			String n = f.getName().toLowerCase();
			if (n.endsWith(".xml") || n.endsWith(".xml.gz"))
				files.add(f);
		}
	}

	private boolean isExcluded(String name) {
		for (String e : namesToExclude)
			if (withoutXmlEnding(name).equals(withoutXmlEnding(e)))
				return true;
		return false;
	}

	private static String withoutXmlEnding(String name) {
		String n = name.trim().toLowerCase();
		if (n.endsWith(".gz"))
			n = n.substring(0, n.length() - 3);
		if (n.endsWith(".xml"))
			n = n.substring(0, n.length() - 4);
		return n;
	}

	/**
	 * @return the path of f relative to its root directory, or the whole path if FindFiles cannot
	 *         relate it to a root
	 */
	private String getRelativePath(File f) {
		String relPath = FindFiles.getRelativePath(rootDirs, f.getPath());
		return relPath == null ? f.getPath() : relPath;
	}

	private static XMLStreamReader openXml(File f, InputStream in) throws XMLStreamException {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		// No DTDs and no external entities are read: a file cannot pull in other files.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory.createXMLStreamReader(f.getPath(), in);
	}

	private static InputStream openFile(File f) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(f));
		return f.getName().toLowerCase().endsWith(".gz") ? new GZIPInputStream(in) : in;
	}

	/**
	 * @return the attribute's name, with its namespace prefix if it has one, such as xsi_type
	 */
	private static String getAttributeKey(XMLStreamReader parser, int i) {
		String prefix = parser.getAttributePrefix(i);
		String name = parser.getAttributeLocalName(i);
		return prefix == null || prefix.isEmpty() ? name : prefix + "_" + name;
	}

	/**
	 * First pass over one file: adds its element paths, attributes and value lengths to the
	 * structure. A file that fails adds nothing.
	 */
	private void scanStructure(File f) throws IOException, XMLStreamException {
		LinkedHashMap<String, ElementInfo> fileDocumentElements = new LinkedHashMap<String, ElementInfo>();
		try (InputStream in = openFile(f)) {
			XMLStreamReader parser = openXml(f, in);
			// Per open element: its path, its text so far and how often each child name occurred in it
			List<ElementInfo> elements = new ArrayList<ElementInfo>();
			List<StringBuilder> texts = new ArrayList<StringBuilder>();
			List<HashMap<String, Integer>> childCounts = new ArrayList<HashMap<String, Integer>>();
			try {
				while (parser.hasNext()) {
					switch (parser.next()) {
					case XMLStreamConstants.START_ELEMENT: {
						String name = parser.getLocalName();
						ElementInfo e;
						if (elements.isEmpty()) {
							e = fileDocumentElements.get(name);
							if (e == null) {
								e = new ElementInfo(name, null);
								fileDocumentElements.put(name, e);
							}
						} else {
							ElementInfo parent = elements.get(elements.size() - 1);
							e = parent.children.get(name);
							if (e == null) {
								e = new ElementInfo(name, parent);
								parent.children.put(name, e);
							}
							HashMap<String, Integer> counts = childCounts.get(childCounts.size() - 1);
							Integer count = counts.get(name);
							counts.put(name, count == null ? 1 : count + 1);
							if (count != null)
								e.repeated = true;
						}
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String key = getAttributeKey(parser, i);
							Integer length = e.attributeLengths.get(key);
							int l = parser.getAttributeValue(i).length();
							e.attributeLengths.put(key, length == null ? l : Math.max(length, l));
						}
						elements.add(e);
						texts.add(new StringBuilder());
						childCounts.add(new HashMap<String, Integer>());
						break;
					}
					case XMLStreamConstants.CHARACTERS:
					case XMLStreamConstants.CDATA:
					case XMLStreamConstants.SPACE:
						if (!texts.isEmpty())
							texts.get(texts.size() - 1).append(parser.getText());
						break;
					case XMLStreamConstants.END_ELEMENT: {
						int top = elements.size() - 1;
						ElementInfo e = elements.remove(top);
						String text = texts.remove(top).toString().trim();
						childCounts.remove(top);
						e.maxTextLength = Math.max(e.maxTextLength, text.length());
						break;
					}
					default:
						break;
					}
				}
			} finally {
				parser.close();
			}
		}
		for (ElementInfo e : fileDocumentElements.values()) {
			ElementInfo known = documentElements.get(e.name);
			if (known == null)
				documentElements.put(e.name, e);
			else
				merge(e, known);
		}
	}

	/**
	 * Adds what the first pass learnt about the element path from one file to what it learnt from
	 * the files before.
	 */
	private static void merge(ElementInfo from, ElementInfo into) {
		into.repeated |= from.repeated;
		into.maxTextLength = Math.max(into.maxTextLength, from.maxTextLength);
		for (java.util.Map.Entry<String, Integer> a : from.attributeLengths.entrySet()) {
			Integer length = into.attributeLengths.get(a.getKey());
			into.attributeLengths.put(a.getKey(), length == null ? a.getValue() : Math.max(length, a.getValue()));
		}
		for (ElementInfo c : from.children.values()) {
			ElementInfo known = into.children.get(c.name);
			if (known == null)
				into.children.put(c.name, new ElementInfo(c, into));
			else
				merge(c, known);
		}
	}

	/**
	 * Makes a table of each document element and each repeated element and gives each text and
	 * attribute a column in the table of the nearest record element at or above it.
	 */
	private void layOutTables() {
		for (ElementInfo e : documentElements.values())
			layOut(e, null, new ArrayList<String>());

		List<String[]> tableNameParts = new ArrayList<String[]>();
		for (RecordTable t : tables) {
			List<String> parts = t.element.getPathNames();
			tableNameParts.add(parts.toArray(new String[parts.size()]));
		}
		// The prefix stays whole, so at least ten characters are left for the element name.
		String[] tableNames = makeUniqueNames(tableNameParts, tableNamePrefix, new HashSet<String>(),
				Math.max(MAX_NAME_LENGTH, tableNamePrefix.length() + 10));
		for (int i = 0; i < tables.size(); i++) {
			RecordTable t = tables.get(i);
			t.name = tableNames[i];
			t.columnNames = makeUniqueNames(t.columnNameParts, "",
					new HashSet<String>(Arrays.asList(REC_ID, PARENT_REC_ID, FILEPATH)), MAX_NAME_LENGTH);
		}
	}

	/**
	 * Lays out e and the elements below it.
	 *
	 * @param record the table of the nearest record element above e, or null for a document element
	 * @param nameParts names of the elements from that record element down to e's parent
	 */
	private void layOut(ElementInfo e, RecordTable record, List<String> nameParts) {
		List<String> parts;
		if (record == null || e.repeated) {
			record = new RecordTable(e);
			e.table = record;
			tables.add(record);
			parts = new ArrayList<String>();
		} else {
			parts = new ArrayList<String>(nameParts);
		}
		parts.add(e.name);

		if (e.maxTextLength > 0)
			e.textColumn = record.addColumn(parts, e.maxTextLength);
		for (java.util.Map.Entry<String, Integer> a : e.attributeLengths.entrySet()) {
			List<String> attributeParts = new ArrayList<String>(parts);
			attributeParts.add(a.getKey());
			e.attributeColumns.put(a.getKey(), record.addColumn(attributeParts, a.getValue()));
		}
		for (ElementInfo c : e.children.values())
			layOut(c, record, parts);
	}

	/**
	 * Names each item after the last of its name parts. Where names clash, with each other or with
	 * a taken name, the clashing items take one more of their parts, from the end, until the
	 * names differ or no parts are left; names that still clash get a number.
	 *
	 * @param nameParts per item the names it can be named after, most significant last
	 * @param prefix start of every name
	 * @param taken names that must not be used
	 * @param maxLength longest name
	 * @return a unique SQL name per item, in upper case
	 */
	private static String[] makeUniqueNames(List<String[]> nameParts, String prefix, Set<String> taken, int maxLength) {
		int n = nameParts.size();
		int[] numParts = new int[n];
		Arrays.fill(numParts, 1);
		String[] names = new String[n];
		boolean changed = true;
		while (changed) {
			changed = false;
			HashMap<String, Integer> counts = new HashMap<String, Integer>();
			for (int i = 0; i < n; i++) {
				String[] parts = nameParts.get(i);
				names[i] = toSqlName(prefix, Arrays.copyOfRange(parts, parts.length - numParts[i], parts.length), maxLength);
				Integer c = counts.get(names[i]);
				counts.put(names[i], c == null ? 1 : c + 1);
			}
			for (int i = 0; i < n; i++)
				if ((counts.get(names[i]) > 1 || taken.contains(names[i])) && numParts[i] < nameParts.get(i).length) {
					numParts[i]++;
					changed = true;
				}
		}
		Set<String> used = new HashSet<String>(taken);
		for (int i = 0; i < n; i++) {
			String name = names[i];
			for (int number = 2; !used.add(name); number++) {
				String suffix = "_" + number;
				name = (names[i].length() + suffix.length() > maxLength
						? names[i].substring(0, maxLength - suffix.length()) : names[i]) + suffix;
			}
			names[i] = name;
		}
		return names;
	}

	/**
	 * Joins the parts with '_' behind the prefix and turns the result into an SQL name: upper case,
	 * characters other than A-Z, 0-9 and '_' replaced by '_', starting with a letter, no reserved
	 * word, at most maxLength characters.
	 */
	private static String toSqlName(String prefix, String[] parts, int maxLength) {
		StringBuilder s = new StringBuilder();
		for (String p : parts) {
			if (s.length() > 0)
				s.append('_');
			for (char c : p.toUpperCase().toCharArray())
				s.append((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' ? c : '_');
		}
		String name = prefix + s;
		if (name.isEmpty() || name.charAt(0) < 'A' || name.charAt(0) > 'Z')
			name = "X" + name;
		if (name.length() > maxLength)
			name = name.substring(0, maxLength);
		if (RESERVED_WORDS.contains(name))
			name = name + "_";
		return name;
	}

	/**
	 * Drops and creates the tables and prepares their inserts.
	 */
	private void createTables(int maxPathLength) throws SQLException {
		for (RecordTable t : tables) {
			StringBuilder create = new StringBuilder("create table " + t.name + " (" + REC_ID + " NUMBER(18) PRIMARY KEY, "
					+ PARENT_REC_ID + " NUMBER(18), " + FILEPATH + " " + getColumnType(maxPathLength));
			StringBuilder insert = new StringBuilder("insert into " + t.name + " (" + REC_ID + ", " + PARENT_REC_ID + ", " + FILEPATH);
			StringBuilder values = new StringBuilder("?, ?, ?");
			for (int c = 0; c < t.columnNames.length; c++) {
				create.append(", ").append(t.columnNames[c]).append(' ').append(getColumnType(t.columnLengths.get(c)));
				insert.append(", ").append(t.columnNames[c]);
				values.append(", ?");
			}
			create.append(')');
			insert.append(") values (").append(values).append(')');

			map.sqlUpdateIgnoreErrors("drop table " + t.name);
			map.sqlUpdate(create.toString());
			t.insert = map.prepareForAnyDB(insert.toString());

			ElementInfo parent = t.element.parent;
			while (parent != null && parent.table == null)
				parent = parent.parent;
			log.info("ImportXml: created " + t.name + ", one row per " + t.element.getPath()
					+ (parent == null ? "" : ", " + PARENT_REC_ID + " refers to " + parent.table.name));
		}
		map.commit();
	}

	private static String getColumnType(int maxLength) {
		return maxLength > MAX_VARCHAR_LENGTH ? "CLOB" : "VARCHAR2(" + Math.max(maxLength, 1) + " CHAR)";
	}

	/**
	 * Second pass over one file: writes one row per record element.
	 */
	private void importFile(File f) throws IOException, XMLStreamException, SQLException {
		String relPath = getRelativePath(f);
		try (InputStream in = openFile(f)) {
			XMLStreamReader parser = openXml(f, in);
			// Per open element: its path, its text so far (only where the text has a column) and
			// the row of its record element
			List<ElementInfo> elements = new ArrayList<ElementInfo>();
			List<StringBuilder> texts = new ArrayList<StringBuilder>();
			List<Row> rows = new ArrayList<Row>();
			try {
				while (parser.hasNext()) {
					switch (parser.next()) {
					case XMLStreamConstants.START_ELEMENT: {
						String name = parser.getLocalName();
						ElementInfo e = elements.isEmpty() ? documentElements.get(name)
								: elements.get(elements.size() - 1).children.get(name);
						if (e == null)
							throw new XMLStreamException("element " + name + " was not there when the file was read first",
									parser.getLocation());
						Row row;
						if (e.table != null)
							row = new Row(e.table, rows.isEmpty() ? null : rows.get(rows.size() - 1).recId);
						else
							row = rows.get(rows.size() - 1);
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							Integer c = e.attributeColumns.get(getAttributeKey(parser, i));
							if (c != null)
								row.values[c] = parser.getAttributeValue(i);
						}
						elements.add(e);
						texts.add(e.textColumn >= 0 ? new StringBuilder() : null);
						rows.add(row);
						break;
					}
					case XMLStreamConstants.CHARACTERS:
					case XMLStreamConstants.CDATA:
					case XMLStreamConstants.SPACE:
						if (!texts.isEmpty() && texts.get(texts.size() - 1) != null)
							texts.get(texts.size() - 1).append(parser.getText());
						break;
					case XMLStreamConstants.END_ELEMENT: {
						int top = elements.size() - 1;
						ElementInfo e = elements.remove(top);
						StringBuilder text = texts.remove(top);
						Row row = rows.remove(top);
						if (text != null && text.toString().trim().length() > 0)
							row.values[e.textColumn] = text.toString().trim();
						if (e.table != null)
							insertRow(row, relPath);
						break;
					}
					default:
						break;
					}
				}
			} finally {
				parser.close();
			}
		}
	}

	private void insertRow(Row row, String relPath) throws SQLException {
		RecordTable t = row.table;
		PreparedStatement ps = t.insert;
		ps.setLong(1, row.recId);
		if (row.parentRecId == null)
			ps.setNull(2, Types.NUMERIC);
		else
			ps.setLong(2, row.parentRecId);
		ps.setString(3, relPath);
		for (int c = 0; c < row.values.length; c++)
			ps.setString(4 + c, row.values[c]);
		ps.addBatch();
		if (++t.batched % BATCH_SIZE == 0)
			ps.executeBatch();
	}
}
