/*
 * Common base for the navigation graph of one level of an outer area, through which routing asks
 * for links, penalties and travel blocking. The constructor fixes level, area id and next link id;
 * subclasses then set their mesh type and may supply the accessor map. setAccessors stores the
 * given map by reference, and getAccessorById needs it set first.
 */
package com.velvorix.rdf_psf_lite_compiler.destination_map;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapObjectRouteBasicAttr;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;

public abstract class DestMapNavigationMesh 
{
	private int m_iLevel;
	private String m_strIdOfOuterAreaThisMeshIsFor;
	protected int m_iNextLinkId;
	/**
	 * Neither start nor end link id is assigned here, so both stay 0 unless a subclass sets them.
	 */
	protected int m_iStartLinkId;
	protected int m_iEndLinkId;
	
	// All acessors
	protected HashMap<String,DestinationMapAccessor> m_hashAccessors;
	private DestMapNavigationType m_eNavigationMeshType;
	
	public DestMapNavigationMesh(int iLevel,String strIdOfOuterAreaThisMeshIsFor,int iNextLinkId)
	{
		m_iLevel = iLevel;
		m_strIdOfOuterAreaThisMeshIsFor = strIdOfOuterAreaThisMeshIsFor;
		m_iNextLinkId = iNextLinkId;
		// Stays null until setAccessors; calling getAccessorById before that throws
		// NullPointerException.
		m_hashAccessors = null;
		// Subclasses call setNavigationMeshType to replace this default.
		m_eNavigationMeshType = DestMapNavigationType.DEST_MAP_NAVIGATION_INVALID;
	}
	
	public void createLinks()
	{
		return;
	}
	
	public BufferedImage getNavigationMeshImage()
	{
		return null;
	}
	
	public abstract List<MapDisplayObjectRoadLink> getAccessorLinksForRouting(DestinationMapObject ptrDestination);
	
	public abstract MapDisplayObjectRoadLink getNearbyLinkForRouting(MapDisplayObjectPoint ptrPoint);
	
	public abstract List<MapDisplayObjectRoadLink> getAllLinks();
	public abstract List<MapObjectRouteBasicAttr> getAllRouteAttributesToLinks();
	
	/**
	 * Default for meshes without numeric link ids: false for every id.
	 */
	public boolean getDoesThisLinkIdBelongToThisMesh(int iLinkId)
	{
		return false;
	}
	
	public abstract double getNearWallPenaltyOfLink(MapDisplayObjectRoadLink ptrLink, double dNextToWallPeneltyInMeterPerSec);
	public abstract double getDestinationNestingPenaltyForLink(MapDisplayObjectRoadLink ptrLink,boolean bDrivingFromRef,double dNestingPeneltyInMeterPerSec);
	public abstract boolean getIsAreaBetweenTwoLinksWalkable(	MapDisplayObjectRoadLink ptrLink1,MapDisplayObjectRoadLink ptrLink2);

	public abstract boolean getIfAccessorBlocksTravel(MapDisplayObjectRoadLink ptrLink1,MapDisplayObjectRoadLink ptrLink2);
	public abstract boolean getIfAccessorBlocksTravel(MapDisplayObjectRoadLink ptrLink,boolean bDrivingFromRev);
	
	public abstract void addExternalRoutingLink(double dLat,double dLon,MapDisplayObjectRoadLink ptrLink);

	public int getNextLinkIdFromThisMesh()
	{
		// Returns the constructor value, which nothing in this class changes.
		return this.m_iNextLinkId;
	}
	
	protected DestinationMapAccessor getAccessorById(String strAccessorIdWithoutHash)
	{
		// The id is looked up exactly as given; an unknown id yields null.
		return m_hashAccessors.get(strAccessorIdWithoutHash);
	}
	
	
	protected void setAccessors(HashMap<String,DestinationMapAccessor> hashAccessors)
	{
		this.m_hashAccessors = hashAccessors;
	}
	
	protected void setNavigationMeshType(DestMapNavigationType eType)
	{
		this.m_eNavigationMeshType = eType;
	}
	
	public DestMapNavigationType getNavigationMeshType()
	{
		return this.m_eNavigationMeshType;
	}
	
	public int getLevel()
	{
		return this.m_iLevel;
	}


};
