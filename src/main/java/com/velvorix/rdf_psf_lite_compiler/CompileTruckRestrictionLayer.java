/*
 * Builds, for each of five layers, a table of truck restrictions keyed by tiled key and condition.
 * compilePrepare reads conditions of types 23, 25, 26 and 27 together with their strand links,
 * ordered by condition and sequence. It turns each condition's links into one direction-prefixed,
 * comma-separated list and checks along the way that consecutive links share a node. One row per
 * condition, holding its last link and access mask, goes into RDFPL_TEMP_TRUCK_COND_STRAND. That
 * table is then joined on the last link with each RDFPL_ROAD_GEOM_FC1..5 table and with
 * RDF_CONDITION_TRANSPORT to fill the layer tables. compileFinish does nothing.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.ResultSetFromFile;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CompileTruckRestrictionLayer extends LayersCompiler {

	@Override
	public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory, String tempDir) throws Exception {
		//get in one place all strands of links that have a truck restriction 
		//from rdf_condition, rdf_nav_strand, rdf_link, rdf_access
		map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_TRUCK_COND_STRAND");
		map.sqlUpdate("create table RDFPL_TEMP_TRUCK_COND_STRAND (condition_id number(10), condition_type number(2), last_link_id number(10), vehicles_mask number(10), strand varchar(4000))");

		boolean autoCommitSave = map.getDatabaseConnection().getAutoCommit();
		map.getDatabaseConnection().setAutoCommit(false);
		
		// The same list filters both the count and the select, so both change together when it is
		// edited.
		String condTypes = "23,25,26,27";
		// This counts conditions, not joined strand rows, so the progress figure it feeds is only
		// approximate.
		int numRecordsExpected = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from rdf_condition where condition_type in (" + condTypes + ")"));

		// The access mask adds one bit per 'Y' flag, from automobiles = 1 up to through_traffic =
		// 256; trucks plus deliveries gives 96. at_ref is 'R' or 'N' when the strand node is the
		// link's reference or non-reference node, and '?' otherwise.
		try (	 
				PreparedStatement selectConditionLinks = map.prepareForAnyDB(
						"select c.condition_id, c.condition_type, s.link_id, l.ref_node_id, l.nonref_node_id, s.seq_num, " +
						"(case when automobiles       ='Y' then 1 else 0 end) + " + 
						"(case when buses             ='Y' then 2 else 0 end) + " + 
						"(case when taxis             ='Y' then 4 else 0 end) + " + 
						"(case when carpools          ='Y' then 8 else 0 end) + " + 
						"(case when pedestrians       ='Y' then 16 else 0 end) + " +
						"(case when trucks            ='Y' then 32 else 0 end) + " + 
						"(case when deliveries        ='Y' then 64 else 0 end) + " + 
						"(case when emergency_vehicles='Y' then 128 else 0 end) + " + 
						"(case when through_traffic   ='Y' then 256 else 0 end) as acess_mask, " +
						"       " +
						"case when s.node_id = l.ref_node_id then 'R' " +
						"when s.node_id = l.nonref_node_id then 'N' " +
						"else '?' end as at_ref " +
						"from rdf_condition c join rdf_nav_strand s on c.nav_strand_id = s.nav_strand_id join rdf_link l on s.link_id = l.link_id join rdf_access a on c.access_id = a.access_id " +
						"where condition_type in (" + condTypes + ") " + 
						"order by c.condition_id, seq_num"
								);
				PreparedStatement insertStrand = map.prepareForAnyDB("insert into RDFPL_TEMP_TRUCK_COND_STRAND (condition_id, condition_type, last_link_id, vehicles_mask, strand) values (?,?,?,?,?)")
			) {
			
				try (
					//PostgreSQL and MySQL are read through a temporary file
					ResultSet rs = 
							(map.getDatabaseType()==Map.DB_POSTGRESQL || map.getDatabaseType()==Map.DB_MYSQL)  ? new ResultSetFromFile("Read truck turn restrictions", selectConditionLinks.executeQuery(), map, numRecordsExpected, log, tempDir) : selectConditionLinks.executeQuery();
				) {

					//need to store only for 1 condition so can be simple string because records are sorted by condition id
					long currCondId = -1;
					// These hold the condition being built; prevLinkLeaveNodeId is the node
					// through which the previous link was left.
					int currCondType = -1;
					int prevLinkId = -1;
					int prevVehiclesMask = 0;
					String currStrand = "";
					long prevLinkLeaveNodeId = -1;
					
					int nRecordsInserted = 0;
					
					while (rs.next()) {
						
						long condId = rs.getLong(1);
						int condType = rs.getInt(2);
						int linkId = rs.getInt(3);
						long refNodeId = rs.getLong(4);
						long nrefNodeId = rs.getLong(5);
						// Column 6 (seq_num) is never read, because the ORDER BY already puts the
						// links in sequence.
						int vehiclesMask = rs.getInt(7);
						char atRef = rs.getString(8).charAt(0);
						
						// A change of condition id flushes the strand of the previous condition,
						// which relies on the ORDER BY condition_id.
						if (condId != currCondId && !currStrand.isEmpty()) {
							//store previous record
							insertStrand.setLong(1, currCondId);
							insertStrand.setInt(2, currCondType);
							insertStrand.setInt(3, prevLinkId);
							insertStrand.setInt(4, prevVehiclesMask);
							insertStrand.setString(5, currStrand);
							insertStrand.addBatch();
							nRecordsInserted++;
							if (nRecordsInserted%10000==0) {
								insertStrand.executeBatch();
								map.commit();
								if (nRecordsInserted%500000==0) 
									log.info(nRecordsInserted + " of ~" + numRecordsExpected + " records inserted");
							}
							currStrand = "";
						}
						
						//link ids in the strand are prefixed with "-" when driven against the reference direction, "B" when bidirectional
						String drivingDirPrefix = "";
						// The first link takes its prefix from at_ref: 'N' gives none, 'R' gives
						// "-", and anything else gives "B".
						if (currStrand.isEmpty()) 
                            drivingDirPrefix = atRef=='N' ? "" : atRef=='R' ? "-" : "B";
						else {
							// A strand that started with a "B" link cannot take another link; the
							// compile stops with an exception.
							if (currStrand.charAt(0)=='B') throw(new Exception("Bidirectional condition over multiple links not allowed, condition id = " + condId));
							
							// The next link must touch the node through which the previous one was
							// left, otherwise the compile stops.
							if (prevLinkLeaveNodeId!=refNodeId && prevLinkLeaveNodeId!=nrefNodeId)
								throw(new Exception("Strand links are not connected in condition " + condId));
							// A link entered at its reference node gets no prefix; one entered at
							// its non-reference node gets "-".
							drivingDirPrefix = refNodeId==prevLinkLeaveNodeId ? "" : "-";
						}
						
						// An unprefixed link is left at its non-reference node, while "-" and "B"
						// links are left at their reference node. Example: link 100 (ref 1, nonref
						// 2) with at_ref 'N' gives "100" and is left at 2. Next, link 200 (ref 3,
						// nonref 2) is entered at 2, so it gets "-", is left at 3, and the strand
						// becomes "100,-200".
						prevLinkLeaveNodeId = drivingDirPrefix.isEmpty() ? nrefNodeId : refNodeId;
						currCondId = condId;
						currCondType = condType;
						currStrand += (currStrand.isEmpty() ? "" : ",") + drivingDirPrefix + linkId;
						// These are overwritten on every row, so the stored row carries the last
						// link of the strand and that row's access mask.
						prevLinkId = linkId;
						prevVehiclesMask = vehiclesMask;
					}
					
					//store last record if not written before
					if (!currStrand.isEmpty()) {
						insertStrand.setLong(1, currCondId);
						insertStrand.setInt(2, currCondType);
						insertStrand.setInt(3, prevLinkId);
						insertStrand.setInt(4, prevVehiclesMask);
						insertStrand.setString(5, currStrand);
						insertStrand.addBatch();
					}
					
					insertStrand.executeBatch();
				}
			
		}

		map.commit();
		map.getDatabaseConnection().setAutoCommit(autoCommitSave);

		// The index on last_link_id serves the join with the geometry tables below.
		map.sqlUpdate("create index I_RDFPL_TEMP_TRUCK_COND_STRAND on RDFPL_TEMP_TRUCK_COND_STRAND(last_link_id)");
		map.analyzeTable("RDFPL_TEMP_TRUCK_COND_STRAND");
		
		for (int fc=1; fc<=5; fc++) {
			String tableName = layersToCompile[fc-1].tableName;
			map.sqlUpdateIgnoreErrors("drop table " + tableName);
			// The key (tiled_key, condition_id) allows several conditions per tiled key.
			map.sqlUpdate("create table " + tableName + " (tiled_key number(20), " +
					"condition_id number(10), condition_type number(2), link_ids varchar2(4000), vehicles_mask number(10), time_override number(1), " +

					"WEIGHT_RESTRICTION NUMBER(10), HEIGHT_RESTRICTION NUMBER(10), LENGTH_RESTRICTION NUMBER(10), WIDTH_RESTRICTION NUMBER(10), "+ 
					"WEIGHT_PER_AXLE_RESTRICTION NUMBER(10), NUMBER_OF_AXLES NUMBER(2), KPRA_LENGTH NUMBER(10), HAZARDOUS_MATERIAL_TYPE NUMBER(3), "+ 
					"HAZMAT_PERMIT_REQUIRED NUMBER(2), DIRECTION_CLOSURE NUMBER(1), TRAILER_TYPE NUMBER(1), PHYSICAL_STRUCTURE_TYPE NUMBER(2), "+ 
					"TRANSPORT_SPEED_LIMIT NUMBER(3), TRANSPORT_SPEED_TYPE NUMBER(2), SPEED_LIMIT_TYPE NUMBER(2), DIRECTION NUMBER(1), "+ 
					"WEIGHT_DEPENDENT NUMBER(10), WEATHER_TYPE NUMBER(2), PREFERRED_ROUTE_TYPE NUMBER(2), " +
					
					"constraint PK_TruckRestr_FC" + fc + " primary key (tiled_key, condition_id)) " +
					(map.getDatabaseType()==Map.DB_ORACLE ? " ORGANIZATION INDEX NOLOGGING PCTTHRESHOLD 50 OVERFLOW PCTFREE 0" : ""));
			// Only conditions whose last link appears in this layer's geometry and that have a
			// RDF_CONDITION_TRANSPORT row are copied.
			map.sqlUpdate("insert into " + tableName + " " +
					"(tiled_key, condition_id, condition_type, link_ids, vehicles_mask, time_override, " +
					"WEIGHT_RESTRICTION, HEIGHT_RESTRICTION, LENGTH_RESTRICTION, WIDTH_RESTRICTION, WEIGHT_PER_AXLE_RESTRICTION, " +
					"NUMBER_OF_AXLES, KPRA_LENGTH, HAZARDOUS_MATERIAL_TYPE, HAZMAT_PERMIT_REQUIRED, DIRECTION_CLOSURE, TRAILER_TYPE, " +
					"PHYSICAL_STRUCTURE_TYPE, TRANSPORT_SPEED_LIMIT, TRANSPORT_SPEED_TYPE, SPEED_LIMIT_TYPE, DIRECTION, WEIGHT_DEPENDENT, " +
					"WEATHER_TYPE, PREFERRED_ROUTE_TYPE) " +
					"select tiled_key, c.condition_id, condition_type, strand, vehicles_mask, time_override, " +
					"WEIGHT_RESTRICTION, HEIGHT_RESTRICTION, LENGTH_RESTRICTION, WIDTH_RESTRICTION, WEIGHT_PER_AXLE_RESTRICTION, " +
					"NUMBER_OF_AXLES, KPRA_LENGTH, HAZARDOUS_MATERIAL_TYPE, HAZMAT_PERMIT_REQUIRED, DIRECTION_CLOSURE, TRAILER_TYPE, " +
					"PHYSICAL_STRUCTURE_TYPE, TRANSPORT_SPEED_LIMIT, TRANSPORT_SPEED_TYPE, SPEED_LIMIT_TYPE, DIRECTION, WEIGHT_DEPENDENT, " +
					"WEATHER_TYPE, PREFERRED_ROUTE_TYPE " +
					"from RDFPL_ROAD_GEOM_FC" + fc + " r join RDFPL_TEMP_TRUCK_COND_STRAND c on r.link_id = c.last_link_id join RDF_CONDITION_TRANSPORT t on c.condition_id = t.condition_id " +
					"order by tiled_key, c.condition_id");
			map.commit();
		}
		
		// Unlike the earlier drops, this one uses sqlUpdate rather than sqlUpdateIgnoreErrors.
		map.sqlUpdate("drop table RDFPL_TEMP_TRUCK_COND_STRAND");
		
		return null;
	}

	@Override
	public void compileFinish() throws SQLException {
	}

}
