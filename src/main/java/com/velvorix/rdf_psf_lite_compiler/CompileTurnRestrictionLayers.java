package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.ResultSetFromFile;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds the turn-restriction layers for functional classes 1 to 5 from road conditions and
 * divider conditions. All work happens in compilePrepare(); it returns no query, so no separate
 * compile step runs.
 */
public class CompileTurnRestrictionLayers extends LayersCompiler {


	@Override
	public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory, String tempDir) throws Exception {

		// Work tables - drop with ignore errors to handle re-runs
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_TURN_COND_STRAND");
		map.sqlUpdate(
			"create table RDFPL_TEMP_TURN_COND_STRAND ("+
			"condition_id number(10), condition_type number(2), last_link_id number(10), vehicles_mask number(10), rdm_type number(1), time_override number(1), " +
			"strand varchar(4000))");
		
		// Disable autocommit for the bulk insert, restored afterwards
		boolean autoCommitSave = map.getDatabaseConnection().getAutoCommit();
		map.getDatabaseConnection().setAutoCommit(false);

		// Get the number of records from input tables: conditions of the selected types plus
		// divider conditions (stored in a separate table in the database)
		final String condTypes = "4,7,8,12";
		// This is an estimate used only for progress logs and the file buffer. It counts
		// conditions, while the query returns one row per strand link and two rows per divider.
		int numRecordsExpected =
		       Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery(
					"select count(*) from rdf_condition where condition_type in ("+condTypes+")"))+
		       Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery(
					"select count(*) from rdf_condition_divider"));
		
		// Read all the data from the database with strands in two tables ordered by
		// condition id and sequence number; for divider conditions (stored in a separate
		// table in the database) construct fake condition ids from their divider ids
		// (negative condition ids), and set driving direction according to
		// the reference node of a link; N stands for non-reference (leave) node, R - for reference
		try (PreparedStatement selectConditionLinks = map.prepareForAnyDB(
				// Turn and pass conditions
				"select c.condition_id, c.condition_type, s.link_id, l.ref_node_id, l.nonref_node_id, s.seq_num, "+
				"(case when automobiles       ='Y' then 1 else 0 end) + "+
				"(case when buses             ='Y' then 2 else 0 end) + "+
				"(case when taxis             ='Y' then 4 else 0 end) + "+
				"(case when carpools          ='Y' then 8 else 0 end) + "+
				"(case when pedestrians       ='Y' then 16 else 0 end) + "+
				"(case when trucks            ='Y' then 32 else 0 end) + "+
				"(case when deliveries        ='Y' then 64 else 0 end) + "+
				"(case when emergency_vehicles='Y' then 128 else 0 end) + "+
				"(case when through_traffic   ='Y' then 256 else 0 end) as acess_mask, "+
				"       case when s.node_id = l.ref_node_id then 'R' when s.node_id = l.nonref_node_id then 'N' else '?' end as at_ref, "+
				
				"       rdm_type, time_override "+
				"from rdf_condition c join rdf_nav_strand s on c.nav_strand_id = s.nav_strand_id "+
				"join rdf_link l on s.link_id = l.link_id "+
				"join rdf_access a on c.access_id = a.access_id "+
				"left outer join rdf_condition_rdm cr on c.condition_id = cr.condition_id "+
				"where condition_type in ("+condTypes+") "+

				// Divider conditions
				"union "+
				"select -divider_id as condition_id, d.condition_type, from_link_id as link_id, l.ref_node_id, l.nonref_node_id, 0 as seq_num, "+
				"      111 as acess_mask, "+
				"       case when d.node_id = l.ref_node_id then 'R' when d.node_id = l.nonref_node_id then 'N' else '?' end as at_ref, "+
				"       2 as rdm_type, 0 as time_override "+
				"from rdf_condition_divider d join rdf_link l on d.from_link_id = l.link_id "+

				"union "+
				"select -divider_id as condition_id, d.condition_type, to_link_id as link_id, l.ref_node_id, l.nonref_node_id, 1 as seq_num, "+
				"       111 as acess_mask, '?' as at_ref, 2 as rdm_type, 0 as time_override "+
				"from rdf_condition_divider d join rdf_link l on d.to_link_id = l.link_id "+
				
				"order by condition_id, seq_num");
				PreparedStatement insertStrand = map.prepareForAnyDB(
						"insert into RDFPL_TEMP_TURN_COND_STRAND "+
						"(condition_id, condition_type, last_link_id, vehicles_mask, rdm_type, time_override, strand) "+
						"values (?,?,?,?,?,?,?)"))
		{
			
			// For some database types the result set is buffered through a temp file
			ResultSet results = selectConditionLinks.executeQuery();
			// For PostgreSQL and MySQL the rows are read through a temporary file in tempDir.
			if (map.getDatabaseType()==Map.DB_POSTGRESQL || map.getDatabaseType()==Map.DB_MYSQL)
				results = new ResultSetFromFile("Read turn conditions", results,
						map, numRecordsExpected, log, tempDir);
			// Now group records by condition id and strands
			long currCondId = -1;
			// Grouping state for the condition being assembled. prevLinkLeaveNodeId is the node
			// where the strand leaves its latest link.
			int currCondType = -1;
			int prevLinkId = -1;
			int prevVehiclesMask = 0;
			int prevRdmType = 0;
			int prevTimeOverride = 0;
			String currStrand = "";
			long prevLinkLeaveNodeId = -1;
			int nRecordsInserted = 0;
			// This relies on the query's order by condition_id and seq_num, so all links of one
			// condition arrive together and in sequence.
			while (results.next()) {
				long condId = results.getLong(1);
				int condType = results.getInt(2);
				int linkId = results.getInt(3);
				long refNodeId = results.getLong(4);
				long nrefNodeId = results.getLong(5);
				int vehiclesMask = results.getInt(7);
				char atRef = results.getString(8).charAt(0);
				int rdmType = results.getInt(9);
				int timeOverride = results.getInt(10);
				// New condition? Save the previous one in a temp table then
				if (condId != currCondId && !currStrand.isEmpty()) {
					insertStrand.setLong(1, currCondId);
					insertStrand.setInt(2, currCondType);
					// last_link_id is the strand's final link, and it alone decides which tiles
					// receive the condition below.
					insertStrand.setInt(3, prevLinkId);
					insertStrand.setInt(4, prevVehiclesMask);
					insertStrand.setInt(5, prevRdmType);
					insertStrand.setInt(6, prevTimeOverride);
					insertStrand.setString(7, currStrand);
					insertStrand.addBatch();
					nRecordsInserted++;
					// Insert and commit every 10000 conditions to bound batch and transaction
					// size.
					if (nRecordsInserted % 10000 == 0) {
						insertStrand.executeBatch();
						map.commit();
						// Only report on progress in 50x bigger round numbers
						if (nRecordsInserted % 500000 == 0)
							log.info(nRecordsInserted+" of ~"+numRecordsExpected+" records inserted");
					}
					// Clearing the strand makes the current row start a new condition.
					currStrand = "";
				}
				// Now build a strand entry for this record
				String drivingDirPrefix = "";
				if (currStrand.isEmpty()) {
					// The first link's direction comes from where the condition node sits. 'N'
					// means the link is travelled from its reference node to its non-reference
					// node (no prefix), 'R' means reversed ("-"), and an unmatched node gives "B".
					drivingDirPrefix = atRef=='N' ? "" : (atRef=='R' ? "-" : "B");
				} else {
					// A "B" link has no known leave node, so nothing can follow it.
					if (currStrand.charAt(0) == 'B')
						throw new Exception("Bidirectional condition over multiple links not allowed, condition id = "+condId); 
					// Are the two links (new and previous) connected at all?
					if (prevLinkLeaveNodeId != refNodeId && prevLinkLeaveNodeId != nrefNodeId)
						throw new Exception("Strand links are not connected in condition "+condId); 
					// The link is travelled forward if its reference node is where the previous
					// link was left, otherwise in reverse.
					drivingDirPrefix = refNodeId==prevLinkLeaveNodeId ? "" : "-";
				}
				// The leave node is the end opposite to the entry.
				prevLinkLeaveNodeId = drivingDirPrefix.isEmpty() ? nrefNodeId : refNodeId; 
				currCondId = condId;
				currCondType = condType;
				// Example: link 100 with 'N' gives "100", left at its non-reference node X. Next,
				// link 205 whose non-reference node is X gives "100,-205", left at 205's reference
				// node.
				currStrand += (currStrand.isEmpty() ? "" : ",") + drivingDirPrefix + linkId;
				prevLinkId = linkId;
				prevVehiclesMask = vehiclesMask;
				prevRdmType = rdmType;
				prevTimeOverride = timeOverride;
			}
			// The loop flushes only on an id change, so the last condition is saved here.
			if (!currStrand.isEmpty()) {
				insertStrand.setLong(1, currCondId);
				insertStrand.setInt(2, currCondType);
				insertStrand.setInt(3, prevLinkId);
				insertStrand.setInt(4, prevVehiclesMask);
				insertStrand.setInt(5, prevRdmType);
				insertStrand.setInt(6, prevTimeOverride);
				insertStrand.setString(7, currStrand);
				insertStrand.addBatch();
			}
			// Sends the remainder below the 10000 batch size.
			insertStrand.executeBatch();
			results.close();
		}
		map.commit();
		map.getDatabaseConnection().setAutoCommit(autoCommitSave);
		
		// Supports the join on last_link_id in each per-class insert.
		map.sqlUpdate(
				"create index I_RDFPL_TEMP_TURN_COND_STRAND on RDFPL_TEMP_TURN_COND_STRAND(last_link_id)");
		map.analyzeTable("RDFPL_TEMP_TURN_COND_STRAND");
		
		// At this point we have all conditions organized into strands and stored in work tables
		// Copy data from work table to final tables, one per functional class
		for (int fc=1; fc<=5; fc++) {
			// Assumes layersToCompile holds the five functional-class layers in order, class fc at
			// index fc-1.
			String tableName = layersToCompile[fc-1].tableName;
			map.sqlUpdateIgnoreErrors("drop table "+tableName);
			// Create a table for a functional class, as an index organized table for Oracle
			map.sqlUpdate("create table "+tableName+" (tiled_key number(20), "+
					"condition_id number(10), condition_type number(2), link_ids varchar2(4000), vehicles_mask number(10), rdm_type number(1), time_override number(1), "+
					"constraint PK_TurnRestr_FC"+fc + " primary key (tiled_key, condition_id)) "+
					(map.getDatabaseType()==Map.DB_ORACLE
					? " ORGANIZATION INDEX NOLOGGING PCTTHRESHOLD 50 OVERFLOW PCTFREE 0"
					: "")
					);
			// A condition is copied to every tile of this class that holds its last link, in
			// primary-key order.
			map.sqlUpdate("insert into "+tableName+" (tiled_key, condition_id, condition_type, link_ids, vehicles_mask, rdm_type, time_override) "+
					"select tiled_key, condition_id, condition_type, strand, vehicles_mask, rdm_type, time_override "+
					"from RDFPL_ROAD_GEOM_FC"+fc+" r join RDFPL_TEMP_TURN_COND_STRAND c on r.link_id = c.last_link_id "+
					"order by tiled_key, condition_id");
			map.commit();
		}

		// Drop the work tables
		map.sqlUpdate("drop table RDFPL_TEMP_TURN_COND_STRAND");
		
		// Null tells Compiler to skip compile().
		return null;
	}


	@Override
	public void compileFinish() throws SQLException {
	}
}
