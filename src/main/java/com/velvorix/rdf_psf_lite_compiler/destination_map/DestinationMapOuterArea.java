/*
 * Describes the outer area of one level of the destination map: its id and names, the convex
 * polygons that outline it, the destinations inside it, accessor references, two navigation meshes
 * and the two corners of a bounding box. Every reference field starts null and both flags start
 * false, except the synonym lists, which start empty so addSynonymName works immediately. Setters
 * store the given objects directly and getters return them, so lists handed in or out are shared
 * with the caller.
 */
package com.velvorix.rdf_psf_lite_compiler.destination_map;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;

import java.util.ArrayList;
import java.util.List;

public class DestinationMapOuterArea {
    private int m_iLevelNumber;
    private String m_strId;
    private String m_strBaseName;
    private String m_strBaseNameLanguageCode;
    /**
     * Paired by index with the language-code list below because addSynonymName appends to both in
     * one call.
     */
    private List<String> m_listSynonymNames;
    private List<String> m_listSynonymNamesLanguageCodes;
    /**
     * Outline as a list of convex polygons rather than one polygon; null until
     * setListOfOutlinesConvexPoly is called.
     */
    private List<MapDisplayObjectPolygon> m_listOfOutlinesConvexPoly;
    private List<DestinationMapObject> m_listDestinations;

    private List<DestinationMapAccessorRefs> m_listAccessorRefs;

    private boolean m_bDraw;
    private boolean m_bHighlight;

    /**
     * Two separate mesh slots, one generated and one built in; the class keeps both and never
     * picks between them.
     */
    private DestMapNavigationMesh m_ptrGeneratedNavigationMesh;
    private DestMapNavigationMesh m_ptrBuiltinNavigationMesh;

    /**
     * Bounding-box corners stored as map display objects; nothing checks that the lower corner
     * lies below the upper one.
     */
    private MapDisplayObject m_ptrLowerCornerBB;
    private MapDisplayObject m_ptrUpperCornerBB;
    
    public DestinationMapOuterArea() {
        setLevelNumber(-1);
        setId(null);
        setBaseName(null, null);
        setListOfOutlinesConvexPoly(null);
        setDestinations(null);

        setAccessorRefs(null);

        // The draw check starts off, so an area is not flagged for drawing until
        // setCheckToDraw(true) is called.
        setCheckToDraw(false);
        setHighlight(false);

        setGeneratedNavigationMesh(null);
        setBuiltinNavigationMesh(null);
        
        setLowerCornerBoundingBox(null);
        setUpperCornerBoundingBox(null);
        
        m_listSynonymNames = new ArrayList<String>();
        m_listSynonymNamesLanguageCodes = new ArrayList<String>();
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

    public void setBaseName(String strName, String strLanguageCode) {
        m_strBaseName = strName;
        m_strBaseNameLanguageCode = strLanguageCode;
    }

    public void addSynonymName(String strName, String strLanguageCode) {
        m_listSynonymNames.add(strName);
        m_listSynonymNamesLanguageCodes.add(strLanguageCode);
    }

    public String getBaseName() {
        return m_strBaseName;
    }
    
    public String getBaseNameLanguageCode() {
        return m_strBaseNameLanguageCode;
    }
    
    public List<String> getSynonymNames() {
        return m_listSynonymNames;
    }

    public List<String> getSynonymNameLanguageCode() {
        return m_listSynonymNamesLanguageCodes;
    }

    public void setListOfOutlinesConvexPoly(List<MapDisplayObjectPolygon> listOfOutlinesConvexPoly) {
        m_listOfOutlinesConvexPoly = listOfOutlinesConvexPoly;
    }

    public List<MapDisplayObjectPolygon> getListOfOutlinesConvexPoly() {
        return (m_listOfOutlinesConvexPoly);
    }

    /**
     * Stores the caller's list itself; later changes to that list show through getDestinations.
     */
    public void setDestinations(List<DestinationMapObject> listDestinationObjects) {
        m_listDestinations = listDestinationObjects;
    }

    public List<DestinationMapObject> getDestinations() {
        return (m_listDestinations);
    }

    public void setAccessorRefs(List<DestinationMapAccessorRefs> listAccessorRefs) {
        m_listAccessorRefs = listAccessorRefs;
    }

    public List<DestinationMapAccessorRefs> getAccessorRefs() {
        return (m_listAccessorRefs);
    }

    public void setCheckToDraw(boolean bDraw) {
        m_bDraw = bDraw;
    }

    public boolean getCheckToDraw() {
        return (m_bDraw);
    }

    public void setHighlight(boolean bHighlight) {
        m_bHighlight = bHighlight;
    }

    public boolean getHighlight() {
        return (m_bHighlight);
    }

    public void setGeneratedNavigationMesh(DestMapNavigationMesh ptrNavigationMesh) {
        m_ptrGeneratedNavigationMesh = ptrNavigationMesh;
    }

    public DestMapNavigationMesh getGeneratedNavigationMesh() {
        return (m_ptrGeneratedNavigationMesh);
    }


    public void setBuiltinNavigationMesh(DestMapNavigationMesh ptrNavigationMesh) {
        m_ptrBuiltinNavigationMesh = ptrNavigationMesh;
    }

    public DestMapNavigationMesh getBuiltinNavigationMesh() {
        return (m_ptrBuiltinNavigationMesh);
    }
    
    
    /**
     * Accepts null, which is also the initial value set by the constructor.
     */
    public void setLowerCornerBoundingBox(MapDisplayObject ptrCoord) {
        m_ptrLowerCornerBB = ptrCoord;
    }
    
    public MapDisplayObject getLowerCornerBoundingBox() {
        return (m_ptrLowerCornerBB);
    }

    public void setUpperCornerBoundingBox(MapDisplayObject ptrCoord) {
        m_ptrUpperCornerBB = ptrCoord;
    }
    
    public MapDisplayObject getUpperCornerBoundingBox() {
        return (m_ptrUpperCornerBB);
    }
}
