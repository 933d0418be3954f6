package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

/**
 * A link of a road or routing network. Its geometry runs from the start position to the end
 * position; a link between two nodes holds 6 values, lat, lon, z of each end.
 */
public class MapDisplayObjectRoadLink extends MapDisplayObject {

	/** Link id (LINK_ID of the map for real links, a generated id otherwise) */
	public int linkId;

	/**
	 * @param linkId link id
	 * @param latLonZ positions as lat, lon, z triples in degrees, kept without copying; may be null
	 *        until the geometry is known
	 * @param layer layer the link belongs to, or null
	 * @param name name or id, or null
	 */
	public MapDisplayObjectRoadLink(int linkId, double[] latLonZ, LayerTileLoaderMapDisplay layer, String name) {
		super(latLonZ, name);
		this.linkId = linkId;
		this.layer = layer;
	}

	/**
	 * @return {min lon, max lon, min lat, max lat} of the positions in degrees, or null without
	 *         positions
	 */
	public double[] getBoundingBox() {
		if (latLonZ == null || latLonZ.length < 3)
			return null;
		double[] box = { latLonZ[1], latLonZ[1], latLonZ[0], latLonZ[0] };
		for (int i = 3; i + 1 < latLonZ.length; i += 3) {
			box[0] = Math.min(box[0], latLonZ[i + 1]);
			box[1] = Math.max(box[1], latLonZ[i + 1]);
			box[2] = Math.min(box[2], latLonZ[i]);
			box[3] = Math.max(box[3], latLonZ[i]);
		}
		return box;
	}
}
