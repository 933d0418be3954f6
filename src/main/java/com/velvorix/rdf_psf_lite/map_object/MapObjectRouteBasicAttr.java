package com.velvorix.rdf_psf_lite.map_object;

/**
 * Basic routing attributes of one link; a navigation mesh makes one per link, in the order of its
 * links. The destination-map meshes give every link the same values:
 * (0L, null, 6, 8, 'B', null, 16, 0), and nothing in the compiler reads them back, so they are only
 * kept here.
 */
public class MapObjectRouteBasicAttr {

	private final long linkId;
	private final String name;
	private final int functionalClass;
	private final int speedCategory;
	private final char travelDirection;
	private final String restrictions;
	private final int accessMask;
	private final int flags;

	/**
	 * @param linkId id of the link, 0 for none
	 * @param name name of the link, or null
	 * @param functionalClass road class of the link
	 * @param speedCategory speed category of the link
	 * @param travelDirection 'B' both ways, 'F' from the reference node, 'T' to the reference node
	 * @param restrictions restrictions of the link, or null
	 * @param accessMask bit mask of the kinds of traffic allowed
	 * @param flags further attribute bits, 0 for none
	 */
	public MapObjectRouteBasicAttr(long linkId, String name, int functionalClass, int speedCategory,
			char travelDirection, String restrictions, int accessMask, int flags) {
		this.linkId = linkId;
		this.name = name;
		this.functionalClass = functionalClass;
		this.speedCategory = speedCategory;
		this.travelDirection = travelDirection;
		this.restrictions = restrictions;
		this.accessMask = accessMask;
		this.flags = flags;
	}
}
