package com.velvorix.rdf_psf_lite.map_object;

/**
 * A node of a venue map's routing graph. A node that refers to another node takes that node's
 * name, position and refs later.
 */
public class MapDisplayObjectVenueNode extends MapDisplayObjectPoint {

	private final String id;
	private String accessorRef;
	private String pointLocationRef;
	private final String referenceToOtherRouteNode;

	/**
	 * @param latLonZ lat, lon, z in degrees, kept without copying; null when the node has no position
	 *        of its own
	 * @param id id of the node in the venue map
	 * @param accessorRef href of the node's accessor, or null
	 * @param pointLocationRef href of the node's point location, or null
	 * @param referenceToOtherRouteNode href of the node this one refers to, or null
	 */
	public MapDisplayObjectVenueNode(double[] latLonZ, String id, String accessorRef, String pointLocationRef,
			String referenceToOtherRouteNode) {
		super(latLonZ, null);
		this.id = id;
		this.accessorRef = accessorRef;
		this.pointLocationRef = pointLocationRef;
		this.referenceToOtherRouteNode = referenceToOtherRouteNode;
	}

	/** @return id of the node in the venue map */
	public String getId() {
		return id;
	}

	/** @return href of the node this one refers to, or null */
	public String getReferenceToOtherRouteNode() {
		return referenceToOtherRouteNode;
	}

	/** @return href of the node's accessor, or null */
	public String getAccessorRef() {
		return accessorRef;
	}

	public void setAccessorRef(String accessorRef) {
		this.accessorRef = accessorRef;
	}

	/** @return href of the node's point location, or null */
	public String getPointLocationRef() {
		return pointLocationRef;
	}

	public void setPointLocationRef(String pointLocationRef) {
		this.pointLocationRef = pointLocationRef;
	}
}
