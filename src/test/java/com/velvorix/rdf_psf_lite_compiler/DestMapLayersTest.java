package com.velvorix.rdf_psf_lite_compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;
import com.velvorix.rdf_psf_lite.util.Tesselator;

/**
 * CompileDestMapLayers on destination-map XML files under two roots, and the run-direction rule its
 * parser applies to outlines.
 */
public class DestMapLayersTest {

	@TempDir
	Path temp;

	/** A DestMapProduct with one outline; positions are "lat lon". */
	private static String destMap(int pvid, int category, String name, String lower, String upper, String... ring) {
		StringBuilder pos = new StringBuilder();
		for (String p : ring)
			pos.append("<gml:pos>").append(p).append("</gml:pos>");
		return "<DestMapProduct xmlns:gml=\"http://www.opengis.net/gml\" id=\"DM" + pvid + "\" SchemaVersion=\"1.0\">"
				+ "<gml:boundedBy><gml:Envelope srsDimension=\"2\"><gml:lowerCorner>" + lower + "</gml:lowerCorner><gml:upperCorner>"
				+ upper + "</gml:upperCorner></gml:Envelope></gml:boundedBy><Content PVID=\"" + pvid + "\"><CategoryID>" + category
				+ "</CategoryID><Names><Name Type=\"BASE\"><Text LangCode=\"GER\">" + name + "</Text></Name></Names></Content>"
				+ "<Geometry><gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing>" + pos
				+ "</gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember></Geometry></DestMapProduct>";
	}

	@Test
	public void mapsInsideTheBoundaryBecomeOutlinesAndOutsideOnesAreListed() throws Exception {
		TestDatabase.reset();
		Path a = Files.createDirectories(temp.resolve("a"));
		Path b = Files.createDirectories(temp.resolve("b/berlin"));
		// Inside the road fixture's nodes (52.50-52.53 N, 13.35-13.43 E), counter-clockwise, under the second root.
		Files.writeString(b.resolve("hbf.xml"), destMap(7001, 4013, "Hauptbahnhof", "52.51 13.36", "52.52 13.37",
				"52.51 13.36", "52.51 13.37", "52.52 13.37", "52.51 13.36"));
		// Outside the boundary, gzipped.
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(a.resolve("far.xml.gz")))) {
			out.write(destMap(7002, 4581, "Flughafen", "52.6 13.5", "52.61 13.51", "52.6 13.5", "52.61 13.5", "52.6 13.51", "52.6 13.5")
					.getBytes(StandardCharsets.UTF_8));
		}
		// Category 9999 is no feature type of the layer: skipped and not listed either.
		Files.writeString(a.resolve("other.xml"), destMap(7003, 9999, "Anderes", "52.51 13.36", "52.52 13.37",
				"52.51 13.36", "52.52 13.36", "52.51 13.37", "52.51 13.36"));

		File unused = new File("unused_destmap_files.txt");
		try {
			// (a HashMap: the road compiler asks for the null property name)
			TestDatabase.compile(new HashMap<String, String>(java.util.Map.of("DESTINATION_MAP_PATHS", a + ";" + b.getParent())), "RDFPL_DESTINATION_MAP");

			// The outline is stored reversed (clockwise); the path is relative to the root that holds the file.
			assertEquals(List.of("7001|4013|0|0|0|Hauptbahnhof|/berlin/hbf.xml|5251000,5252000,5251000,5251000|1336000,1337000,1337000,1336000"),
					TestDatabase.rows("select POI_ID, FEATURE_TYPE, CARTO_ID, FACE_ID, HEIGHT, NAME, FILEPATH, LAT, LON from RDFPL_DESTINATION_MAP"));
			// The list lands in the working directory.
			assertEquals(List.of("unused_file " + a.resolve("far.xml.gz") + " can_be_removed"), Files.readAllLines(unused.toPath()));
		} finally {
			unused.delete();
		}
	}

	@Test
	public void runDirectionIsClockwiseCounterClockwiseOrUndetermined() {
		// lat, lon, z triples; with lon as x: east, north, back is counter-clockwise.
		MapDisplayObjectPolygon ring = new MapDisplayObjectPolygon(new double[] {52.51, 13.36, 0, 52.51, 13.37, 0, 52.52, 13.37, 0, 52.51, 13.36, 0}, null);
		assertEquals(-1, Tesselator.polygonRunsClockwise(ring.latLonZ));
		ring.reverseCoordList();
		assertEquals(1, Tesselator.polygonRunsClockwise(ring.latLonZ));
		assertEquals(0, Tesselator.polygonRunsClockwise(new double[] {0, 0, 0, 1, 1, 0, 2, 2, 0}));
		assertEquals(0, Tesselator.polygonRunsClockwise(new double[] {52.51, 13.36, 0, 52.52, 13.37, 0}));
	}
}
