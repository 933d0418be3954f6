/*
 * Collects 3D landmark model files whose names end in _L.OBJ from directories and ZIP archives
 * into TMP_3DLM_FILES. It then builds a query that joins them to RDF file, building or carto
 * feature, face, link geometry and POI tables. The query yields one row per file, feature and POI,
 * with a corner point and footprint centre. compilePrepare fills the table through read3DLM_Files,
 * which recurses through directories and hands archives to read3DLM_Files_Zip. compileFinish
 * reports stored files that no compiled layer references and drops the table.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.ThreeDObjectFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.util.FindFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Compile3DLandmarkLayers extends LayersCompiler {

  /**
   * Roots that both readers use to make stored paths relative.
   */
  private String[] fileRootDirectory;

  public Compile3DLandmarkLayers() {

  }

  public MapObjectQueryInterface compilePrepare(String[] fileRootDirectory, String tempDir) throws Exception {

    this.fileRootDirectory = fileRootDirectory;

    map.sqlUpdateIgnoreErrors("drop table TMP_3DLM_FILES");
    map.sqlUpdate("create table TMP_3DLM_FILES ( NAME VARCHAR2(4000), FILE_PATH VARCHAR2(4000))");

    // On SQL Server, NAME is joined to RDF_FILE.FILE_NAME. When that column's collation is not the
    // server default, or the lookup returns anything but "true", NAME is switched to a case- and
    // accent-insensitive collation.
    if (map.getDatabaseType() == Map.DB_SQLSERVER) {
      String findCollation = "Select case when convert(sysname, serverproperty('collation')) = col.COLLATION_NAME then 'true' \n"
          + "            else 'false' end as Collie \n" + "  from INFORMATION_SCHEMA.COLUMNS col  \n" + " where col.TABLE_NAME = 'RDF_FILE' \n"
          + "   and col.COLUMN_NAME = 'FILE_NAME' \n";

      findCollation = map.sqlSelectSingleRowSingleColumnQuery(findCollation);
      if (false == Boolean.valueOf(findCollation)) {
        log.info("Changing collation on TMP_3DLM_FILES.NAME to Latin1_General_CI_AI");
        map.sqlUpdate("alter table TMP_3DLM_FILES ALTER COLUMN NAME VARCHAR(4000) COLLATE Latin1_General_CI_AI NOT NULL");
      }
    }

    // Inserts are committed once as one transaction, and the previous auto-commit mode is restored
    // even on failure.
    boolean autoCommitSave = map.getDatabaseConnection().getAutoCommit();
    map.getDatabaseConnection().setAutoCommit(false);

    try (PreparedStatement p = map.prepareForAnyDB("insert into TMP_3DLM_FILES (NAME, FILE_PATH) values (?,?)")) {

      read3DLM_Files(fileRootDirectory, p);

      map.commit();
    } finally {
      map.getDatabaseConnection().setAutoCommit(autoCommitSave);
    }

    // A file name found twice, in two directories or archives, makes this index creation fail.
    map.sqlUpdate("create unique index ITMP1_3DLM_FILES on TMP_3DLM_FILES(NAME)");
    map.sqlUpdate("create unique index ITMP2_3DLM_FILES on TMP_3DLM_FILES(FILE_PATH)");

    map.analyzeTable("TMP_3DLM_FILES");

    String minLat;
    String maxLat;
    String minLon;
    String maxLon;

    // Lat and lon are packed into one key, (lat+9000000)*100000000 + (lon+18000000), so min and
    // max pick whole points: min gives the lowest lat, ties broken by lowest lon. Example: lat
    // 4813743 and lon 1157500 pack to 1381374319157500; dividing by 1e8 and flooring gives
    // 13813743, minus 9000000 is 4813743; mod 1e8 gives 19157500, minus 18000000 is 1157500. The
    // bigint cast keeps the key, about 1.8e15 at most, from overflowing.
    if (map.getDatabaseType() == Map.DB_SQLSERVER) {
      minLat = "(floor(min(cast((lat + 9000000) as bigint) * 100000000 + lon + 18000000) / 100000000) -  9000000)";
      maxLat = "(floor(max(cast((lat + 9000000) as bigint) * 100000000 + lon + 18000000) / 100000000) -  9000000)";
      minLon = "(     (min(cast((lat + 9000000) as bigint) * 100000000 + lon + 18000000) % 100000000) - 18000000)";
      maxLon = "(     (max(cast((lat + 9000000) as bigint) * 100000000 + lon + 18000000) % 100000000) - 18000000)";
    } else if (map.getDatabaseType() == Map.DB_POSTGRESQL) {
      minLat = "(floor(min(cast((lat + 9000000) as bigint) * 100000000 + lon + 18000000) / 100000000) -  9000000)";
      maxLat = "(floor(max(cast((lat + 9000000) as bigint) * 100000000 + lon + 18000000) / 100000000) -  9000000)";
      minLon = "(mod  (min(cast((lat + 9000000) as bigint) * 100000000 + lon + 18000000),  100000000) - 18000000)";
      maxLon = "(mod  (max(cast((lat + 9000000) as bigint) * 100000000 + lon + 18000000),  100000000) - 18000000)";
    } else if (map.getDatabaseType() == Map.DB_SQLITE) {
      // SQLite takes the latitude part with round(x - 0.5) cast to int instead of floor.
      minLat = "(cast(round(min(cast((lat + 9000000) as bigint) * 100000000 + lon + 18000000) / 100000000  -  9000000 - 0.5) as int))";
      maxLat = "(cast(round(max(cast((lat + 9000000) as bigint) * 100000000 + lon + 18000000) / 100000000  -  9000000 - 0.5) as int))";
      minLon = "(     (min(cast((lat + 9000000) as bigint) * 100000000 + lon + 18000000) % 100000000) - 18000000)";
      maxLon = "(     (max(cast((lat + 9000000) as bigint) * 100000000 + lon + 18000000) % 100000000) - 18000000)";
    } else {
      // Other databases use the same packing without the bigint cast.
      minLat = "(floor(min(     (lat + 9000000)            * 100000000 + lon + 18000000) / 100000000) -  9000000)";
      maxLat = "(floor(max(     (lat + 9000000)            * 100000000 + lon + 18000000) / 100000000) -  9000000)";
      minLon = "(mod  (min(     (lat + 9000000)            * 100000000 + lon + 18000000),  100000000) - 18000000)";
      maxLon = "(mod  (max(     (lat + 9000000)            * 100000000 + lon + 18000000),  100000000) - 18000000)";
    }

    // Centre is the midpoint of the min and max points' coordinates.
    String centerLat = "(" + minLat + " + " + maxLat + ") / 2";
    String centerLon = "(" + minLon + " + " + maxLon + ") / 2";

    // When RDF_BUILDING exists, the building tables and building_id are used; otherwise the carto
    // ones are.
    boolean since2010Q3 = map.tableExists("RDF_BUILDING");

    String NUMBER_10 = map.getDatabaseType() == Map.DB_MYSQL ? "SIGNED" : "NUMBER(10)";

    String RDF_CF = since2010Q3 ? "rdf_cf_building" : "rdf_cf_carto";
    String RDF_CF_FACE = since2010Q3 ? "rdf_building_face" : "rdf_carto_face";
    String BUILDING_ID = since2010Q3 ? "building_id" : "carto_id";

    estimatedNumMapObjects = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from TMP_3DLM_FILES"));

    // Only owner 'V' rows and file names ending in _L.OBJ are joined. Grouping by category, file,
    // feature, POI and importance makes min and max run over all geometry rows of each group.
    String query = "select " + "cast(" + minLat + " as " + NUMBER_10 + ") as lat, " + "cast(" + minLon + " as " + NUMBER_10 + ") as lon,"
        + "  p.cat_id as FEATURE_TYPE, p.cat_id as FEATURE_TYPE, " + "  cast(" + centerLat + " as " + NUMBER_10 + ") as FOOTPRINT_CENTER_LAT, "
        + "cast(" + centerLon + " as " + NUMBER_10 + ") as FOOTPRINT_CENTER_LON, " + "  tf.file_path as FILENAME, cc.cf_id, pf.poi_id, p.national_importance "
        + "from rdf_file f, rdf_file_feature ff, " + RDF_CF + " cc, " + RDF_CF_FACE + " cf, rdf_face_link fl, "
        + "     rdf_link_geometry lg, rdf_poi_feature pf, rdf_poi p, TMP_3DLM_FILES tf " + "where f.file_id = ff.file_id and ff.feature_id = cc.cf_id and cc."
        + BUILDING_ID + " = cf." + BUILDING_ID + " " + "  and cf.face_id = fl.face_id and cc.cf_id = pf.feature_id and fl.link_id = lg.link_id and pf.poi_id = p.poi_id "
        + "  and f.file_name = tf.name " + "  and ff.owner = 'V' and pf.owner = 'V' and f.file_Name like '%_L.OBJ' " + "group by p.cat_id, tf.file_path, cc.cf_id, pf.poi_id, p.national_importance";

    return new MapObjectQuery(map, query, true, new ThreeDObjectFeatureTypeSelector(layersToCompile), true, tempDir);
  }

  private void read3DLM_Files(String[] dir, PreparedStatement p) throws Exception {
    for (String d : dir) {
      File f = new File(d);
      if (f.isDirectory()) {
        for (File subFile : f.listFiles())
          read3DLM_Files(new String[] { subFile.getPath() }, p);
      } else if (f.getAbsolutePath().toUpperCase().endsWith(".ZIP")) {
        // Each archive is read as a stream; read3DLM_Files_Zip scans its entries.
        try (InputStream is = new FileInputStream(f); ZipInputStream zis = new ZipInputStream(is)) {
          read3DLM_Files_Zip(zis, d, p);
        }
      } else if (f.getPath().toUpperCase().endsWith("_L.OBJ")) {
        // Loose files are stored under their bare name and their path relative to a root.
        String fp = FindFiles.getRelativePath(fileRootDirectory, f.getPath());
        log.info(fp);

        p.setString(1, f.getName());
        p.setString(2, fp);

        p.executeUpdate();
      }
    }
  }

  private void read3DLM_Files_Zip(ZipInputStream zis, String zipFilePath, PreparedStatement p) throws SQLException, IOException {
    while (true) {
      ZipEntry e = zis.getNextEntry();
      if (e == null)
        break;
      if (e.getName().toUpperCase().endsWith("_L.OBJ")) {
        // A leading slash is stripped so the entry joins the archive path with a single separator.
        String filePathWithinZip = (e.getName().startsWith("/") ? e.getName().substring(1) : e.getName());
        String fp = FindFiles.getRelativePath(fileRootDirectory, zipFilePath + "/" + filePathWithinZip);

        // Backslashes become forward slashes so that the name split below finds the last path
        // segment.
        fp = fp.replace('\\', '/');

        String fname = fp.substring(fp.lastIndexOf('/') + 1);
        log.info(fp);

        p.setString(1, fname);
        p.setString(2, fp);

        p.executeUpdate();
      }
    }
  }

  /**
   * Lists every stored file below a root's top level that no compiled layer references in
   * FILENAME. With no layers the query has no WHERE clause, so every such file is listed.
   */
  public void compileFinish() throws SQLException, UnsupportedEncodingException, IOException {
    List<String> unusedFiles = new ArrayList<String>();

    String stmt = "select FILE_PATH from TMP_3DLM_FILES f ";
    // Each layer adds a NOT EXISTS on its FILENAME column, joined with AND, so a file is listed
    // only when no layer table refers to it.
    for (int i = 0; i < layersToCompile.length; i++)
      stmt += (i == 0 ? "where" : "and") + " not exists (select 1 from " + layersToCompile[i].tableName + " l where f.FILE_PATH = l.FILENAME)";
    try (PreparedStatement statement = map.prepareForAnyDB(stmt); ResultSet rs = statement.executeQuery()) {
      // A file directly in a root has no directory of its own to remove.
      while (rs.next())
        if (new File(rs.getString(1)).getParent() != null)
          unusedFiles.add(rs.getString(1));
    }

    if (!unusedFiles.isEmpty()) {
      // Written to the working directory, one line per unused file naming its parent directory, so
      // several files in one directory repeat that line.
      File unusedDirFile = new File("unused_3DLM_directories.txt");
      try (FileOutputStream os = new FileOutputStream(unusedDirFile)) {
        for (String fp : unusedFiles)
          os.write(("unused_directory " + new File(fp).getParent() + " can_be_removed\n").getBytes("ISO-8859-1"));
      }
      log.warn("\nThe " + unusedFiles.size() + " unused 3DLM directories are listed in file " + unusedDirFile.getAbsolutePath() + "\n");
    }

    map.sqlUpdateIgnoreErrors("drop table TMP_3DLM_FILES");
  }

}
