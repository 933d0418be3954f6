package com.velvorix.rdf_psf_lite.map_object;

/**
 * A link of a venue map's routing graph, between a From (reference) node and a To node.
 */
public class MapDisplayObjectVenueLink extends MapDisplayObjectRoadLink {

	private final String venueMapLinkId;
	private final String fromRefNodeId;
	private final String toRefNodeId;
	private final boolean driveFromRefAllowed;
	private final boolean driveToRefAllowed;

	/**
	 * @param linkId generated link id
	 * @param venueMapLinkId id of the link in the venue map; also the link's name
	 * @param latLonZ positions as lat, lon, z triples in degrees, kept without copying; null when the
	 *        link has no geometry of its own
	 * @param fromRefNodeId id of the From node
	 * @param toRefNodeId id of the To node
	 * @param driveFromRefAllowed travel from the From node to the To node is allowed
	 * @param driveToRefAllowed travel from the To node to the From node is allowed
	 */
	public MapDisplayObjectVenueLink(int linkId, String venueMapLinkId, double[] latLonZ, String fromRefNodeId,
			String toRefNodeId, boolean driveFromRefAllowed, boolean driveToRefAllowed) {
		super(linkId, latLonZ, null, venueMapLinkId);
		this.venueMapLinkId = venueMapLinkId;
		this.fromRefNodeId = fromRefNodeId;
		this.toRefNodeId = toRefNodeId;
		this.driveFromRefAllowed = driveFromRefAllowed;
		this.driveToRefAllowed = driveToRefAllowed;
	}

	/** @return id of the link in the venue map */
	public String getVenueMapLinkId() {
		return venueMapLinkId;
	}

	/** @return id of the From (reference) node */
	public String getFromRefNodeId() {
		return fromRefNodeId;
	}

	/** @return id of the To node */
	public String getToRefNodeId() {
		return toRefNodeId;
	}

	/** @return true if travel from the From node to the To node is allowed */
	public boolean getDriveFromRefAllowed() {
		return driveFromRefAllowed;
	}

	/** @return true if travel from the To node to the From node is allowed */
	public boolean getDriveToRefAllowed() {
		return driveToRefAllowed;
	}
}
