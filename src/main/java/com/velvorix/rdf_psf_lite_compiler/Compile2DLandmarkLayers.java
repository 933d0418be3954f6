/*
 * Loads 2D landmark SVG files into the temporary table TMP_2DLM_FILES and returns a query over
 * that table for the layer compiler. compilePrepare recreates the table and then calls
 * readLatFiles. readLatFiles walks the roots for CSV files whose names contain 2DLM_LAT and
 * indexes their rows by the SVG Filename column. read2DLM_Files then walks the roots again and
 * inserts one row per listed SVG, taking the ID, display class, coordinates and name from the
 * matching CSV row. Both readers share the LAT fields, so readLatFiles must run first;
 * compileFinish drops the table.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.util.FindFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Compile2DLandmarkLayers extends LayersCompiler {

  /**
   * Search roots given to compilePrepare; read2DLM_Files uses them to turn SVG paths into relative
   * ones.
   */
  private String[] fileRootDirectories;

  /**
   * Header of the LAT file loaded last; read2DLM_Files interprets every stored row by these column
   * names.
   */
  private String[] latFilesColumns;

  /**
   * LAT rows keyed by their SVG Filename value; a repeated file name, in the same or another LAT
   * file, replaces the earlier row.
   */
  private Map<String, String[]> latFilesContent;

  public Compile2DLandmarkLayers() {

  }

  public MapObjectQueryInterface compilePrepare(String[] fileRootDirectories, String tempDir) throws Exception {

    this.fileRootDirectories = fileRootDirectories;

    map.sqlUpdateIgnoreErrors("drop table TMP_2DLM_FILES");
    map.sqlUpdate("create table TMP_2DLM_FILES (" +
    		"POI_ID NUMBER(10) not null, " +
    		"FILE_PATH VARCHAR2(4000) not null, " +
    		"DISPLAY_CLASS number(1) not null, " +
    		"LAT NUMBER(10) not null, " +
    		"LON NUMBER(10) not null, " +
    		"POI_NAME VARCHAR2(4000) not null)");

    // Inserts run in a single transaction, and the caller's auto-commit setting is put back after
    // the commit, or after a failure.
    boolean autoCommitSave = map.getDatabaseConnection().getAutoCommit();
    map.getDatabaseConnection().setAutoCommit(false);

    try (PreparedStatement p = map.prepareForAnyDB("insert into TMP_2DLM_FILES (POI_ID, FILE_PATH, DISPLAY_CLASS, LAT, LON, POI_NAME) values (?,?,?,?,?,?)")) {

      // Must run before read2DLM_Files, which looks up every SVG in latFilesContent.
      readLatFiles();

      List<String> filesNotListedInLat = new ArrayList<String>();

      read2DLM_Files(fileRootDirectories, p, filesNotListedInLat);

      if (!filesNotListedInLat.isEmpty()) {
        // Rows already inserted are committed before the error is raised, so the table keeps them,
        // but the index, statistics and query below are never built.
        map.commit();
        StringBuffer unlistedFiles = new StringBuffer();
        for (String f : filesNotListedInLat)
          unlistedFiles.append("\n" + f);
        throw new SQLException("Error: Following files are not mentioned in the LAT files:" + unlistedFiles);
      }

      map.commit();
    } finally {
      map.getDatabaseConnection().setAutoCommit(autoCommitSave);
    }

    // Built after the load, so a POI PVID that appears in two LAT rows makes this statement fail
    // rather than an insert.
    map.sqlUpdate("create unique index ITMP_2DLM_FILES on TMP_2DLM_FILES(POI_ID)");

    map.analyzeTable("TMP_2DLM_FILES");

    estimatedNumMapObjects = Integer.parseInt(map.sqlSelectSingleRowSingleColumnQuery("select count(*) from TMP_2DLM_FILES"));

    // LAT and LON hold degrees times 100000, as stored by read2DLM_Files.
    String query = "select LAT, LON, POI_ID, DISPLAY_CLASS as FEATURE_TYPE, POI_NAME as NAME, FILE_PATH from TMP_2DLM_FILES";

    return new MapObjectQuery(map, query, layersToCompile, true, false, true, tempDir);
  }

  private void readLatFiles() throws Exception {
    latFilesContent = new HashMap<String, String[]>();

    LinkedList<File> searchToDo = new LinkedList<File>();

    for (String p : fileRootDirectories)
      searchToDo.add(new File(p));

    // Breadth-first walk: a directory queues its entries at the back, and each plain file is
    // checked for a LAT name.
    while (!searchToDo.isEmpty()) {
      File f = searchToDo.removeFirst();
      if (f.isDirectory()) {
        for (File subFile : f.listFiles())
          searchToDo.addLast(subFile);
      } else {
        if (f.getName().toUpperCase().contains("2DLM_LAT") && f.getName().toLowerCase().endsWith(".csv")) {
          log.info("Loading LAT file " + f.getAbsolutePath());
          try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            // The first line is the header; its column positions index every data row below.
            latFilesColumns = reader.readLine().split(",");
            int filenameIndex = -1;
            for (int i = 0; filenameIndex == -1 && i < latFilesColumns.length; i++)
              if (latFilesColumns[i].equalsIgnoreCase("SVG Filename")) {
                filenameIndex = i;
              }
            if (filenameIndex == -1)
              throw new Exception("SVG Filename column missing in LAT file '" + f.getPath() + "'");


            String line;
            while ((line = reader.readLine()) != null) {
              if (line.trim().isEmpty())
                continue;
              // The -1 limit keeps trailing empty fields, so each header position still has an
              // entry when a row ends in empty values.
              String[] columns = line.split(",", -1);

              latFilesContent.put(columns[filenameIndex], columns);
            }

          }
        }
      }
    }
  }

  private void read2DLM_Files(String[] dirs, PreparedStatement p, List<String> filesNotListedInLat) throws Exception {
    for (String d : dirs) {
      File f = new File(d);
      if (f.isDirectory()) {
        for (File subFile : f.listFiles())
          read2DLM_Files(new String[] { subFile.getPath() }, p, filesNotListedInLat);
      } else {
        if (f.getPath().toUpperCase().endsWith(".ZIP")) {
          throw new Exception("Files must be unzipped, because background & style files are referenced unzipped");
        }

        // Every .svg except files ending in LM2D_BACKGROUND.SVG gets a row; other file types are
        // ignored.
        if (f.getPath().toLowerCase().endsWith(".svg") && !(f.getPath().toUpperCase().endsWith("LM2D_BACKGROUND.SVG"))) {
          String fileName = f.getName();
          String relFilePath = FindFiles.getRelativePath(fileRootDirectories, f.getPath());
          log.info(relFilePath);

          // Lookup is by bare file name, so equal names in different directories share one LAT
          // row.
          String[] line = latFilesContent.get(fileName);
          if (line == null) {
            filesNotListedInLat.add(fileName);
          } else {

            p.setString(2, relFilePath);

            String name = "";

            // Parameters are matched by header name, so CSV column order is free; the name follows
            // header order, with POI Name replacing it and Transliteration appending " (value)",
            // so the transliteration shows only when its column comes after POI Name.
            for (int i = 0; i < latFilesColumns.length; i++)
              if (latFilesColumns[i].equalsIgnoreCase("POI PVID")) {
                p.setLong(1, Long.parseLong(line[i]));
              } else if (latFilesColumns[i].equalsIgnoreCase("Landmark Display Class")) {
                p.setInt(3, Integer.parseInt(line[i]));
              } else if (latFilesColumns[i].equalsIgnoreCase("Display Latitude")) {
                // Degrees become integer units of 1e-5: 48.13743 times 100000 rounds to 4813743.
                p.setInt(4, (int) Math.round(Double.parseDouble(line[i]) * 100000));
              } else if (latFilesColumns[i].equalsIgnoreCase("Display Longitude")) {
                p.setInt(5, (int) Math.round(Double.parseDouble(line[i]) * 100000));
              } else if (latFilesColumns[i].equalsIgnoreCase("POI Name")) {
                name = line[i];
              } else if (latFilesColumns[i].equalsIgnoreCase("Transliteration")) {
                name = name + " (" + line[i] + ")";
              }

            p.setString(6, name);

            p.executeUpdate();
          }

        }
      }
    }
  }

  /**
   * Drops the temporary table once compilation is done, ignoring errors such as the table being
   * absent.
   */
  public void compileFinish() throws SQLException {
    map.sqlUpdateIgnoreErrors("drop table TMP_2DLM_FILES");
  }

}
