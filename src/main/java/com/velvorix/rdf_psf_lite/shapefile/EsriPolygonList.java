package com.velvorix.rdf_psf_lite.shapefile;

import com.velvorix.rdf_psf_lite.util.WgsRectangle;

/**
 * A shapefile Polygon record (shape type 5) of more than one ring, one {@link EsriPolygon} per ring
 * in file order. By the format, outer rings run clockwise and holes counter-clockwise.
 */
public class EsriPolygonList extends OMGraphic {

	private final EsriPolygon[] rings;

	/**
	 * @param rings at least one ring
	 */
	public EsriPolygonList(EsriPolygon[] rings) {
		super(union(rings));
		this.rings = rings;
	}

	private static WgsRectangle union(EsriPolygon[] rings) {
		WgsRectangle b = rings[0].getWgsBoundingBox();
		WgsRectangle u = new WgsRectangle(b.left, b.right, b.bottom, b.top);
		for (EsriPolygon ring : rings) {
			b = ring.getWgsBoundingBox();
			u.left = Math.min(u.left, b.left);
			u.right = Math.max(u.right, b.right);
			u.bottom = Math.min(u.bottom, b.bottom);
			u.top = Math.max(u.top, b.top);
		}
		return u;
	}

	public int size() {
		return this.rings.length;
	}

	/**
	 * @return the ring at the index, an {@link EsriPolygon}
	 */
	public OMGraphic getOMGraphicAt(int index) {
		return this.rings[index];
	}
}
