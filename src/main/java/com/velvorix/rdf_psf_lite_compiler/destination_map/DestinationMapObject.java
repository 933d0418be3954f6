/*
 * Represents one destination on a level of the destination map as a tree node: it may own child
 * destinations, points at a DestinationMapContent for its names, and carries its geometry as a
 * triangulated polygon, an outline and a point. It also records accessor references, connectors to
 * other destinations and the venue routing nodes and links tied to it. The constructor leaves the
 * child list, accessor references, content and geometry null and the enums INVALID, while the
 * connector and routing lists start empty, so the add methods can be called right away but the
 * getters for children and accessors may return null.
 */
package com.velvorix.rdf_psf_lite_compiler.destination_map;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectVenueLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectVenueNode;

import java.util.ArrayList;
import java.util.List;

public class DestinationMapObject {
    private int m_iLevelNumber;
    private int m_iDestinationNesting;                                                              // -1 = invalid
    private String m_strId;
    private DestinationMapContent m_ptrDestinationContent;
    /**
     * Null until setListOfChildDestinations is called; the list passed in is stored as is, not
     * copied.
     */
    private List<DestinationMapObject> m_listOfChildDestinations;

    private DestMapOpenAreaType m_eOpenAreaType;
    private DestMapAreaType m_eAreaType;
    /**
     * Geometry is held in three independent slots (triangles, an outline held as a road-link
     * object, a point); no setter clears or checks the others.
     */
    private MapDisplayObjectPolygon m_ptrPolygonTriangles;
    private boolean m_bIsOutdoorPointLocation;                                                      // Are we OUTDOOR vs simple Point Location?
    private MapDisplayObjectRoadLink m_ptrPolygon;
    private MapDisplayObjectPoint m_ptrPoint;

    private List<DestinationMapAccessorRefs> m_listAccessorRefs;

    private boolean m_bHighlight;
    private List<DestinationMapConnector> m_listConnectedToAnotherDestinationMapObject;
    private boolean m_bIsPointLocation;
    /**
     * Package-visible rather than private, so classes in this package can reach both routing lists
     * directly.
     */
    List<MapDisplayObjectVenueNode> m_listRoutingNodes;                                             // Routing nodes associated with the destination
    List<MapDisplayObjectVenueLink> m_listRoutingLinks;                                             // Routing links associated with the destination
    
    /**
     * Sentinel defaults: -1 for level and nesting, INVALID for both area types, false for all
     * three flags.
     */
    public DestinationMapObject() {
        setLevelNumber(-1);
        setDestinationNesting(-1);
        setId(null);
        setDestMapContent(null);
        setListOfChildDestinations(null);

        setOpenAreaType(DestMapOpenAreaType.INVALID);
        setAreaType(DestMapAreaType.INVALID);
        
        setPolygonTriangles(null);
        setPolygon(null);
        setPoint(null);

        setAccessorRefs(null);
        setHighlight(false);
        setIsPointLocation(false);
        setIsOutdoorPointLocation(false);

        // Created eagerly so addThisDestinationIsConnectedTo, addRoutingNode and addRoutingLink
        // never meet a null list.
        m_listConnectedToAnotherDestinationMapObject = new ArrayList<DestinationMapConnector>();
        m_listRoutingNodes = new ArrayList<MapDisplayObjectVenueNode>();
        m_listRoutingLinks = new ArrayList<MapDisplayObjectVenueLink>();
    }

    public void setLevelNumber(final int iLevelNumber) {
        m_iLevelNumber = iLevelNumber;
    }

    public int getLevelNumber() {
        return (m_iLevelNumber);
    }

    public void setId(final String strId) {
        m_strId = strId;
    }

    public String getId() {
        return (m_strId);
    }

    public void setDestMapContent(DestinationMapContent ptrDestinationContent) {
        m_ptrDestinationContent = ptrDestinationContent;
    }

    public DestinationMapContent getDestMapContent() {
        return (m_ptrDestinationContent);
    }

    public void setListOfChildDestinations(List<DestinationMapObject> listOfChildDestinations) {
        m_listOfChildDestinations = listOfChildDestinations;
    }

    public List<DestinationMapObject> getListOfChildDestinations() {
        return (m_listOfChildDestinations);
    }

    /**
     * Treats a null list and an empty list alike, so it can be called before any children are set;
     * for example, an empty list gives false and a list with one child gives true.
     */
    public boolean getHasChildDestinations() {
        return ((m_listOfChildDestinations == null) ? false : (m_listOfChildDestinations.size() > 0));
    }

    public void setOpenAreaType(DestMapOpenAreaType eOpenAreaType) {
        m_eOpenAreaType = eOpenAreaType;
    }

    public DestMapOpenAreaType getOpenAreaType() {
        return (m_eOpenAreaType);
    }

    public void setAreaType(DestMapAreaType eAreaType) {
        m_eAreaType = eAreaType;
    }

    public DestMapAreaType getAreaType() {
        return (m_eAreaType);
    }

    public void setPolygonTriangles(MapDisplayObjectPolygon ptrPolygonTriangles) {
        m_ptrPolygonTriangles = ptrPolygonTriangles;
    }

    public MapDisplayObjectPolygon getPolygonTriangles() {
        return (m_ptrPolygonTriangles);
    }

    public void setPolygon(MapDisplayObjectRoadLink ptrPolygon) {
        m_ptrPolygon = ptrPolygon;
    }

    public MapDisplayObjectRoadLink getPolygon() {
        return (m_ptrPolygon);
    }

    public void setPoint(MapDisplayObjectPoint ptrPoint) {
        m_ptrPoint = ptrPoint;
    }

    public MapDisplayObjectPoint getPoint() {
        return (m_ptrPoint);
    }

    public void setAccessorRefs(List<DestinationMapAccessorRefs> listAccessorRefs) {
        m_listAccessorRefs = listAccessorRefs;
    }

    public List<DestinationMapAccessorRefs> getAccessorRefs() {
        return (m_listAccessorRefs);
    }

    public void setHighlight(boolean bHighlight) {
        m_bHighlight = bHighlight;
    }

    public boolean getHighlight() {
        return (m_bHighlight);
    }


    /**
     * Appends without checking for duplicates or null, so the same connector added twice counts
     * twice.
     */
    public void addThisDestinationIsConnectedTo(DestinationMapConnector ptrCon) {
        m_listConnectedToAnotherDestinationMapObject.add(ptrCon);
    }
    
    /**
     * True once at least one connector has been added; the list itself is created in the
     * constructor.
     */
    public boolean isConnectedToOtherDestination() {
       return (m_listConnectedToAnotherDestinationMapObject != null) && (m_listConnectedToAnotherDestinationMapObject.size() > 0);
    }

    public List<DestinationMapConnector> getThisDestinationIsConnectedTo() {
        return (m_listConnectedToAnotherDestinationMapObject);
    }

    public void setDestinationNesting(final int iDestinationNesting) {
        m_iDestinationNesting = iDestinationNesting;
    }

    public int getDestinationNesting() {
        return (m_iDestinationNesting);
    }

    /**
     * Independent of setIsOutdoorPointLocation: the two flags are stored separately and neither
     * setter changes the other.
     */
    public void setIsPointLocation(final boolean bIsPointLocation) {
        m_bIsPointLocation = bIsPointLocation;
    }

    public boolean getIsPointLocation() {
        return (m_bIsPointLocation);
    }

    public void setIsOutdoorPointLocation(boolean bIsOutdoor) {
        m_bIsOutdoorPointLocation = bIsOutdoor;
    }

    public boolean getIsOutdoorPointLocation() {
        return (m_bIsOutdoorPointLocation);
    }

    /**
     * Returns the live list, so additions made through addRoutingNode are visible to callers
     * already holding it.
     */
    public List<MapDisplayObjectVenueNode> getRoutingNodes() {
        return (m_listRoutingNodes);
    }
    
    public void addRoutingNode(MapDisplayObjectVenueNode ptrRoutingNode) {
        m_listRoutingNodes.add(ptrRoutingNode);
    }

    public List<MapDisplayObjectVenueLink> getRoutingLinks() {
        return (m_listRoutingLinks);
    }

    
    public void addRoutingLink(MapDisplayObjectVenueLink ptrRoutingLink) {
        m_listRoutingLinks.add(ptrRoutingLink);
    }
}
