/*
 * Builds five tables, RDFPL_TRAFF_PATT_FC1 to FC5, that give each tiled road key the weekday
 * pattern ids of its link for both travel directions, taken from NTP CSV files. compilePrepare
 * first scans the first root directory for the link reference files and the 15-minute speed
 * dictionary, extracting any zips into tempDir, and keeps their paths in fields. It then loads
 * those files into NTP_SPD_15MIN_KPH and NTP_REF_LINK with batched prepared inserts. Six temporary
 * tables join the loaded rows with RDF_LINK, RDF_NAV_LINK and the RDFPL_ROAD_GEOM_FC tables before
 * the rows are split by functional class. The scan must run before the imports, because the
 * imports read the paths it leaves in the fields.
 */
package com.velvorix.rdf_psf_lite_compiler.traffic_pattern;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Class responsible for compiling Traffic pattern related layers.
 */
public class CompileTrafficPatternLayers
        extends LayersCompiler {

    /**
     * Path of the reference file whose upper-cased name contains "FC1". It is set by
     * findPatternFilesInDirectory, read by compilePrepare, and decides whether a zip extraction
     * leads to a rescan of tempDir.
     */
    private String linkReferenceFileFC14;
    /**
     * Path of the reference file whose upper-cased name contains "FC5" but not "FC1". Both
     * reference files load into the same NTP_REF_LINK table.
     */
    private String linkReferenceFileFC5;
    /**
     * Path of the NTP_SPD file with "15MIN_KPH" in its name, loaded by importDictionaryFile.
     */
    private String dictionaryFile;
    /**
     * Set when a zip is extracted during a scan and cleared just before tempDir is rescanned. It
     * is not reset between calls, so it carries over for the life of the instance.
     */
    private boolean unpacking = false;
    /**
     * Depth of the current recursion in findPatternFilesInDirectory. It is raised before each
     * descent into a subfolder and lowered after it, so it is 0 only in the outermost call, which
     * is where the final presence checks run.
     */
    private int nesting = 0;

    /**
     * Each step drops its target table while ignoring errors before recreating it, so a rerun
     * after a failed run starts from empty tables. Steps run strictly in order and each one reads
     * the table built by the step before. Commits come before index creation, and analyzeTable
     * runs after the index exists. RDF_LINK, RDF_NAV_LINK and RDFPL_ROAD_GEOM_FC1 to FC5 must
     * already exist in the database.
     */
    @Override
    public MapObjectQueryInterface compilePrepare(String[] astrFileRootDirectories, String tempDir) throws Exception {
        // Drop NTP speed pattern intermediate tables
        this.map.sqlUpdateIgnoreErrors("drop table NTP_SPD_15MIN_KPH");

        // Builds one column per quarter hour: PATTERN_ID plus 24 × 4 = 96 columns, 97 in total.
        // importDictionaryFile builds its column list with the same loops, so the two must change
        // together.
        String sql = "create table NTP_SPD_15MIN_KPH(PATTERN_ID number(10)";
        for(int h=0; h<24; ++h) {
            for (int m=0; m<60; m+=15) {
                // Left-pads to two digits by prefixing "00" and keeping the last two characters.
                // For h=7 the string is "007", which gives "07". With m=45 the column is H07_45.
                String hours = "00"+h;
                hours = hours.substring(hours.length()-2, hours.length());
                String minutes = "00"+m;
                minutes = minutes.substring(minutes.length()-2, minutes.length());
                String column = "H"+hours+"_"+minutes;
                sql = sql + ", " + column + " number(3)";
            }
        }
        // Only Oracle gets the nologging clause. Other databases get a plain table.
        sql = sql + ")"+(this.map.getDatabaseType() == Map.DB_ORACLE ? " nologging" : "");
        this.map.sqlUpdate(sql);

        // Holds rows from both reference files. Each row has a link id, a direction letter and one
        // pattern id per weekday.
        this.map.sqlUpdateIgnoreErrors("drop table NTP_REF_LINK");
        sql = "create table NTP_REF_LINK (" +
                "LINK_PVID number(10), " +
                "TRAVEL_DIRECTION varchar(1), " +
                "SUNDAY number(10), " +
                "MONDAY number(10), " +
                "TUESDAY number(10), " +
                "WEDNESDAY number(10), " +
                "THURSDAY number(10), " +
                "FRIDAY number(10), " +
                "SATURDAY number(10)" +
                ")" + (this.map.getDatabaseType() == Map.DB_ORACLE ? " nologging" : "");
        this.map.sqlUpdate(sql);

        // Find the files and import "NTP_SPD_15MIN_KPH" dictionary to a NTP_SPD_15MIN_KPH table
        findPatternFilesInDirectory(astrFileRootDirectories[0], tempDir);
        importDictionaryFile(this.dictionaryFile,"NTP_SPD_15MIN_KPH");

        // Import "NTP Link reference" files to NTP_REF_LINK table
        importFile(this.linkReferenceFileFC14,"NTP_REF_LINK");
        importFile(this.linkReferenceFileFC5,"NTP_REF_LINK");

        // Initialize Speed Dictionary
        new SpeedDictionary(this.map, false, this.log);

        // PATT1 keeps the 'F' direction rows of NTP_REF_LINK whose LINK_PVID exists in RDF_LINK,
        // with the weekday columns renamed with an F_ prefix.
        this.map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_TRAFF_PATT1");
        this.map.sqlUpdate(
                "CREATE TABLE RDFPL_TEMP_TRAFF_PATT1(" +
                 "LINK_ID           NUMBER(10), " +
                 "TRAVEL_DIRECTION  CHAR(1), " +
                 "F_MONDAY          NUMBER(5), " +
                 "F_TUESDAY         NUMBER(5), " +
                 "F_WEDNESDAY       NUMBER(5), " +
                 "F_THURSDAY        NUMBER(5), " +
                 "F_FRIDAY          NUMBER(5), " +
                 "F_SATURDAY        NUMBER(5), " +
                 "F_SUNDAY          NUMBER(5)" +
                 ")"
        );

        this.map.sqlUpdate(
                "insert into RDFPL_TEMP_TRAFF_PATT1("+
                        "LINK_ID, "+
                        "TRAVEL_DIRECTION, "+
                        "F_MONDAY, "+
                        "F_TUESDAY, "+
                        "F_WEDNESDAY, "+
                        "F_THURSDAY, "+
                        "F_FRIDAY, "+
                        "F_SATURDAY, "+
                        "F_SUNDAY"+
                        ") "+

                "select " +
                        "ntp.LINK_PVID as LINK_ID, " +
                        "ntp.TRAVEL_DIRECTION, " +
                        "ntp.MONDAY as F_MONDAY, " +
                        " ntp.TUESDAY as F_TUESDAY, " +
                        " ntp.WEDNESDAY as F_WEDNESDAY, " +
                        " ntp.THURSDAY as F_THURSDAY, " +
                        "  ntp.FRIDAY as F_FRIDAY, " +
                        "  ntp.SATURDAY as F_SATURDAY, " +
                        " ntp.SUNDAY as F_SUNDAY " +

                        " from ntp_ref_link ntp, rdf_link l " +
                        "where ntp.link_pvid = l.link_id and ntp.travel_direction = 'F'"
        );

        // Committed before indexing, so the index and analyzeTable see the whole inserted set.
        this.map.commit();

        // Unique on link_id, so this statement fails if the inner join produced two 'F' rows for
        // the same link, for example when both reference files list that link.
        this.map.sqlUpdate("create unique index U_RDFPL_TEMP_TRAFF_PATT1 on " +
                "RDFPL_TEMP_TRAFF_PATT1(link_id)"
        );

        this.map.analyzeTable("RDFPL_TEMP_TRAFF_PATT1");

        // The count comes back as a string and is compared with "0". An empty join means none of
        // the NTP links match this map, and the run stops here instead of producing empty class
        // tables.
        if (this.map.sqlSelectSingleRowSingleColumnQuery("select count(*) from RDFPL_TEMP_TRAFF_PATT1").equals("0"))
            throw new Exception("No RDF_LINK record matches with an NTP_REF_LINK record");

        this.map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_TRAFF_PATT2");
        // PATT2 has the same shape as PATT1 but holds the 'T' direction, with a T_ prefix. The two
        // are kept apart so that each link can later carry both directions in one row.
        this.map.sqlUpdate(
                "CREATE TABLE RDFPL_TEMP_TRAFF_PATT2(" +
                        "LINK_ID           NUMBER(10), " +
                        "TRAVEL_DIRECTION  CHAR(1), " +
                        "T_MONDAY          NUMBER(5), " +
                        "T_TUESDAY         NUMBER(5), " +
                        "T_WEDNESDAY       NUMBER(5), " +
                        "T_THURSDAY        NUMBER(5), " +
                        "T_FRIDAY          NUMBER(5), " +
                        "T_SATURDAY        NUMBER(5), " +
                        "T_SUNDAY          NUMBER(5)" +
                        ")"
        );

        this.map.sqlUpdate(
                "insert into RDFPL_TEMP_TRAFF_PATT2("+
                        "LINK_ID, "+
                        "TRAVEL_DIRECTION, "+
                        "T_MONDAY, "+
                        "T_TUESDAY, "+
                        "T_WEDNESDAY, "+
                        "T_THURSDAY, "+
                        "T_FRIDAY, "+
                        "T_SATURDAY, "+
                        "T_SUNDAY"+
                        ") "+

                        "select " +
                        "ntp.LINK_PVID as LINK_ID, " +
                        "ntp.TRAVEL_DIRECTION, " +
                        "ntp.MONDAY as T_MONDAY, " +
                        " ntp.TUESDAY as T_TUESDAY, " +
                        " ntp.WEDNESDAY as T_WEDNESDAY, " +
                        " ntp.THURSDAY as T_THURSDAY, " +
                        "  ntp.FRIDAY as T_FRIDAY, " +
                        "  ntp.SATURDAY as T_SATURDAY, " +
                        " ntp.SUNDAY as T_SUNDAY " +

                        " from ntp_ref_link ntp, rdf_link l " +
                        "where ntp.link_pvid = l.link_id and ntp.travel_direction = 'T'"
        );

        this.map.commit();

        // Same uniqueness rule as PATT1: duplicate 'T' rows for a link make this statement fail.
        this.map.sqlUpdate("create unique index U_RDFPL_TEMP_TRAFF_PATT2 on " +
                "RDFPL_TEMP_TRAFF_PATT2(link_id)"
        );

        this.map.analyzeTable("RDFPL_TEMP_TRAFF_PATT2");

        this.map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_TRAFF_PATT3");
        // PATT3 holds one row per RDF_NAV_LINK link, with its class, a speed derived from its
        // category, and the F patterns if there are any.
        this.map.sqlUpdate(
                "CREATE TABLE RDFPL_TEMP_TRAFF_PATT3(" +
                        "LINK_ID           NUMBER(10), " +
                        "FUNCTIONAL_CLASS  NUMBER(1), " +
                        "AVG_SPEED  \t   NUMBER(3), " +
                        "TRAVEL_DIRECTION  CHAR(1), " +
                        "F_INFO_AVAILABLE  CHAR(1), " +
                        "F_MONDAY          NUMBER(5), " +
                        "F_TUESDAY         NUMBER(5), " +
                        "F_WEDNESDAY       NUMBER(5), " +
                        "F_THURSDAY        NUMBER(5), " +
                        "F_FRIDAY          NUMBER(5), " +
                        "F_SATURDAY        NUMBER(5), " +
                        "F_SUNDAY          NUMBER(5)" +
                        ")"
        );

        // The left outer join keeps nav links that have no F pattern, leaving their F_ columns
        // null. The CASE sets F_INFO_AVAILABLE to 'N' exactly when F_MONDAY is null and to 'Y'
        // otherwise. SPEED_CATEGORY is mapped through a fixed table: category 3 becomes 95, 8
        // becomes 8, and any value outside 1 to 8, including null, becomes 0.
        this.map.sqlUpdate(
            "insert into RDFPL_TEMP_TRAFF_PATT3("+
                    "LINK_ID, " +
                    "FUNCTIONAL_CLASS, " +
                    "AVG_SPEED, " +
                    "TRAVEL_DIRECTION, " +
                    "F_INFO_AVAILABLE, " +
                    "F_MONDAY, " +
                    "F_TUESDAY, " +
                    "F_WEDNESDAY, " +
                    "F_THURSDAY, " +
                    "F_FRIDAY, " +
                    "F_SATURDAY, "+
                    "F_SUNDAY"+
                    ") "+

                "select " +
                    "nl.LINK_ID, " +
                    "nl.FUNCTIONAL_CLASS, " +
                    "case nl.SPEED_CATEGORY when 1 then 131 when 2 then 115 when 3 then 95 when 4 then 80 when 5 then 60 " +
                    "                       when 6 then 40 when 7 then 20 when 8 then 8 else 0 end AS AVG_SPEED, " +
                    "nl.TRAVEL_DIRECTION, " +
                    "case when t1.F_MONDAY is null then 'N' else 'Y' end as F_INFO_AVAILABLE, " +
                    "t1.F_MONDAY, " +
                    " t1.F_TUESDAY, " +
                    " t1.F_WEDNESDAY, " +
                    " t1.F_THURSDAY, " +
                    " t1.F_FRIDAY, " +
                    "t1.F_SATURDAY, " +
                    "t1.F_SUNDAY  " +

                "from RDF_NAV_LINK nl left outer join RDFPL_TEMP_TRAFF_PATT1 t1 on nl.link_id = t1.link_id"
        );

        this.map.commit();

        this.map.sqlUpdate("create unique index U_RDFPL_TEMP_TRAFF_PATT3 on " +
                "RDFPL_TEMP_TRAFF_PATT3(link_id)"
        );

        this.map.analyzeTable("RDFPL_TEMP_TRAFF_PATT3");

        this.map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_TRAFF_PATT4");
        // PATT4 adds the T patterns to PATT3, one row per nav link with both directions side by
        // side.
        this.map.sqlUpdate(
                "CREATE TABLE RDFPL_TEMP_TRAFF_PATT4(" +
                        "LINK_ID           NUMBER(10), " +
                        "FUNCTIONAL_CLASS  NUMBER(1), " +
                        "AVG_SPEED  \t\tNUMBER(3), " +
                        "TRAVEL_DIRECTION  CHAR(1), " +
                        "F_INFO_AVAILABLE  CHAR(1), " +
                        "F_MONDAY          NUMBER(5), " +
                        "F_TUESDAY         NUMBER(5), " +
                        "F_WEDNESDAY       NUMBER(5), " +
                        "F_THURSDAY        NUMBER(5), " +
                        "F_FRIDAY          NUMBER(5), " +
                        "F_SATURDAY        NUMBER(5), " +
                        "F_SUNDAY          NUMBER(5), " +
                        "T_INFO_AVAILABLE  CHAR(1), " +
                        "T_MONDAY          NUMBER(5), " +
                        "T_TUESDAY         NUMBER(5), " +
                        "T_WEDNESDAY       NUMBER(5), " +
                        "T_THURSDAY        NUMBER(5), " +
                        "T_FRIDAY          NUMBER(5), " +
                        "T_SATURDAY        NUMBER(5), " +
                        "T_SUNDAY          NUMBER(5)" +
                        ")"
        );

        // Also a left outer join, so links without a 'T' row stay in the table with
        // T_INFO_AVAILABLE set to 'N' and null T_ columns, again judged only by T_MONDAY.
        this.map.sqlUpdate(
            "insert into RDFPL_TEMP_TRAFF_PATT4("+
                    "LINK_ID, " +
                    "FUNCTIONAL_CLASS, " +
                    "AVG_SPEED, " +
                    "TRAVEL_DIRECTION, " +
                    "F_INFO_AVAILABLE, " +
                    "F_MONDAY, " +
                    "F_TUESDAY, " +
                    "F_WEDNESDAY, " +
                    "F_THURSDAY, " +
                    "F_FRIDAY, " +
                    "F_SATURDAY, " +
                    "F_SUNDAY, "+
                    "T_INFO_AVAILABLE, " +
                    "T_MONDAY, " +
                    "T_TUESDAY, " +
                    "T_WEDNESDAY, " +
                    "T_THURSDAY, " +
                    "T_FRIDAY, " +
                    "T_SATURDAY, " +
                    "T_SUNDAY"+
                    ") "+

                "select " +
                    "t3.LINK_ID, " +
                    "t3.FUNCTIONAL_CLASS, " +
                    "t3.AVG_SPEED, " +
                    "t3.TRAVEL_DIRECTION, " +
                    "t3.F_INFO_AVAILABLE, " +
                    "t3.F_MONDAY, " +
                    " t3.F_TUESDAY, " +
                    " t3.F_WEDNESDAY, " +
                    " t3.F_THURSDAY, " +
                    " t3.F_FRIDAY, " +
                    "t3.F_SATURDAY, " +
                    "t3.F_SUNDAY, " +
                    "case when t2.T_MONDAY is null then 'N' else 'Y' end as T_INFO_AVAILABLE, " +
                    " t2.T_MONDAY, " +
                    "t2.T_TUESDAY, " +
                    "t2.T_WEDNESDAY, " +
                    "t2.T_THURSDAY, " +
                    "t2.T_FRIDAY, " +
                    "t2.T_SATURDAY, " +
                    "t2.T_SUNDAY " +

                "from RDFPL_TEMP_TRAFF_PATT3 t3 left outer join RDFPL_TEMP_TRAFF_PATT2 t2 on t3.link_id = t2.link_id"
        );

        this.map.commit();

        this.map.sqlUpdate("create unique index U_RDFPL_TEMP_TRAFF_PATT4 on " +
                "RDFPL_TEMP_TRAFF_PATT4(link_id)"
        );

        this.map.analyzeTable("RDFPL_TEMP_TRAFF_PATT4");

        this.map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_TRAFF_PATT5");
        // PATT5 maps tiled keys to links. Its functional_class comes from which geometry table a
        // row was read from and is not used later.
        this.map.sqlUpdate("create table RDFPL_TEMP_TRAFF_PATT5(" +
                            "tiled_key number(20), " +
                            "functional_class number(1), " +
                            "link_id number(10)" +
                            ")"
        );

        // Collects every tiled key from the five geometry tables. A link may appear under several
        // tiled keys, so the index on LINK_ID below is not unique.
        this.map.sqlUpdate("insert into RDFPL_TEMP_TRAFF_PATT5 " +
                "(tiled_key, functional_class, link_id) " +
                "select tiled_key, 1 as functional_class, link_id from RDFPL_ROAD_GEOM_FC1 " +
                "union all " +
                "select tiled_key, 2 as functional_class, link_id from RDFPL_ROAD_GEOM_FC2 " +
                "union all " +
                "select tiled_key, 3 as functional_class, link_id from RDFPL_ROAD_GEOM_FC3 " +
                "union all " +
                "select tiled_key, 4 as functional_class, link_id from RDFPL_ROAD_GEOM_FC4 " +
                "union all " +
                "select tiled_key, 5 as functional_class, link_id from RDFPL_ROAD_GEOM_FC5"
        );

        this.map.commit();

        this.map.sqlUpdate("create index I_RDFPL_TEMP_TRAFF_PATT5 on " +
                "RDFPL_TEMP_TRAFF_PATT5(link_id)"
        );

        this.map.analyzeTable("RDFPL_TEMP_TRAFF_PATT5");

        this.map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_TRAFF_PATT6");
        // PATT6 repeats a PATT4 row once for each tiled key of its link.
        this.map.sqlUpdate("create table RDFPL_TEMP_TRAFF_PATT6(" +
                "TILED_KEY number(20), " +
                "LINK_ID             NUMBER(10), " +
                "FUNCTIONAL_CLASS    NUMBER(1), " +
                "AVG_SPEED  \t\t NUMBER(3), " +
                "TRAVEL_DIRECTION    CHAR(1), " +
                "F_INFO_AVAILABLE    CHAR(1), " +
                "F_MONDAY            NUMBER(5), " +
                "F_TUESDAY           NUMBER(5), " +
                "F_WEDNESDAY         NUMBER(5), " +
                "F_THURSDAY          NUMBER(5), " +
                "F_FRIDAY            NUMBER(5), " +
                "F_SATURDAY          NUMBER(5), " +
                "F_SUNDAY            NUMBER(5), " +
                "T_INFO_AVAILABLE  \t CHAR(1), " +
                "T_MONDAY            NUMBER(5), " +
                "T_TUESDAY           NUMBER(5), " +
                "T_WEDNESDAY         NUMBER(5), " +
                "T_THURSDAY          NUMBER(5), " +
                "T_FRIDAY            NUMBER(5), " +
                "T_SATURDAY          NUMBER(5), " +
                "T_SUNDAY            NUMBER(5)" +
                ")"
        );

        // Inner join: a PATT4 link with no geometry row is dropped, and a link with three tiled
        // keys gives three rows. FUNCTIONAL_CLASS is taken from t4, which is the nav link's class,
        // not from the geometry table the key came from. The split below therefore follows the nav
        // link's class.
        this.map.sqlUpdate("insert into RDFPL_TEMP_TRAFF_PATT6 (" +
                "TILED_KEY, " +
                "LINK_ID, " +
                "FUNCTIONAL_CLASS, " +
                "AVG_SPEED, " +
                "TRAVEL_DIRECTION, " +
                "F_INFO_AVAILABLE, " +
                "F_MONDAY, " +
                "F_TUESDAY, " +
                "F_WEDNESDAY, " +
                "F_THURSDAY, " +
                "F_FRIDAY, " +
                "F_SATURDAY, " +
                "F_SUNDAY, " +
                "T_INFO_AVAILABLE, " +
                "T_MONDAY, " +
                "T_TUESDAY, " +
                "T_WEDNESDAY, " +
                "T_THURSDAY, " +
                "T_FRIDAY, " +
                "T_SATURDAY, " +
                "T_SUNDAY) " +

                "select " +
                "t5.TILED_KEY, " +
                "t5.LINK_ID, " +
                "t4.FUNCTIONAL_CLASS, " +
                "t4.AVG_SPEED, " +
                "t4.TRAVEL_DIRECTION, " +
                "t4.F_INFO_AVAILABLE, " +
                "t4.F_MONDAY, " +
                "t4.F_TUESDAY, " +
                "t4.F_WEDNESDAY, " +
                "t4.F_THURSDAY, " +
                "t4.F_FRIDAY, " +
                "t4.F_SATURDAY, " +
                "t4.F_SUNDAY, " +
                "t4.T_INFO_AVAILABLE, " +
                "t4.T_MONDAY, " +
                "t4.T_TUESDAY, " +
                "t4.T_WEDNESDAY, " +
                "t4.T_THURSDAY, " +
                "t4.T_FRIDAY, " +
                "t4.T_SATURDAY, " +
                "t4.T_SUNDAY " +

                "from RDFPL_TEMP_TRAFF_PATT4 t4, RDFPL_TEMP_TRAFF_PATT5 t5 where t4.LINK_ID = t5.LINK_ID"
        );

        this.map.commit();

        // Only classes 1 to 5 are copied. PATT6 rows with any other FUNCTIONAL_CLASS, including
        // null, reach no output table.
        for (int fc = 1; fc <= 5; fc++) {

            this.map.sqlUpdateIgnoreErrors("drop table RDFPL_TRAFF_PATT_FC" + fc);

            // TILED_KEY is the primary key, so the insert fails if two rows of the same class
            // share a tiled key. On Oracle the table is index-organized and stored in key
            // order.
            this.map.sqlUpdate("create table RDFPL_TRAFF_PATT_FC" + fc + "(" +
                            "TILED_KEY number(20), " +
                            "FUNCTIONAL_CLASS  NUMBER(1), " +
                            "AVG_SPEED  \t\tNUMBER(3), " +
                            "LINK_ID           NUMBER(10), " +
                            "TRAVEL_DIRECTION  CHAR(1 BYTE), " +
                            "F_INFO_AVAILABLE  CHAR(1 BYTE), " +
                            "F_MONDAY          NUMBER(5), " +
                            "F_TUESDAY         NUMBER(5), " +
                            "F_WEDNESDAY       NUMBER(5), " +
                            "F_THURSDAY        NUMBER(5), " +
                            "F_FRIDAY          NUMBER(5), " +
                            "F_SATURDAY        NUMBER(5), " +
                            "F_SUNDAY          NUMBER(5), " +
                            "T_INFO_AVAILABLE  CHAR(1 BYTE), " +
                            "T_MONDAY          NUMBER(5), " +
                            "T_TUESDAY         NUMBER(5), " +
                            "T_WEDNESDAY       NUMBER(5), " +
                            "T_THURSDAY        NUMBER(5), " +
                            "T_FRIDAY          NUMBER(5), " +
                            "T_SATURDAY        NUMBER(5), " +
                            "T_SUNDAY          NUMBER(5),  " +
                            "PRIMARY KEY(TILED_KEY) " +
                            ")" +
                            (this.map.getDatabaseType() == Map.DB_ORACLE ? " ORGANIZATION INDEX NOLOGGING" : "")
            );

            // Rows are inserted ordered by TILED_KEY. If a tiled key appears twice within one
            // class in PATT6, the primary key rejects the insert and the whole step fails.
            this.map.sqlUpdate("insert into RDFPL_TRAFF_PATT_FC" + fc + "(" +
                            "TILED_KEY, " +
                            "FUNCTIONAL_CLASS, " +
                            "AVG_SPEED, " +
                            "LINK_ID, " +
                            "TRAVEL_DIRECTION, " +
                            "F_INFO_AVAILABLE, " +
                            "F_MONDAY, " +
                            "F_TUESDAY, " +
                            "F_WEDNESDAY, " +
                            "F_THURSDAY, " +
                            "F_FRIDAY, " +
                            "F_SATURDAY, " +
                            "F_SUNDAY, " +
                            "T_INFO_AVAILABLE, " +
                            "T_MONDAY, " +
                            "T_TUESDAY, " +
                            "T_WEDNESDAY, " +
                            "T_THURSDAY, " +
                            "T_FRIDAY, " +
                            "T_SATURDAY, " +
                            "T_SUNDAY" +
                            ") select " +
                            "t.TILED_KEY, " +
                            "t.FUNCTIONAL_CLASS, " +
                            "t.AVG_SPEED,  " +
                            "t.LINK_ID,  " +
                            "t.TRAVEL_DIRECTION, " +
                            "t.F_INFO_AVAILABLE, " +
                            "t.F_MONDAY, " +
                            "t.F_TUESDAY, " +
                            "t.F_WEDNESDAY, " +
                            "t.F_THURSDAY, " +
                            "t.F_FRIDAY, " +
                            "t.F_SATURDAY, " +
                            "t.F_SUNDAY, " +
                            "t.T_INFO_AVAILABLE, " +
                            "t.T_MONDAY, " +
                            "t.T_TUESDAY, " +
                            "t.T_WEDNESDAY, " +
                            "t.T_THURSDAY, " +
                            "t.T_FRIDAY, " +
                            "t.T_SATURDAY, " +
                            "t.T_SUNDAY " +
                            "from RDFPL_TEMP_TRAFF_PATT6 t " +
                            "where t.FUNCTIONAL_CLASS = " + fc + " " +
                            "order by t.TILED_KEY"
            );

            this.map.commit();
        }

        // The intermediate tables and NTP_REF_LINK are dropped. NTP_SPD_15MIN_KPH is left in
        // place.
        this.map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_TRAFF_PATT1");
        this.map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_TRAFF_PATT2");
        this.map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_TRAFF_PATT3");
        this.map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_TRAFF_PATT4");
        this.map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_TRAFF_PATT5");
        this.map.sqlUpdateIgnoreErrors("drop table RDFPL_TEMP_TRAFF_PATT6");

        this.map.sqlUpdateIgnoreErrors("drop table NTP_REF_LINK");

        // Gives back no query interface. All results are left in the RDFPL_TRAFF_PATT_FC tables.
        return null;
    }

    /**
     * Nothing is left to do at finish, because compilePrepare builds the output tables completely.
     */
    @Override
    public void compileFinish() throws SQLException {

    }
    
    // Recursively iterate through directory structure
    public void findPatternFilesInDirectory(String currentDirectory, String tempDir) throws Exception {
        // Matching upper-cases each name, so "ntp_ref_fc1.csv" and "NTP_REF_FC1.CSV" are treated
        // alike. Zips are extracted into tempDir and found through the later rescan, not through
        // this loop.
        File currentDir = new File(currentDirectory);
        if (!currentDir.isDirectory())
          throw new Exception ("Specified file path is not a directory: " + currentDirectory);
        // A file whose upper-cased name ends in CSV is sorted only by its name: NTP_REF without
        // COUNTRYLUT means a reference file, and NTP_SPD with 15MIN_KPH means the dictionary.
        // Other CSV files are ignored.
        for (File f : currentDir.listFiles()) {
          if (f.isDirectory()) {
            // nesting is raised around the recursive call so the inner call skips the final
            // presence checks. Its value is back to the caller's level once the call returns.
            this.nesting++;
            findPatternFilesInDirectory(f.getAbsolutePath(), tempDir);
            this.nesting--;
          } else {
              String name = f.getName().toUpperCase();
              if (name.endsWith("CSV")) {
                  if (name.startsWith("NTP_REF") && !name.contains("COUNTRYLUT")) {
                      // Names are upper-cased before matching, so "fc1" and "FC1" are treated
                      // alike. Each match overwrites the field, so if several files match, the
                      // last one listed wins. listFiles gives no guaranteed order.
                      if (name.contains("FC1")) {
                          this.linkReferenceFileFC14 = currentDirectory + File.separator + f.getName();
                      } else if (name.contains("FC5")) {
                          this.linkReferenceFileFC5 = currentDirectory + File.separator + f.getName();
                      }
                  } else if (name.startsWith("NTP_SPD") && name.contains("15MIN_KPH")) {
                      this.dictionaryFile = currentDirectory + File.separator + f.getName();
                  }
              }
              else
              if (name.endsWith(".ZIP")) {
                  // Each zip is extracted in turn into tempDir, so an entry from a later zip
                  // overwrites an earlier zip's file at the same path.
                  this.log.info("Unzipping " + f.getAbsolutePath()+"...");
                  this.unpacking = true;

                  try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(f)))) {
                      ZipEntry zEntry;
                      while ((zEntry = zin.getNextEntry()) != null) {
                          String entryName = zEntry.getName();
                          // Drops everything up to and including the first "/". For example
                          // "pack/dir/a.csv" becomes "dir/a.csv" and "pack/" becomes "". A name
                          // with no "/" gives indexOf -1, so the name is kept whole.
                          entryName = entryName.substring(entryName.indexOf("/") + 1);
                          if (entryName.length() == 0) continue; //directory
                          // Entries ending in "/" are folders. The folder is created under tempDir
                          // through entryTarget and has no content to copy.
                          if (entryName.endsWith("/")) {
                              entryTarget(tempDir, entryName).mkdirs();
                              continue;
                          }
                          // A zip need not hold an entry for each folder, so the parent is made here.
                          entryTarget(tempDir, entryName).getParentFile().mkdirs();
                          // entryTarget is evaluated again for each use, so the same path check
                          // applies to the file that is actually opened.
                          try (OutputStream os = new BufferedOutputStream(new FileOutputStream(entryTarget(tempDir, entryName)))) {
                              byte[] buf = new byte[4096];
                              int count;
                              // Reads only the current entry: read returns -1 at the entry's end,
                              // which ends the loop, and getNextEntry then moves to the next
                              // entry. The 4096-byte buffer only sets the copy chunk size.
                              while ((count = zin.read(buf)) > 0) {
                                  os.write(buf, 0, count);
                              }
                          }
                      }
                  }
              }
          }
        }
        // When a zip has been extracted and no FC1 reference file has been seen by then, the
        // extracted tree in tempDir is scanned the same way. The flag is cleared first, so the
        // rescan recurses again only if tempDir holds further zips.
        if (this.linkReferenceFileFC14 == null && this.unpacking) {
            // Only the FC1 file is checked here. A missing FC5 file or dictionary does not trigger
            // the rescan. A rescan started from the outermost call also runs the presence checks
            // at its own end.
            this.unpacking = false;
            findPatternFilesInDirectory(tempDir, tempDir);
        }

        // These checks run at the end of the outermost call only, so files found in later
        // subfolders still count. They test whatever the three fields hold at that moment.
        if (this.nesting > 0)
            return;
        // A missing file is reported with the directory of this outermost call. For a rescan, that
        // directory is tempDir.
        if (this.linkReferenceFileFC14 == null)
            throw new Exception ("Can't find Link speed pattern references file FC14 under " + currentDirectory);

        if (this.linkReferenceFileFC5 == null)
            throw new Exception ("Can't find Link speed pattern references file FC5 under " + currentDirectory);

        if (this.dictionaryFile == null)
            throw new Exception ("Can't find Speed dictionary file under " + currentDirectory);
    }

    /**
     * Resolves name under dir and throws unless the result lies inside dir. Both paths are made
     * canonical, so "..", "." and links are resolved before the comparison. For example, with dir
     * /tmp/x, the name "../y" resolves to /tmp/y, which does not start with "/tmp/x/", so an
     * IOException is thrown.
     */
    private static File entryTarget(String dir, String name) throws IOException {
        File base = new File(dir, ".").getCanonicalFile();
        File target = new File(dir, name).getCanonicalFile();
        // Adds a trailing separator, unless the base already ends in one, so that a sibling such
        // as /tmp/xy does not pass as being inside /tmp/x.
        String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
        if (!target.getPath().startsWith(prefix))
            throw new IOException("Zip entry is outside of the target directory: " + name);
        return target;
    }

    /**
     * Import "NTP Speed dictionary".
     *
     * @param fileName name of import file
     * @param tableName name of table to import data to
     * @throws SQLException in case of a database error
     * @throws IOException in case of a file I/O problem
     */
    public void importDictionaryFile(String fileName, String tableName) throws SQLException, IOException {
        // The column list is built with the same loops as the CREATE TABLE in compilePrepare. Each
        // of the 97 columns maps to one CSV field in file order: PATTERN_ID first, then H00_00
        // through H23_45.
        String sql = "insert into "+tableName+" (PATTERN_ID";
        for(int h=0; h<24; ++h) {
            for (int m=0; m<60; m+=15) {
                String hours = "00"+h;
                hours = hours.substring(hours.length()-2, hours.length());
                String minutes = "00"+m;
                minutes = minutes.substring(minutes.length()-2, minutes.length());
                String column = "H"+hours+"_"+minutes;
                sql = sql + ", " + column;
            }
        }

        // One placeholder for PATTERN_ID and 96 for the time columns, 97 in all, which matches the
        // column count required for each line.
        sql = sql + ") values (?";
        for(int h=0; h<24; ++h)
            for (int m=0; m<60; m+=15)
                sql = sql + ",?";
        sql = sql + ")";

        // The statement is reused for every row, and rows are sent with addBatch and executeBatch.
        PreparedStatement pstmt = this.map.prepareForAnyDB(sql);
        // Auto-commit is saved and switched off so that rows are committed in batches of 10000.
        // The saved value is put back when the import ends, also when a line fails.
        boolean saveAutocommit = this.map.getDatabaseConnection().getAutoCommit();
        this.map.getDatabaseConnection().setAutoCommit(false);

        // The file may be plain text, a zip or a gzip file. The first line is taken as a header
        // and discarded.
        BufferedReader reader = openPlainOrZipFile(fileName);
        try {
            // skip header
            reader.readLine();
            // n counts every line read after the header, including blank lines. It drives both the
            // batch boundary and the final log count.
            int n = 0;

            // The outer loop runs its body once and leaves through the break after the last
            // commit.
            while (true) {
                n = 0;
                String line;
                while ((line = reader.readLine()) != null) {
                    // A blank line is skipped without being parsed, but it still advances n.
                    if (line.length() == 0) {
                        n++;
                        continue;
                    }

                    // The split is on plain commas, with no quote handling. String.split drops
                    // trailing empty fields, so a line ending in ",," has fewer fields and is
                    // rejected by the count check.
                    String[] attrVals = line.split(",");
                    if (attrVals.length != 97) {
                        throw new SQLException("Input file line has invalid number of columns:\n" + line);
                    }

                    // Every field, PATTERN_ID included, must parse as an int. A non-numeric or
                    // padded value throws NumberFormatException, and the finally block still
                    // restores auto-commit and closes the statement and reader.
                    for (int i = 0; i < 97; i++) {
                        pstmt.setInt(i + 1, Integer.valueOf(attrVals[i]));
                    }
                    pstmt.addBatch();
                    // Flushes and commits after every 10000 lines. For example, with no blank
                    // lines, the 10000th data row has n=9999, so (n+1) is 10000 and the batch is
                    // executed and committed.
                    if ((n + 1) % 10000 == 0) {
                        pstmt.executeBatch();
                        this.map.commit();
                        this.log.debug((n + 1) + " records imported");
                    }
                    n++;
                }

                // Execute remaining queries
                pstmt.executeBatch();
                this.map.commit();

                // Any rows added since the last full batch were executed and committed just above,
                // so this total covers all lines read after the header.
                this.log.info(n + " records imported");
                break;
            }
        } finally {
            // Auto-commit is restored even when parsing or a batch fails. Rows from batches
            // committed before the failure remain in the table.
            pstmt.close();
            this.map.getDatabaseConnection().setAutoCommit(saveAutocommit);
            reader.close();
        }
    }

    /**
     * The format is chosen from the file extension, ignoring case. Only the first entry of a zip
     * is read, because reading stops at that entry's end. Each byte is decoded as ISO-8859-1, so
     * every byte becomes exactly one character.
     */
    public BufferedReader openPlainOrZipFile(String file) throws IOException {
        File f = new File(file);
        InputStream is;

        is = new FileInputStream(f);
        if (f.getName().toLowerCase().endsWith(".zip")) {
            //Unzip
            ZipInputStream z = new ZipInputStream(is);
            ZipEntry entry = z.getNextEntry();
            // The entry name is printed to standard output, not to this.log.
            System.out.println("Zip file contains entry '" + entry.getName() + "'");
            is = z;
        } else {
            // Any name ending neither in .zip nor in .gz is read as plain text.
            if (f.getName().toLowerCase().endsWith(".gz")) {
                is = new GZIPInputStream(is);
            }
        }

        return new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
    }

    /**
     * Import "NTP Link reference" file or layer.
     *
     * @param fileName name of import file
     * @param tableName name of table to import data to
     * @throws SQLException in case of a database error
     * @throws IOException in case of a file I/O problem
     */
    public void importFile(String fileName, String tableName) throws SQLException, IOException {
        // Columns follow the reference CSV order: link id, direction letter, then the weekdays
        // from SUNDAY to SATURDAY. compilePrepare later renames these columns per weekday into the
        // F_ and T_ columns.
        String sql = "insert into " + tableName + " " +
                "(LINK_PVID, TRAVEL_DIRECTION, SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY) " +
                "values " +
                "(?,?,?,?,?,?,?,?,?)";

        PreparedStatement pstmt = this.map.prepareForAnyDB(sql);
        boolean saveAutocommit = this.map.getDatabaseConnection().getAutoCommit();
        this.map.getDatabaseConnection().setAutoCommit(false);

        // Uses the same reader and batching scheme as importDictionaryFile: header skipped, a
        // commit every 10000 lines read, and auto-commit restored at the end.
        BufferedReader reader = openPlainOrZipFile(fileName);
        try {
            // skip header
            reader.readLine();

            int n = 0;

            while (true) {
                n = 0;
                String line;
                // n counts blank lines too, so batch boundaries and the logged total are based on
                // lines read, not on inserted rows.
                while ((line = reader.readLine()) != null) {
                    if (line.length() == 0) {
                        n++;
                        continue;
                    }

                    // Exactly 9 fields are required. As in the dictionary import, trailing empty
                    // fields are dropped by split and quotes are not handled.
                    String[] attrVals = line.split(",");
                    if (attrVals.length != 9) {
                        throw new SQLException("Input file line has invalid number of columns:\n" + line);
                    }

                    // Field 2 is stored unchanged as the direction letter. compilePrepare only
                    // uses rows whose value is exactly 'F' or 'T'. Every other field must parse as
                    // an int.
                    pstmt.setInt(1, Integer.valueOf(attrVals[0]));
                    pstmt.setString(2, attrVals[1]);
                    pstmt.setInt(3, Integer.valueOf(attrVals[2]));
                    pstmt.setInt(4, Integer.valueOf(attrVals[3]));
                    pstmt.setInt(5, Integer.valueOf(attrVals[4]));
                    pstmt.setInt(6, Integer.valueOf(attrVals[5]));
                    pstmt.setInt(7, Integer.valueOf(attrVals[6]));
                    pstmt.setInt(8, Integer.valueOf(attrVals[7]));
                    pstmt.setInt(9, Integer.valueOf(attrVals[8]));

                    pstmt.addBatch();
                    // Executes and commits the batch each time the line count reaches a multiple
                    // of 10000, then logs the running count.
                    if ((n + 1) % 10000 == 0) {
                        pstmt.executeBatch();
                        this.map.commit();
                        this.log.debug((n + 1) + " records imported");
                    }
                    n++;
                }

                // Execute remaining queries
                pstmt.executeBatch();
                this.map.commit();

                // Both reference files load into the same table, so this count is per file, not a
                // running total.
                this.log.info(n + " records imported");
                break;
            }
        } finally {
            // Cleanup runs on success and on failure, so the connection goes back to its earlier
            // auto-commit state before the next import starts.
            pstmt.close();
            this.map.getDatabaseConnection().setAutoCommit(saveAutocommit);
            reader.close();
        }
    }
}
