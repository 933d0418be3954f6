package com.velvorix.rdf_psf_lite_compiler.ADAS;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.ResultSetFromFile;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.util.IntArray;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The input data (from RDF tables) is giving us many records per link, one for each shape point, node slope and curvature record, 
 * which all share the link id. 
 * 
 * The task here is 
 *  1) To collapse all records, including those for node slope and curvature, into one per link again
 *  2) To order the shape points by sequence number, with node records placed at the start (0) and end (999999) of the link
 *  3) To compute the differences in coordinates, slope, curvature and heading between the shape points and store these differences
 *  4) Save the remaining data including the cross-link data into the output tables per functional class
 * 
 */

public class CompileADASAttributeLayers extends LayersCompiler
{
	/**
	 * Used only for slope and curvature; the other columns read SQL null as 0.
	 */
	public static final int NULL_INT_VALUE = 1000000000; // marks a value that was null in the database 

	static final int MAX_ADAS_ARRAY_SIZE = 4000; // database field length limit

	// Progress counters for writing link records
	private int nRecordsInserted;
	private int nRecordsExpected;
	private long timeFirstInsert;

	// Collect data for individual shape points
	@Override
	public MapObjectQueryInterface compilePrepare(String[] astrFileRootDirectories, String sTempDirectory) throws Exception
	{
		// Create a table
		// 1) containing the data from ADAS_LINK_GEOMETRY 
		// 2) + data from ADAS_NODE_SLOPE referenced to shape points
		// 3) + data from ADAS_NODE_CURVATURE referenced to shape points
		// 4) + data from ADAS_NODE referenced to shape points at 0% and 100% to the link geometry; these are shape points 0 and 999999

		if (!map.tableExists("ADAS_LINK_GEOMETRY"))
		{
			// No ADAS data tables: log no error msg, just skip
			log.info("RDF contains no ADAS tables, skipping compilation of these layers");
			return null;
		}

		// Temporary table; slope, curvature etc. may be null here 

		// The table may not exist, ignore errors
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_ADAS_ATTRIB_1");
		map.sqlUpdate("create table RDFPL_TEMP_ADAS_ATTRIB_1("
				+ "LINK_ID\t   NUMBER(10), "
				+ "SEQ_NR        NUMBER(10),"
				+ "HPX           NUMBER(12),"
				+ "HPY           NUMBER(12),"
				+ "HPZ           NUMBER(12),"
				+ "SLOPE         NUMBER(10),"
				+ "HEADING       NUMBER(10),"
				+ "CURVATURE     NUMBER(10),"
				+ "VERTICAL_FLAG CHAR  ( 1),"
				+ "OTHER_LINK_ID NUMBER(10)"
				+ ")");

		// Shape points for link at link level
		map.sqlUpdate("insert into RDFPL_TEMP_ADAS_ATTRIB_1 ( "
				+ "LINK_ID, SEQ_NR, HPX, HPY, HPZ, SLOPE, HEADING, CURVATURE, VERTICAL_FLAG "
				+ ") select link_id, seq_num as seq_nr, lon as hpx, lat as hpy, z_coord as hpz, slope, heading, curvature, vertical_flag "
				+ "from ADAS_LINK_GEOMETRY");

		// Next, node slope rows: the REF side goes to seq 0 as stored, the other side to 999999
		// with the slope negated.
		map.commit();

		// Node slope values at REF (0) and NREF (999999) node 
		map.sqlUpdate("insert into RDFPL_TEMP_ADAS_ATTRIB_1 ( "
				+ "LINK_ID, SEQ_NR, HPX, HPY, HPZ, SLOPE, VERTICAL_FLAG "
				+ ") select to_link_id as link_id, "
				+ "case when ref_type = 'R' then 0 else 999999 end as seq_nr,"
				+ "        lon as hpx, lat as hpy, z_coord as hpz, "
				+ "case when ref_type = 'R' then slope else -slope end as slope, 'N' as vertical_flag "
				+ "from ADAS_NODE_SLOPE ans join ADAS_NODE an on ans.node_id = an.node_id");

		// Next, each curvature row is written twice, for the to-link and for the from-link, with
		// the other link in OTHER_LINK_ID. The to-link keeps the stored values at its REF node and
		// the from-link at its NREF node; at the other end, heading is reduced by 180000 and
		// curvature negated.
		map.commit();

		// Heading and curvature at REF (0) and NREF (999999) node, seen from the to-link
		map.sqlUpdate("insert into RDFPL_TEMP_ADAS_ATTRIB_1 ( "
				+ "LINK_ID, SEQ_NR, HEADING, CURVATURE, OTHER_LINK_ID "
				+ ") select l.link_id, "
				+ "       case when l.ref_node_id = nc.node_id then 0            else 999999            end as seq_nr   , "
				+ "       case when l.ref_node_id = nc.node_id then nc.heading   else nc.heading-180000 end as heading  , "
				+ "       case when l.ref_node_id = nc.node_id then nc.curvature else -nc.curvature     end as curvature, "
				+ "       nc.from_link_id as other_link_id "
				+ "from ADAS_NODE_CURVATURE nc join RDF_LINK l on l.link_id = nc.to_link_id ");

		map.commit();

		// Heading and curvature at REF (0) and NREF (999999) node, seen from the from-link
		map.sqlUpdate("insert into RDFPL_TEMP_ADAS_ATTRIB_1 ( "
				+ "LINK_ID, SEQ_NR, HEADING, CURVATURE, OTHER_LINK_ID "
				+ ") select l.link_id, "
				+ "       case when l.ref_node_id = nc.node_id then 0                 else 999999        end as seq_nr   , "
				+ "       case when l.ref_node_id = nc.node_id then nc.heading-180000 else nc.heading    end as heading  , "
				+ "       case when l.ref_node_id = nc.node_id then -nc.curvature      else nc.curvature end as curvature, "
				+ "       nc.to_link_id as other_link_id "
				+ "from ADAS_NODE_CURVATURE nc join RDF_LINK l on l.link_id = nc.from_link_id ");

		// Next, every link gets its REF and NREF node coordinates at seq 0 and 999999; these merge
		// with the node slope and curvature rows of the same seq nr in the loop below.
		map.commit();

		// Start and end shape points at 0% and 100%
		// Start point (REF node coordinates)
		map.sqlUpdate("insert into RDFPL_TEMP_ADAS_ATTRIB_1 ( "
				+ "LINK_ID, SEQ_NR, HPX, HPY, HPZ, VERTICAL_FLAG"
				+ ") select rl.link_id, 0 as seq_nr, an.lon as hpx, an.lat as hpy, an.z_coord as hpz, 'N' as vertical_flag "
				+ "from ADAS_NODE an join RDF_LINK rl on rl.ref_node_id = an.node_id");

		map.commit();

		// End point (NREF node coordinates)
		map.sqlUpdate("insert into RDFPL_TEMP_ADAS_ATTRIB_1 ( "
				+ "LINK_ID, SEQ_NR, HPX, HPY, HPZ, VERTICAL_FLAG"
				+ ") select rl.link_id, 999999 as seq_nr, an.lon as hpx, an.lat as hpy, an.z_coord as hpz, 'N' as vertical_flag "
				+ "from ADAS_NODE an join RDF_LINK rl on rl.nonref_node_id = an.node_id");

		map.commit();

		// Index on which to perform the arrays 
		map.sqlUpdate("create index udx_rdfpltmpadattr2_lnk on RDFPL_TEMP_ADAS_ATTRIB_1(link_id, seq_nr)");
		map.analyzeTable("RDFPL_TEMP_ADAS_ATTRIB_1");

		// Second table receives the full arrays
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_ADAS_ATTRIB_2");

		// VARCHAR2 fields hold at most 4000 characters; MySQL uses TEXT fields instead
		String strStringField = (map.getDatabaseType() == Map.DB_MYSQL) ? "TEXT" : "VARCHAR2(" + MAX_ADAS_ARRAY_SIZE + ")";

		map.sqlUpdate("create table RDFPL_TEMP_ADAS_ATTRIB_2("
				+ "LINK_ID\t   \t\t     NUMBER(10), "
				+ "HPX_ARRAY               "+strStringField+", "
				+ "HPY_ARRAY               "+strStringField+", "
				+ "HPZ_ARRAY               "+strStringField+", "
				+ "SLOPE_ARRAY             "+strStringField+", "
				+ "HEADING_ARRAY           "+strStringField+", "
				+ "CURVATURE_ARRAY         "+strStringField+", "
				+ "VERTICAL_FLAG_ARRAY     "+strStringField+", "
				+ "REFNODE_LINKCURVHEADS   "+strStringField+", "  // Curvatures/headings from links at REF node
				+ "NREFNODE_LINKCURVHEADS  "+strStringField+")");  // Curvatures/headings from links at NREF node		

		// Used only for the progress estimate.
		nRecordsExpected =
				Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(distinct link_id) from ADAS_LINK_GEOMETRY"));

		// Passed only to ResultSetFromFile.
		int nCoordinateCountLinks =
				Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select 2 * count(*) from ADAS_LINK_GEOMETRY"));

		// Disable auto commit while writing in batches
		boolean bOldAutoCommit = map.getDatabaseConnection().getAutoCommit();
		// Batched inserts are committed in insertRecord every 10000 records, and after the loop.
		map.getDatabaseConnection().setAutoCommit(false);

		try (PreparedStatement insertlinkAttrStatement = map.prepareForAnyDB(
					"insert into RDFPL_TEMP_ADAS_ATTRIB_2 "
					+ "(LINK_ID, HPX_ARRAY, HPY_ARRAY, HPZ_ARRAY, SLOPE_ARRAY, HEADING_ARRAY, "
					+ " CURVATURE_ARRAY, VERTICAL_FLAG_ARRAY, REFNODE_LINKCURVHEADS, NREFNODE_LINKCURVHEADS) "
					+ "values (?,?,?,?,?,?,?,?,?,?)");
			// This statement extracts rows sorted by link_id, seq_nr
			PreparedStatement collectlinkAttrStatement =
			map.prepareForAnyDB("select LINK_ID, SEQ_NR, HPX, HPY, HPZ, SLOPE, HEADING, CURVATURE, VERTICAL_FLAG, OTHER_LINK_ID "
					+ "from RDFPL_TEMP_ADAS_ATTRIB_1 "
					+ "order by link_id, seq_nr")
				) {

			// Start out no link, sequence number
			int nCurrentLinkID = -1;
			// -1 matches no link and no seq nr, so the first row starts a new link and is added,
			// not merged. The insert for the "previous" link -1 writes nothing, because its arrays
			// are empty.
			int nCurrentSeqNr = -1;

			// Arrays containing the values per shape point
			IntArray x = new IntArray();
			IntArray y = new IntArray();
			IntArray z = new IntArray();
			IntArray s = new IntArray();
			IntArray c = new IntArray();
			IntArray h = new IntArray();
			String v = "";

			String sRefNodeLinkCurvHeads = "";
			String sNRefNodeLinkCurvHeads = "";

			// Use streaming instead of keeping the entire ADAS table in memory 
			// This is done by setting fetch size but not all databases support this
			if (map.getDatabaseType() == Map.DB_MYSQL)
				collectlinkAttrStatement.setFetchSize(Integer.MIN_VALUE);

			ResultSet rs = collectlinkAttrStatement.executeQuery();
			// For PostgreSQL and MySQL, the query result is read through a temporary file.
			if (map.getDatabaseType() == Map.DB_POSTGRESQL || map.getDatabaseType() == Map.DB_MYSQL)
			{
				// Buffer the query result in a temporary file for these database types
				rs = new ResultSetFromFile("Read ADAS shape points", rs, map, nCoordinateCountLinks, log, sTempDirectory); 
			}

			// This loop depends on the order by link_id, seq_nr: all rows of a link arrive
			// together, and rows with the same seq nr are adjacent.
			while (rs.next())
			{
				// Read the next from the current query stream
				int nLinkID = rs.getInt(1);
				int nSeqNr = rs.getInt(2);  // will be 0 for start node attributes, 999999 for end node attributes

				// Mark null values without using Integer 
				int nHPX = rs.getInt(3);
				int nHPY = rs.getInt(4);
				int nHPZ = rs.getInt(5);
				// Null slope is marked with NULL_INT_VALUE, not 0, so the merge step can tell it
				// from a stored 0.
				int nSlope = rs.getInt(6); if (rs.wasNull()) nSlope = NULL_INT_VALUE;
				// Round heading to integer
				int nHeading = (int) (Math.round (((double) rs.getInt(7) * 1000.0)) / 1000.0);
				boolean bHeadingNull = rs.wasNull();
				int nCurvature = rs.getInt(8); if (rs.wasNull()) nCurvature = NULL_INT_VALUE;			

				// Cast string to char
				char cVertFlag = (rs.getString(9) == null || rs.getString(9).charAt(0) != 'Y') ? '0' : '1';

				// Other link
				int nCrossLinkID = rs.getInt(10);

				// Store the old link so we know when a row must be written
				int nPreviousLinkID = nCurrentLinkID;

				// Read next record, initialize current one 
				nCurrentLinkID = nLinkID;			

				// It's a new link
				if (nCurrentLinkID != nPreviousLinkID)
				{
					// Save the last record, i.e. write into database
					insertRecord(nPreviousLinkID, insertlinkAttrStatement, x, y, z, s, c, h, v, sRefNodeLinkCurvHeads, sNRefNodeLinkCurvHeads);

					// Start new arrays for the next link
					x = new IntArray();
					y = new IntArray();
					z = new IntArray();
					s = new IntArray();
					c = new IntArray();
					h = new IntArray();
					v = "";

					sRefNodeLinkCurvHeads = "";
					sNRefNodeLinkCurvHeads = "";

					// Process next link
					nCurrentSeqNr = -1;
				}

				// It's a repeated shape point
				// Use value for this seq nr., e.g. to fill in columns that are null (typically SLOPE and CURVATURE) 
				if (nSeqNr == nCurrentSeqNr)
				{

					// Here a 0 coordinate means the column was null (getInt returns 0 for SQL
					// null), so the value already stored for this seq nr is kept. The last entry
					// always exists because nCurrentSeqNr is reset to -1 for each new link.
					if (nHPX == 0)        nHPX        = x.get(x.size()-1);  // non-present shape point
					if (nHPY == 0)        nHPY        = y.get(y.size()-1);
					if (nHPZ == 0)        nHPZ        = z.get(z.size()-1);
					if (nSlope == NULL_INT_VALUE) nSlope      = s.get(s.size()-1);
					if (nCurvature == NULL_INT_VALUE) nCurvature  = c.get(c.size()-1);
					// A null heading is filled from the earlier row for this seq nr; a stored 0 is
					// kept.
					if (bHeadingNull)     nHeading    = h.get(h.size()-1);

					// Overwrite rather than add, so all rows sharing a seq nr collapse into one
					// array entry.
					x.set(x.size()-1, nHPX);  // non-present attributes
					y.set(y.size()-1, nHPY);
					z.set(z.size()-1, nHPZ);
					s.set(s.size()-1, nSlope);
					c.set(c.size()-1, nCurvature);
					h.set(h.size()-1, nHeading);

					// Replace the last flag instead of appending, so v keeps exactly one character
					// per array entry; insertRecord reads it by the same index as x.
					v = v.substring(0, v.length()-1) + cVertFlag;

				}
				else
				{
					// It's a new shape point: we store the values we already have
					// Some may be missing; a repeated row for the same point fills them in
					x.add(nHPX);
					y.add(nHPY);
					z.add(nHPZ);
					s.add(nSlope);
					c.add(nCurvature);
					h.add(nHeading);

					v = v + cVertFlag;
				}

				// A cross-link id of 0 means OTHER_LINK_ID was null. Only the curvature rows set
				// it, always at seq 0 or 999999. Example: link 1000, other link 1003, curvature
				// 50, heading 90000 gives "3:50:90000".
				if (nCrossLinkID != 0)
				{
					// Save difference of other link ID from current one, and curvature and heading values if any for this link
					String sLinkCurvHeadDescr = (nCrossLinkID-nLinkID)+":"+nCurvature+":"+nHeading;

					// Seq 0 is the REF node; the only other seq nr carrying a cross link is
					// 999999, the NREF node.
					if (nSeqNr == 0)
						sRefNodeLinkCurvHeads += (sRefNodeLinkCurvHeads.isEmpty() ? "" : ",") + sLinkCurvHeadDescr;
					else
						sNRefNodeLinkCurvHeads += (sNRefNodeLinkCurvHeads.isEmpty() ? "" : ",") + sLinkCurvHeadDescr; 
				}

				// Remember how far we have come
				nCurrentSeqNr = nSeqNr;

			}

			// Write last record
			insertRecord(nCurrentLinkID, insertlinkAttrStatement, x, y, z, s, c, h, v, sRefNodeLinkCurvHeads, sNRefNodeLinkCurvHeads);

			// Flush remaining entries
			insertlinkAttrStatement.executeBatch();
			// Sends the records added since the last multiple of 10000.
			map.commit();

			// Clean up
			rs.close();
		} // try (...)

		// restore auto commit behaviour 
		map.getDatabaseConnection().setAutoCommit(bOldAutoCommit);

		map.commit();


		// Kill the temporary (2-criteria index) table 
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_ADAS_ATTRIB_1");

		// Retain the temporary (1-criterion index) table
		map.sqlUpdate("create unique index udx_rdfpltmpadattr7_lnk on RDFPL_TEMP_ADAS_ATTRIB_2(link_id)");
		// Unique holds because each link id is flushed exactly once, given the sorted input.
		map.analyzeTable("RDFPL_TEMP_ADAS_ATTRIB_2");

		// Finally, we copy these tables into the individual FC tables
		for (int nFC = 1; nFC <= 5; nFC++)
		{

			// Create the final table
			String sADASAttrTableName = "RDFPL_ADAS_ATTRIB_FC" + nFC;
			map.sqlUpdateIgnoreErrors("drop table " + sADASAttrTableName);

			// TILED_KEY is the primary key; Oracle gets an index-organized table.
			map.sqlUpdate("create table " + sADASAttrTableName + "("
					+ "TILED_KEY number(20), "
					+ "LINK_ID           \t    number(10), "
					+ "HPX \t\t\t\t\t    "+strStringField+", "
					+ "HPY \t\t\t\t\t    "+strStringField+", "
					+ "HPZ \t\t\t\t\t    "+strStringField+", "
					+ "SLOPES \t\t\t\t    "+strStringField+", "
					+ "HEADINGS                 "+strStringField+", "
					+ "CURVATURES               "+strStringField+", "
					+ "VERTICAL_FLAGS \t\t    "+strStringField+", "
					+ "REFNODE_LINKCURVHEADS    "+strStringField+", "
					+ "NREFNODE_LINKCURVHEADS   "+strStringField+", "
					+ "PRIMARY KEY(TILED_KEY) "
					+ ")" 
					+ (map.getDatabaseType() == Map.DB_ORACLE ? " ORGANIZATION INDEX NOLOGGING PCTTHRESHOLD 50 OVERFLOW PCTFREE 0" : "")
					);

			// The inner join drops links not present in this FC's road geometry table, as well as
			// links never written to RDFPL_TEMP_ADAS_ATTRIB_2.
			map.sqlUpdate("insert into "+sADASAttrTableName
					+ " (TILED_KEY, LINK_ID, HPX, HPY, HPZ, SLOPES, HEADINGS, CURVATURES, VERTICAL_FLAGS, REFNODE_LINKCURVHEADS, NREFNODE_LINKCURVHEADS) "
					+ "select rgm.TILED_KEY, rgm.LINK_ID, t.hpx_array as HPX, t.hpy_array as HPY, t.hpz_array as HPZ, "
					+ "       t.slope_array as SLOPES, t.heading_array as HEADINGS, "
					+ "       t.curvature_array as CURVATURES, t.vertical_flag_array as VERTICAL_FLAGS, "
					+ "       t.REFNODE_LINKCURVHEADS, t.NREFNODE_LINKCURVHEADS "
					+ "from RDFPL_ROAD_GEOM_FC"+nFC+" rgm join RDFPL_TEMP_ADAS_ATTRIB_2 t on rgm.LINK_ID = t.LINK_ID "
					// Sort the records spatially
					+ "order by rgm.TILED_KEY");

			map.commit();

		}

		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_ADAS_ATTRIB_2");
		return null;
	}

	/** 
	 * Write one record from the link data columns collected so far; values are stored as differences to the previous point
	 * @param linkID link the record belongs to
	 * @param insertlinkAttrStatement prepared statement containing the instruction to write to a table 
	 * @param x array containing longitude of shape points
	 * @param y array containing latitude of shape points
	 * @param z array containing altitude of shape points
	 * @param s array containing slope of shape points
	 * @param c array containing curvature of shape points
	 * @param h array containing heading of shape points
	 */
	private void insertRecord (int linkID,
			PreparedStatement insertlinkAttrStatement,
			IntArray x, IntArray y, IntArray z,
			IntArray s,IntArray c, IntArray h,
			String vertFlag,
			String refNodeLinkCurvHeads, 
			String nRefNodeLinkCurvHeads) throws SQLException
			{
		// The column length used when the tables are created. Links with fewer than two points
		// return before anything is written or counted.
		final int nColSize = MAX_ADAS_ARRAY_SIZE;

		// Only write arrays if there is anything more than just start and end information
		if (x.size() < 2) return;

		// Build the string arrays
		String HPX_ARRAY = "";
		String HPY_ARRAY = "";
		String HPZ_ARRAY = "";
		String SLOPE_ARRAY = "";
		String CURVE_ARRAY = "";
		String HEADING_ARRAY = "";
		String VERT_ARRAY = "";

		for (int nCurrentItem = 0; nCurrentItem < x.size(); nCurrentItem++)
		{
			// The first value is absolute and each later one is the difference to the previous
			// point. Example: x = 100, 105, 103 gives "100,5,-2".
			HPX_ARRAY += (nCurrentItem == 0 ? "" : ",") + Integer.toString(x.get(nCurrentItem) - (nCurrentItem == 0 ? 0 : x.get(nCurrentItem-1)));
			HPY_ARRAY += (nCurrentItem == 0 ? "" : ",") + Integer.toString(y.get(nCurrentItem) - (nCurrentItem == 0 ? 0 : y.get(nCurrentItem-1)));
			HPZ_ARRAY += (nCurrentItem == 0 ? "" : ",") + Integer.toString(z.get(nCurrentItem) - (nCurrentItem == 0 ? 0 : z.get(nCurrentItem-1)));

			// Slope covers all points, including the two node ends.
			SLOPE_ARRAY   += (nCurrentItem == 0                      ? "" : ",") + Integer.toString(s.get(nCurrentItem) - (nCurrentItem == 0                      ? 0 : s.get(nCurrentItem - 1)));

			// Curvature, heading and vertical flag only for the inner points
			if (nCurrentItem > 0 && nCurrentItem < x.size()-1)
			{
				// Only points 1 .. size-2 are written, with point 1 absolute. Example: 4 points
				// give two values, and flags such as "0,1".
				CURVE_ARRAY += (nCurrentItem == 1                        ? "" : ",") + Integer.toString(c.get(nCurrentItem) - (nCurrentItem == 1                        ? 0 : c.get(nCurrentItem - 1)));
				HEADING_ARRAY += (nCurrentItem == 1                      ? "" : ",") + Integer.toString(h.get(nCurrentItem) - (nCurrentItem == 1                      ? 0 : h.get(nCurrentItem - 1)));
				// Relies on vertFlag having one character per point.
				VERT_ARRAY += (nCurrentItem == 1                         ? "" : ",") + vertFlag.charAt(nCurrentItem);
			}
		}

		// Truncate if too long
		if (HPX_ARRAY.length() > nColSize) 
		{
			// Cut by character count, not at a value boundary.
			HPX_ARRAY = HPX_ARRAY.substring(0, nColSize);
			System.out.println("ADAS info for link " + linkID + " too long - truncating HPX_ARRAY to " + nColSize + "...\n");
		}
		if (HPY_ARRAY.length() > nColSize) 
		{
			HPY_ARRAY = HPY_ARRAY.substring(0, nColSize);
			System.out.println("ADAS info for link " + linkID + " too long - truncating HPY_ARRAY to " + nColSize + " ...\n");
		}
		if (HPZ_ARRAY.length() > nColSize) 
		{
			HPZ_ARRAY = HPZ_ARRAY.substring(0, nColSize);
			System.out.println("ADAS info for link " + linkID + " too long - truncating HPZ_ARRAY to " + nColSize + " ...\n");
		}
		if (SLOPE_ARRAY.length() > nColSize) 
		{
			SLOPE_ARRAY = SLOPE_ARRAY.substring(0, nColSize);
			System.out.println("ADAS info for link " + linkID + " too long - truncating SLOPE_ARRAY to " + nColSize + " ...\n");
		}
		if (CURVE_ARRAY.length() > nColSize) 
		{
			CURVE_ARRAY = CURVE_ARRAY.substring(0, nColSize);
			System.out.println("ADAS info for link " + linkID + " too long - truncating CURVATURE_ARRAY to " + nColSize + " ...\n");
		}
		if (HEADING_ARRAY.length() > nColSize) 
		{
			HEADING_ARRAY = HEADING_ARRAY.substring(0, nColSize);
			System.out.println("ADAS info for link " + linkID + " too long - truncating HEADING_ARRAY to " + nColSize + " ...\n");
		}
		if (VERT_ARRAY.length() > nColSize) 
		{
			VERT_ARRAY = VERT_ARRAY.substring(0, nColSize);
			System.out.println("ADAS info for link " + linkID + " too long - truncating VERTICAL_FLAG_ARRAY to " + nColSize + " ...\n");
		}

		// Write to the temporary table
		insertlinkAttrStatement.setInt(1, linkID);

		insertlinkAttrStatement.setString(2, HPX_ARRAY); 
		insertlinkAttrStatement.setString(3, HPY_ARRAY); 
		insertlinkAttrStatement.setString(4, HPZ_ARRAY); 
		insertlinkAttrStatement.setString(5, SLOPE_ARRAY); 
		insertlinkAttrStatement.setString(6, HEADING_ARRAY); 
		insertlinkAttrStatement.setString(7, CURVE_ARRAY); 
		insertlinkAttrStatement.setString(8, VERT_ARRAY);

		insertlinkAttrStatement.setString(9, refNodeLinkCurvHeads);
		insertlinkAttrStatement.setString(10, nRefNodeLinkCurvHeads);

		insertlinkAttrStatement.addBatch();

		// Flushes at records 0, 10000, 20000, ...; the first flush holds one record and sets
		// timeFirstInsert.
		if ((nRecordsInserted % 10000) == 0)
		{
			insertlinkAttrStatement.executeBatch();
			map.commit();

			// Check progress (time is measured from the first insertion on)
			long timeNow = System.currentTimeMillis(); 

			if (nRecordsInserted == 0)      
				timeFirstInsert = timeNow;
			else
			{
				// Number of msec spent so far for writing ADAS link records
				double dMSecTimeElapsed = timeNow - timeFirstInsert; 

				// max(...,1) avoids division by zero when ADAS_LINK_GEOMETRY is empty.
				double dProportionDone = (double) nRecordsInserted / Math.max(nRecordsExpected,1); 

				// Written records can exceed the expected count, because links that have only node
				// rows are written too but not counted in nRecordsExpected.
				if (dProportionDone > 1.0) dProportionDone = 1.0;

				// Example: 60000 ms elapsed at 0.25 done gives 240000 - 60000 = 180000 ms, so 3
				// minutes left.
				int nMinutesLeft = (int) Math.round((dMSecTimeElapsed / dProportionDone - dMSecTimeElapsed) / 60000); 

				// Only report every 250k records
				if ((nRecordsInserted % 250000) == 0) 
					log.info(
							nRecordsInserted + " ADAS link records written of total ~" + 
									nRecordsExpected + ", " + nMinutesLeft + " minutes left");

			}  
		}

		// Counts only written links, so the flush and report intervals refer to written records.
		nRecordsInserted++;
			}



	@Override
	public void compileFinish() throws SQLException
	{
	}
}
