package com.velvorix.rdf_psf_lite.util;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.triangulate.polygon.ConstrainedDelaunayTriangulator;
import org.locationtech.jts.triangulate.tri.Tri;

/**
 * Run direction and splitting of polygon rings given as lat, lon, z triples in degrees. Directions
 * are the ones seen on a north-up map, with longitude as x and latitude as y.
 */
public class Tesselator {

	/**
	 * @param latLonZ ring as lat, lon, z triples in degrees; the first position may be repeated at
	 *        the end, and an incomplete last triple is ignored
	 * @return 1 if the ring runs clockwise, -1 if it runs counter-clockwise, 0 if that cannot be told
	 *         (null, fewer than three positions, or no area)
	 */
	public static int polygonRunsClockwise(double[] latLonZ) {
		if (latLonZ == null || latLonZ.length < 9)
			return 0;
		int count = latLonZ.length / 3;
		double lat0 = latLonZ[0];
		double lon0 = latLonZ[1];
		// Twice the signed area (shoelace formula) with x = lon and y = lat taken relative to the
		// first position, which keeps the products small. The two edges at the first position add
		// nothing. A positive sum means counter-clockwise.
		double sum = 0;
		for (int i = 1; i + 1 < count; i++) {
			double x1 = latLonZ[i * 3 + 1] - lon0;
			double y1 = latLonZ[i * 3] - lat0;
			double x2 = latLonZ[i * 3 + 4] - lon0;
			double y2 = latLonZ[i * 3 + 3] - lat0;
			sum += x1 * y2 - x2 * y1;
		}
		if (sum > 0)
			return -1;
		if (sum < 0)
			return 1;
		return 0;
	}

	/**
	 * Splits a polygon ring into convex pieces: the triangles of its constrained Delaunay
	 * triangulation, which together cover the polygon.
	 * @param outline ring as lat, lon, z triples in degrees, closed or not, in either direction
	 * @return the triangles as closed clockwise rings (4 positions, the first repeated), named as the
	 *         outline and with the z of its first position; null if the outline is null, has fewer
	 *         than three distinct positions or crosses itself
	 */
	public static List<MapDisplayObjectPolygon> createConvexPolygon(MapDisplayObjectPolygon outline) {
		if (outline == null || outline.latLonZ == null)
			return null;
		double[] latLonZ = outline.latLonZ;

		// Ring with x = lon and y = lat, without repeated positions, then closed.
		List<Coordinate> ring = new ArrayList<Coordinate>();
		for (int i = 0; i + 2 < latLonZ.length; i += 3) {
			Coordinate c = new Coordinate(latLonZ[i + 1], latLonZ[i]);
			if (ring.isEmpty() || !c.equals2D(ring.get(ring.size() - 1)))
				ring.add(c);
		}
		if (ring.size() > 1 && ring.get(0).equals2D(ring.get(ring.size() - 1)))
			ring.remove(ring.size() - 1);
		if (ring.size() < 3)
			return null;
		ring.add(ring.get(0).copy());

		Polygon polygon = new GeometryFactory().createPolygon(ring.toArray(new Coordinate[0]));
		if (!polygon.isValid())
			return null;

		double z = latLonZ[2];
		List<MapDisplayObjectPolygon> pieces = new ArrayList<MapDisplayObjectPolygon>();
		for (Tri tri : new ConstrainedDelaunayTriangulator(polygon).getTriangles()) {
			Coordinate a = tri.getCoordinate(0);
			Coordinate b = tri.getCoordinate(1);
			Coordinate c = tri.getCoordinate(2);
			if (Orientation.index(a, b, c) == Orientation.COUNTERCLOCKWISE) {
				Coordinate t = b;
				b = c;
				c = t;
			}
			double[] piece = { a.y, a.x, z, b.y, b.x, z, c.y, c.x, z, a.y, a.x, z };
			pieces.add(new MapDisplayObjectPolygon(piece, outline.name));
		}
		return pieces.isEmpty() ? null : pieces;
	}
}
