/*
 * Finds toll cost XML files under the given root directories, parses each one into a TollCostData,
 * and loads the parsed vehicle categories and pay points into database tables. compilePrepare
 * drives everything: findAllXMLFiles fills xmlFileList, each listed file is parsed into
 * tollCostDataList, and insertToDatabase then reads that list. insertToDatabase works in a fixed
 * order: it fills two staging tables, counts the conditions referenced per sub-region, builds one
 * condition geometry table per functional class 1 to 5, and copies the pay point rows into a final
 * table. The query-interface methods hand back no rows, so all of the output is in these tables.
 */
package com.velvorix.rdf_psf_lite_compiler.tollcost;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements MapObjectQueryInterface only with empty answers, so readNext returns null and
 * compilePrepare returns null instead of a query object.
 */
public class CompileCndTollCostXMLLayers extends LayersCompiler implements MapObjectQueryInterface {

  /**
   * Absolute or given paths of every file picked by findAllXMLFiles, in discovery order; replaced
   * at the start of each compilePrepare.
   */
  private LinkedList<String> xmlFileList;
  /**
   * One parsed TollCostData per file, in the same order as xmlFileList; insertToDatabase walks it
   * twice, first for vehicles and then for pay points.
   */
  private List<TollCostData> tollCostDataList = new ArrayList<>();

  /**
   * Runs the whole compile eagerly: search, parse, then database load. A parse exception
   * propagates before any table is touched, because insertToDatabase is called only after every
   * file has been parsed.
   */
  @Override
  public MapObjectQueryInterface compilePrepare(String[] fileRootDirectories, String tempDir)
      throws Exception {
    // findAllXMLFiles only appends, so the list must exist before the search and is fresh for each
    // call.
    xmlFileList = new LinkedList<>();
    for (String fileDirectory : fileRootDirectories) {
      findAllXMLFiles(fileDirectory);
    }
    // With no files found, parsing is skipped but insertToDatabase still runs and recreates its
    // tables.
    if (xmlFileList != null && xmlFileList.size() > 0) {
      tollCostDataList = new ArrayList<>();
      for (String file : xmlFileList) {
        // A new parser is made for each file, so no parser state carries from one file to the
        // next.
        TollCostXMLParser tollCostXMLParser = new TollCostXMLParser();
        TollCostData tollCostData = tollCostXMLParser.parse(new File(file));
        System.out.println("File : " + file);
        tollCostDataList.add(tollCostData);
      }
    }
    // insert to database
    insertToDatabase();
    // No query object is returned; the results are only in the tables written above.
    return null;
  }

  /**
   * Drops, recreates and fills the toll cost tables from tollCostDataList, committing after each
   * stage. The pay point staging table must be filled before the count and functional-class
   * queries, because both join against it.
   */
  private void insertToDatabase() throws SQLException {
    {
      // The drop is expected to fail on a first run when the table does not exist yet, so it goes
      // through the error-ignoring call; the create that follows does not ignore errors.
      map.sqlUpdateIgnoreErrors("drop table rdfpl_temp_tollcostvehicle");
      // The column order here matches the 27 placeholders of insertVehicleSql, one parameter per
      // column.
      String createVehicleTable =
          "create table rdfpl_temp_tollcostvehicle ( "
              + "VEHICLE_ID                number, "
              + " CATEGORY                  varchar2(50), "
              + " TRAILER_TYPE              varchar2(50), "
              + " NUMBER_OF_TRAILERS        number, "
              + " MIN_NR_OF_AXLES_VEHICLE   number, "
              + " MAX_NR_OF_AXLES_VEHICLE   number, "
              + " MIN_NR_OF_AXLES_TRAILER   number, "
              + " MAX_NR_OF_AXLES_TRAILER   number, "
              + " HYBRID                    number, "
              + " MIN_VEHICLE_HEIGHT        number, "
              + " MAX_VEHICLE_HEIGHT        number, "
              + " MIN_TRAILER_HEIGHT        number, "
              + " MAX_TRAILER_HEIGHT        number, "
              + " MIN_VEHICLE_WEIGHT        number, "
              + " MAX_VEHICLE_WEIGHT        number, "
              + " MIN_TOTAL_WEIGHT          number, "
              + " MAX_TOTAL_WEIGHT          number, "
              + " DISABLED_EQUIPPED         number, "
              + " VEHICLE_MIN_POLLUTION     number, "
              + " HOV                       number, "
              + " MIN_NR_OF_PASSENGERS      number, "
              + " MAX_NR_OF_PASSENGERS      number, "
              + " PERSON_FEE                number, "
              + " MIN_NR_OF_TIRES           number, "
              + " MAX_NR_OF_TIRES           number, "
              + " COMMERCIAL                number, "
              + " HAZARDOUS_TYPE            varchar2(100)"
              + ")";
      map.sqlUpdate(createVehicleTable);

      // Staging table for pay points; each row carries the joined cost string of its toll in the
      // COSTS column.
      map.sqlUpdateIgnoreErrors("drop table rdfpl_temp_tollcostxml");
      String createPayPointTable =
          "create table rdfpl_temp_tollcostxml (SUB_REGION_NAME    varchar2(100),  "
              + " MAP_ID             number, "
              + " MAP_ID_ENTRY       number, "
              + " PAYPOINT_TYPE      varchar2(100), "
              + " KILOMETRES         number, "
              + " COSTS              CLOB"
              + ")";
      map.sqlUpdate(createPayPointTable);

      // Parameter i binds the i-th listed column, so adding a column means changing the list, a
      // placeholder and the setter index together.
      String insertVehicleSql =
          "insert into rdfpl_temp_tollcostvehicle (vehicle_id, category, trailer_type, number_of_trailers, min_nr_of_axles_vehicle, "
              + " max_nr_of_axles_vehicle, min_nr_of_axles_trailer, max_nr_of_axles_trailer, hybrid, min_vehicle_height, "
              + " max_vehicle_height, min_trailer_height, max_trailer_height, min_vehicle_weight, max_vehicle_weight, "
              + " min_total_weight, max_total_weight, disabled_equipped, vehicle_min_pollution, hov, "
              + " min_nr_of_passengers, max_nr_of_passengers, person_fee, min_nr_of_tires, max_nr_of_tires, "
              + " commercial, hazardous_type"
              + " ) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

      // Categories without a vehicle id are skipped. Missing numbers are stored as 0, text as ""
      // and flags as false; flags go into their number columns as 1 or 0. A stored 0 cannot be
      // told apart from a missing value.
      try (PreparedStatement insertVehicle = map.prepareForAnyDB(insertVehicleSql)) {
        // Walks file, sub-region and category in nested order; a null sub-region or category list
        // throws NullPointerException and ends the load.
        for (TollCostData tcd : tollCostDataList) {
          List<SubRegion> subRegions = tcd.getSubRegionList();
          for (SubRegion subRegion : subRegions) {
            List<VehicleCategory> vehicleCategories = subRegion.getVehicleCategoryList();
            for (VehicleCategory vehicleCategory : vehicleCategories) {
              if (vehicleCategory.getVehicleId() != null) {
                insertVehicle.setInt(1, vehicleCategory.getVehicleId());
                insertVehicle.setString(
                    2,
                    (vehicleCategory.getCategory() != null ? vehicleCategory.getCategory() : ""));
                insertVehicle.setString(
                    3,
                    (vehicleCategory.getTrailerType() != null
                        ? vehicleCategory.getTrailerType()
                        : ""));
                insertVehicle.setInt(
                    4,
                    (vehicleCategory.getNrOfTrailers() != null
                        ? vehicleCategory.getNrOfTrailers()
                        : 0));
                insertVehicle.setInt(
                    5,
                    (vehicleCategory.getMinNrOfAxlesVehicle() != null
                        ? vehicleCategory.getMinNrOfAxlesVehicle()
                        : 0));
                insertVehicle.setInt(
                    6,
                    (vehicleCategory.getMaxNrOfAxlesVehicle() != null
                        ? vehicleCategory.getMaxNrOfAxlesVehicle()
                        : 0));
                insertVehicle.setInt(
                    7,
                    (vehicleCategory.getMinNrOfAxlesTrailer() != null
                        ? vehicleCategory.getMinNrOfAxlesTrailer()
                        : 0));
                insertVehicle.setInt(
                    8,
                    (vehicleCategory.getMaxNrOfAxlesTrailer() != null
                        ? vehicleCategory.getMaxNrOfAxlesTrailer()
                        : 0));
                // A flag is first defaulted to FALSE and then turned into a number: a null or
                // false hybrid becomes 0, true becomes 1.
                insertVehicle.setInt(
                    9,
                    (vehicleCategory.getHybrid() != null
                        ? vehicleCategory.getHybrid()
                        : Boolean.FALSE) ? 1 : 0);
                insertVehicle.setInt(
                    10,
                    (vehicleCategory.getMinVehicleHeight() != null
                        ? vehicleCategory.getMinVehicleHeight()
                        : 0));
                insertVehicle.setInt(
                    11,
                    (vehicleCategory.getMaxVehicleHeight() != null
                        ? vehicleCategory.getMaxVehicleHeight()
                        : 0));
                insertVehicle.setInt(
                    12,
                    (vehicleCategory.getMinTrailereHeight() != null
                        ? vehicleCategory.getMinTrailereHeight()
                        : 0));
                insertVehicle.setInt(
                    13,
                    (vehicleCategory.getMaxTrailereHeight() != null
                        ? vehicleCategory.getMaxTrailereHeight()
                        : 0));
                insertVehicle.setInt(
                    14,
                    (vehicleCategory.getMinVehicleWeight() != null
                        ? vehicleCategory.getMinVehicleWeight()
                        : 0));
                insertVehicle.setInt(
                    15,
                    (vehicleCategory.getMaxVehicleWeight() != null
                        ? vehicleCategory.getMaxVehicleWeight()
                        : 0));
                insertVehicle.setInt(
                    16,
                    (vehicleCategory.getMinTotalWeight() != null
                        ? vehicleCategory.getMinTotalWeight()
                        : 0));
                insertVehicle.setInt(
                    17,
                    (vehicleCategory.getMaxTotalWeight() != null
                        ? vehicleCategory.getMaxTotalWeight()
                        : 0));
                insertVehicle.setInt(
                    18,
                    (vehicleCategory.getDisabledEquipped() != null
                        ? vehicleCategory.getDisabledEquipped()
                        : Boolean.FALSE) ? 1 : 0);
                insertVehicle.setInt(
                    19,
                    (vehicleCategory.getVehicleMinPollution() != null
                        ? vehicleCategory.getVehicleMinPollution()
                        : Boolean.FALSE) ? 1 : 0);
                insertVehicle.setInt(
                    20,
                    (vehicleCategory.getHov() != null
                        ? vehicleCategory.getHov()
                        : Boolean.FALSE) ? 1 : 0);
                insertVehicle.setInt(
                    21,
                    (vehicleCategory.getMinNrOfPassengers() != null
                        ? vehicleCategory.getMinNrOfPassengers()
                        : 0));
                insertVehicle.setInt(
                    22,
                    (vehicleCategory.getMaxNrOfPassengers() != null
                        ? vehicleCategory.getMaxNrOfPassengers()
                        : 0));
                insertVehicle.setInt(
                    23,
                    (vehicleCategory.getPersonFee() != null
                        ? vehicleCategory.getPersonFee()
                        : Boolean.FALSE) ? 1 : 0);
                insertVehicle.setInt(
                    24,
                    (vehicleCategory.getMinNrOfTires() != null
                        ? vehicleCategory.getMinNrOfTires()
                        : 0));
                insertVehicle.setInt(
                    25,
                    (vehicleCategory.getMaxNrOfTires() != null
                        ? vehicleCategory.getMaxNrOfTires()
                        : 0));
                insertVehicle.setInt(
                    26,
                    (vehicleCategory.getCommercial() != null
                        ? vehicleCategory.getCommercial()
                        : Boolean.FALSE) ? 1 : 0);
                insertVehicle.setString(
                    27,
                    (vehicleCategory.getHazardousType() != null
                        ? vehicleCategory.getHazardousType()
                        : ""));
                // Each category is written with its own executeUpdate as soon as its 27 parameters
                // are set.
                insertVehicle.executeUpdate();
              }
            }
          }
        }
      }

      // Vehicle rows are committed before any pay point is written.
      map.commit();

      // PAY POINTS
      String insertPayPointSql =
          "insert into rdfpl_temp_tollcostxml (sub_region_name, map_id, map_id_entry, paypoint_type, kilometres, costs) "
              + "values (?,?,?,?,?,?)";

      // One row is written per pay point, and every pay point of the same toll gets the same COSTS
      // value.
      try (PreparedStatement insertPayPoint = map.prepareForAnyDB(insertPayPointSql)) {
        for (TollCostData tcd : tollCostDataList) {
          List<SubRegion> subRegions = tcd.getSubRegionList();
          for (SubRegion subRegion : subRegions) {
            List<Toll> tollList = subRegion.getTollList();
            for (Toll toll : tollList) {
              List<PayPoint> payPointList = toll.getPayPointList();
              // Costs belong to the toll, not to the pay point, so they are converted once per pay
              // point inside the loop below.
              List<TollCost> tollCostList = toll.getTollCostList();

              for (PayPoint payPoint : payPointList) {
                insertPayPoint.setString(1, (subRegion.getName() != null ? subRegion.getName() : ""));
                // A null map id is stored as 0, and so is a null entry map id on the next line;
                // such rows only join a condition whose id is 0.
                insertPayPoint.setInt(2, (payPoint.getMapId() != null ? payPoint.getMapId() : 0));
                insertPayPoint.setInt(3, (payPoint.getMapIdEntry() != null ? payPoint.getMapIdEntry() : 0));
                insertPayPoint.setString(
                    4,
                    (payPoint.getPayPointType() != null ? payPoint.getPayPointType() : ""));
                // A null distance is stored as 0.0.
                insertPayPoint.setDouble(
                    5, (payPoint.getKilometres() != null ? payPoint.getKilometres() : 0));
                // A null or empty cost list stores SQL NULL; two costs A and B store "A;B".
                if (tollCostList != null && tollCostList.size() > 0) {
                  String costs = convertTollCostListToString(tollCostList, ";");
                  insertPayPoint.setString(6, costs);
                } else {
                  insertPayPoint.setString(6, null);
                }
                insertPayPoint.executeUpdate();
              }
            }
          }
        }
      }

      map.commit();

      // Count the conditions referenced per subregion, by map id and by entry map id.
      map.sqlUpdateIgnoreErrors("drop table rdfpl_tollcost_subregion_names");
      // Holds, for each sub-region and condition type, how many pay point rows point at a
      // condition through MAP_ID or through MAP_ID_ENTRY.
      map.sqlUpdate(
          "create table rdfpl_tollcost_subregion_names (sub_region_name            varchar2(100), "
              + "id_type                    varchar2(50), "
              + "condition_type             number, "
              + "condition_id_cnt           number)");
      // Counts pay point rows whose map id is a condition id. For example, three pay points of one
      // sub-region whose map ids match conditions of one type give a single row with a count of 3.
      // Pay points with no matching condition add nothing because of the inner join.
      map.sqlUpdate(
          "insert into rdfpl_tollcost_subregion_names "
              + "SELECT RTT.SUB_REGION_NAME, 'MAP_ID' ID_TYPE, rc1.condition_type, "
              + "COUNT(RC1.CONDITION_ID) "
              + "FROM RDFPL_TEMP_TOLLCOSTXML RTT "
              + "INNER JOIN RDF_CONDITION RC1 ON RC1.CONDITION_ID=RTT.MAP_ID "
              + "GROUP BY RTT.SUB_REGION_NAME, rc1.condition_type "
              + "order BY RTT.SUB_REGION_NAME,RC1.CONDITION_TYPE");
      // The same count, but matching conditions through the entry map id, and tagged MAP_ID_ENTRY.
      map.sqlUpdate(
          "insert into rdfpl_tollcost_subregion_names "
              + "SELECT RTT.SUB_REGION_NAME, 'MAP_ID_ENTRY' ID_TYPE, rc1.condition_type, "
              + "COUNT(RC1.CONDITION_ID) "
              + "FROM RDFPL_TEMP_TOLLCOSTXML RTT "
              + "INNER JOIN RDF_CONDITION RC1 ON RC1.CONDITION_ID=RTT.MAP_ID_ENTRY "
              + "GROUP BY RTT.SUB_REGION_NAME, rc1.condition_type "
              + "order BY RTT.SUB_REGION_NAME,RC1.CONDITION_TYPE");
      map.commit();

      // create tollcost tables
      map.sqlUpdateIgnoreErrors("drop table rdfpl_tollcost_vehicleids");

      // For each functional class, rdfpl_tollcostxml_fcN is recreated and filled twice, once
      // through MAP_ID and once through MAP_ID_ENTRY. Each row is one nav strand point of a
      // matched condition on a link found in RDFPL_ROAD_GEOM_FCN, with the condition type stored
      // as feature_type. AT_REF is 1 when the strand node is the link's reference node, 0 when it
      // is the non-reference node, and -1 otherwise. The left join on RDF_NODE keeps points with
      // no node row, leaving LAT and LON null.
      for (int fc = 1; fc <= 5; fc++) {
        // recreate the table
        map.sqlUpdateIgnoreErrors("drop table rdfpl_tollcostxml_fc" + fc);
        // For Oracle the index-organized storage clause is appended; other databases get a
        // plain table with the same key.
        map.sqlUpdate(
            "create table rdfpl_tollcostxml_fc"
                + fc
                + " ( "
                + " CONDITION_ID       number, "
                + " ID_TYPE            varchar2(20), "
                + " TILED_KEY          number, "
                + " AT_REF             number, "
                + " feature_type       number(10),  "
                + " SEQ_NUM            number, "
                + " LAT                number, "
                + " LON                number, "
                + " constraint T_PK_RTX_FC"
                + fc
                + " primary key (TILED_KEY, ID_TYPE, CONDITION_ID, SEQ_NUM))"
                + (map.getDatabaseType() == Map.DB_ORACLE
                    ? " ORGANIZATION INDEX NOLOGGING PCTTHRESHOLD 50 OVERFLOW PCTFREE 0"
                    : ""));

        // map_id processing
        map.sqlUpdate(
            "insert into RDFPL_TOLLCOSTXML_FC"
                + fc
                + " "
                + "select distinct  "
                + "rc.condition_id, "
                + "'MAP_ID' as ID_TYPE, "
                + "FC.tiled_key, "
                + "case "
                + " when rl.REF_NODE_ID = RNS.NODE_ID then 1 "
                + " when rl.NONREF_NODE_ID = RNS.NODE_ID then 0 "
                + "else -1 "
                + "end as AT_REF,      "
                + "rc.CONDITION_TYPE, "
                + "rns.seq_num,"
                + "rn.lat, "
                + "rn.lon "
                + "FROM RDFPL_TEMP_TOLLCOSTXML RTT "
                + "INNER JOIN RDF_CONDITION RC ON RC.CONDITION_ID=RTT.MAP_ID "
                + "INNER JOIN RDF_NAV_STRAND RNS ON RNS.NAV_STRAND_ID=RC.NAV_STRAND_ID "
                + "LEFT JOIN RDF_NODE RN on RN.NODE_ID=RNS.NODE_ID "
                + "inner join rdf_link rl on rl.link_id=rns.link_id "
                + "INNER JOIN RDFPL_ROAD_GEOM_FC"
                + fc
                + " FC ON FC.LINK_ID=RNS.LINK_ID "
                + "order by tiled_key, rc.condition_type, rc.condition_id, rns.seq_num");
        // map_id_entry processing
        map.sqlUpdate(
            "insert into RDFPL_TOLLCOSTXML_FC"
                + fc
                + " "
                + "select distinct  "
                + "rc.condition_id, "
                + "'MAP_ID_ENTRY' as ID_TYPE, "
                + "FC.tiled_key, "
                + "case "
                + " when rl.REF_NODE_ID = RNS.NODE_ID then 1 "
                + " when rl.NONREF_NODE_ID = RNS.NODE_ID then 0 "
                + "else -1 "
                + "end as AT_REF,      "
                + "rc.CONDITION_TYPE, "
                + "rns.seq_num,"
                + "rn.lat, rn.lon "
                + "FROM RDFPL_TEMP_TOLLCOSTXML RTT "
                + "INNER JOIN RDF_CONDITION RC ON RC.CONDITION_ID=RTT.MAP_ID_ENTRY "
                + "INNER JOIN RDF_NAV_STRAND RNS ON RNS.NAV_STRAND_ID=RC.NAV_STRAND_ID "
                + "LEFT JOIN RDF_NODE RN on RN.NODE_ID=RNS.NODE_ID "
                + "inner join rdf_link rl on rl.link_id=rns.link_id "
                + "INNER JOIN RDFPL_ROAD_GEOM_FC"
                + fc
                + " FC ON FC.LINK_ID=RNS.LINK_ID "
                + "order by tiled_key, rc.condition_type, rc.condition_id, rns.seq_num");
        // Each functional class is committed on its own, so an error in a later class leaves the
        // tables of the earlier classes in place.
        map.commit();
      } // end of foreach functional class.

      // create final tollcost table and copy data
      map.sqlUpdateIgnoreErrors("drop table rdfpl_tollcostxml_data");
      // Same columns in the same order as rdfpl_temp_tollcostxml, which the select * copy below
      // depends on.
      map.sqlUpdate(
          "create table rdfpl_tollcostxml_data (SUB_REGION_NAME    varchar2(100),  "
              + " MAP_ID             number, "
              + " MAP_ID_ENTRY       number, "
              + " PAYPOINT_TYPE      varchar2(100), "
              + " KILOMETRES         number, "
              + " COSTS              CLOB"
              + ")");
      map.sqlUpdate("insert into rdfpl_tollcostxml_data select * from rdfpl_temp_tollcostxml ");
    }
    // Final commit for the copy into rdfpl_tollcostxml_data.
    map.commit();
  }

  /**
   * Joins the toString of each non-null cost with the delimiter and drops the one trailing
   * delimiter. For example, costs A and B give "A;B;", which is cut to "A;B". A null list returns
   * null, an empty list returns "", and a null delimiter falls back to ";".
   */
  private static String convertTollCostListToString(List<TollCost> list, String delimeter) {
    if (list == null) {
      return null;
    }
    String str = "";
    if (delimeter == null) {
      delimeter = ";";
    }
    for (TollCost tollCost : list) {
      if (tollCost != null) {
        str = str + tollCost.toString() + delimeter;
      }
    }
    // Only one delimiter length is cut, so the text of a cost that itself ends with the delimiter
    // keeps its own ending.
    if (str.endsWith(delimeter)) {
      str = str.substring(0, str.length() - delimeter.length());
    }
    return str;
  }

  /**
   * Take the file root directory and recursively drill down to find all files that end in ".xml" or
   * ".xml.gz" and add them to the xml file list.
   */
  private void findAllXMLFiles(String filePath) {
    // A readable root that is a plain file is added whatever its extension; the extension filter
    // applies only to the children of a directory.
    File file = new File(filePath);
    if (file.canRead()) {
      if (file.isDirectory()) {
        // Matching children are passed back in as absolute paths, so everything found below a
        // directory is stored as an absolute path.
        for (File child : file.listFiles()) {
          String fileName = child.getName();
          if (fileName.toLowerCase().endsWith(".xml")
              || fileName.toLowerCase().endsWith(".xml.gz")
              || child.isDirectory()) findAllXMLFiles(child.getAbsolutePath());
        }
      } else {
        // Only a root that was given as a file directly can be stored as a relative path, since
        // getPath keeps the path as it was given.
        String absoluteFilePath = file.getPath();
        log.info("Pushback file " + absoluteFilePath);
        xmlFileList.add(absoluteFilePath);
      }
    } else {
      // An unreadable path is logged and skipped rather than raised, so a bad root directory just
      // produces no files.
      log.info("Could not read file " + filePath);
    }
  }

  /**
   * No finishing step; all the work and commits happen in compilePrepare.
   */
  @Override
  public void compileFinish() throws SQLException {}

  /**
   * Returns null, so a caller reading objects gets none from this compiler.
   */
  public CompilableMapObject[] readNext() throws Exception {
    return null;
  }

  public String[] getColumnNames() {
    return null;
  }

  public int[] getColumnTypes() {
    return null;
  }

  public int[] getColumnSizes() {
    return null;
  }

  /**
   * Cancelling does nothing, and isCancelled always reports false.
   */
  public void cancel() throws SQLException {}

  public boolean isCancelled() {
    return false;
  }

  public Connection getConnection() {
    return null;
  }

  public String getQueryText() {
    return null;
  }
}
