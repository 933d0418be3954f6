package com.velvorix.rdf_psf_lite_compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The 2D landmark (CSV + SVG) and 3D landmark (*_L.OBJ) compilers, run through Compiler on files that the
 * tests write into their file roots, and areas_pois.sql for the 3D landmarks' buildings and POIs.
 */
public class LandmarkLayersTest {

	@TempDir
	Path root;

	private void write(String path, String content) throws IOException {
		Files.createDirectories(root.resolve(path).getParent());
		Files.writeString(root.resolve(path), content);
	}

	@Test
	public void svgsListedInLatFilesBecomePointsOfTheirDisplayClass() throws Exception {
		TestDatabase.reset();
		write("lat/DEU_2DLM_LAT.csv", "SVG Filename,POI PVID,Landmark Display Class,Display Latitude,Display Longitude,POI Name,Transliteration\n"
				+ "TOWER.svg,7001,5,52.52083,13.40944,Fernsehturm,\n\nGATE.svg,7002,8,52.51628,13.3777,Brandenburger Tor,Gate\n");
		write("svg/TOWER.svg", "<svg/>");
		write("svg/sub/GATE.svg", "<svg/>");
		write("svg/LM2D_BACKGROUND.SVG", "<svg/>");
		TestDatabase.compile(java.util.Map.of("2D_LANDMARK_PATHS", root.toString()), "RDFPL_2D_LANDMARK");
		// The tower's row ends in an empty Transliteration.
		assertEquals(List.of("7002|8|Brandenburger Tor (Gate)|svg/sub/GATE.svg|5251628|1337770", "7001|5|Fernsehturm ()|svg/TOWER.svg|5252083|1340944"),
				TestDatabase.rows("select POI_ID, FEATURE_TYPE, NAME, FILE_PATH, LAT, LON from RDFPL_2D_LANDMARK order by TILED_KEY"));

		// An SVG that no LAT file lists stops the job.
		write("svg/NEW.svg", "<svg/>");
		Exception e = assertThrows(Exception.class,
				() -> TestDatabase.compile(java.util.Map.of("2D_LANDMARK_PATHS", root.toString()), "RDFPL_2D_LANDMARK"));
		assertEquals("Error: Following files are not mentioned in the LAT files:\nNEW.svg", e.getMessage());
	}

	@Test
	public void objModelsLooseOrZippedMatchRdfFilesAndUnusedOnesAreListed() throws Exception {
		TestDatabase.reset("areas_pois.sql");
		write("tower/TOWER_L.OBJ", "v 13.39 52.52 0\n");
		write("old/OLD_L.OBJ", "v 13.39 52.52 0\n");
		write("tower/TOWER_T.OBJ", "not a landmark\n");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(root.resolve("models.zip")))) {
			zip.putNextEntry(new ZipEntry("church/CHURCH_L.OBJ"));
			zip.write("v 13.41 52.53 0\n".getBytes());
		}
		Path unused = Path.of("unused_3DLM_directories.txt");
		Files.deleteIfExists(unused);
		try {
			TestDatabase.compile(java.util.Map.of("3D_LANDMARK_PATHS", root.toString()), "RDFPL_3D_LANDMARK");

			// Position: the southernmost (then westernmost) point of the footprint; centre: midway to the
			// northernmost (then easternmost) one.
			assertEquals(List.of("5252000|1339000|5999|5252100|1339100|tower/TOWER_L.OBJ|41|61|Y",
					"5253000|1341000|5999|5253100|1341000|models.zip/church/CHURCH_L.OBJ|43|62|N"),
					TestDatabase.rows("select LAT, LON, FEATURE_TYPE, FOOTPRINT_CENTER_LAT, FOOTPRINT_CENTER_LON, FILENAME, CF_ID, POI_ID,"
							+ " NATIONAL_IMPORTANCE from RDFPL_3D_LANDMARK order by TILED_KEY"));
			// The model that no RDF_FILE names is listed, by directory, in the working directory.
			assertEquals("unused_directory old can_be_removed\n", Files.readString(unused));
		} finally {
			Files.deleteIfExists(unused);
		}
	}
}
