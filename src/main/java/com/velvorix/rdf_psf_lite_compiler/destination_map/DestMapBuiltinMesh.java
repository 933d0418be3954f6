/*
 * Holds a navigation graph that is registered from outside rather than generated, since
 * createLinks does nothing here. Venue links and nodes arrive through addRoutingLink and
 * addRoutingNode, and plain road links through addExternalRoutingLink. These calls fill a shared
 * link list plus lookup maps by link id and by node reference, which getAccessorLinksForRouting
 * later reads to find the links that reach a destination. Registration must therefore come before
 * routing queries. The geometric, penalty and walkability queries return fixed values for every
 * input.
 */
package com.velvorix.rdf_psf_lite_compiler.destination_map;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectVenueLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectVenueNode;
import com.velvorix.rdf_psf_lite.map_object.MapObjectRouteBasicAttr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DestMapBuiltinMesh extends DestMapNavigationMesh 
{
	/**
	 * Every routing link in add order: venue links from addRoutingLink and plain road links from
	 * addExternalRoutingLink.
	 */
	private List<MapDisplayObjectRoadLink> m_listRoutingLinks;
	/**
	 * Only venue links, keyed by venue map link id; a repeated id replaces the earlier map entry
	 * while the list keeps both.
	 */
	private HashMap<String,MapDisplayObjectVenueLink> m_hashRoutingLinks;
	/**
	 * All registered nodes in add order, including nodes with no reference; the point-location
	 * branch of getAccessorLinksForRouting scans this list.
	 */
	private List<MapDisplayObjectVenueNode> m_listNodes;
	/**
	 * One map holds both accessor refs and point-location refs, so a node carrying both is
	 * reachable under two keys.
	 */
	private HashMap<String,MapDisplayObjectVenueNode> m_hashAccessorToNode;
	
	
	public DestMapBuiltinMesh(int iLevel, String strIdOfOuterAreaThisMeshIsFor)
	{
		// -1 is passed as next link id, the same value getNextLinkIdFromThisMesh returns below.
		super(iLevel,strIdOfOuterAreaThisMeshIsFor,-1);
		
		
		
		m_listRoutingLinks = new ArrayList<MapDisplayObjectRoadLink>();
		m_hashRoutingLinks = new HashMap<String,MapDisplayObjectVenueLink>();
		m_listNodes = new ArrayList<MapDisplayObjectVenueNode>();
		m_hashAccessorToNode = new HashMap<String,MapDisplayObjectVenueNode>();
		
		// Replaces the base class default of DEST_MAP_NAVIGATION_INVALID.
		super.setNavigationMeshType(DestMapNavigationType.DEST_MAP_NAVIGATION_INCLUDED_GRAPH);
	}
	
	
	public void createLinks()
	{
		return;
	}
	
	/**
	 * Always null, so no nearby link is found for any point.
	 */
	public MapDisplayObjectRoadLink getNearbyLinkForRouting(MapDisplayObjectPoint ptrPoint)
	{
		return null;
	}
	
	public List<MapObjectRouteBasicAttr> getAllRouteAttributesToLinks()
	{
		// Builds one attribute per link, all with identical fixed arguments, so the result's size
		// and order match getAllLinks; an empty mesh gives an empty list.
		List<MapObjectRouteBasicAttr> listRouteAttributesToKnownLinks = new ArrayList<MapObjectRouteBasicAttr>();
		
		List<MapDisplayObjectRoadLink> listAllKnownLinks = this.getAllLinks();
		for(int i=0;i<listAllKnownLinks.size();i++)
		{
			MapObjectRouteBasicAttr ptrRouteAttr = new MapObjectRouteBasicAttr(0L,
																			   null,
																			   6,
																			   8,
																			   'B',
																			   null,
																			   16,
																			   0);
			listRouteAttributesToKnownLinks.add(ptrRouteAttr);
		}
		
		return listRouteAttributesToKnownLinks;
	}



	public List<MapDisplayObjectRoadLink> getAllLinks() 
	{
		// Returns the internal list itself, so changes by a caller alter the mesh.
		return this.m_listRoutingLinks;
	}


	/**
	 * Takes a String id, so it overloads rather than overrides the base int version. External road
	 * links are absent from the map and give false, as does an unknown or null id.
	 */
	public boolean getDoesThisLinkIdBelongToThisMesh(String strLinkId)
	{
		boolean bRet = false;
		
		if(this.m_hashRoutingLinks.get(strLinkId)!=null)
		{
			bRet = true;
		}
		
		return bRet;
	}

	
	public void addExternalRoutingLink(double dLat,double dLon,MapDisplayObjectRoadLink ptrLink)
	{
		// Null is ignored; the link goes into the list only, not the id map.
		if(ptrLink!=null)
		{
			this.m_listRoutingLinks.add(ptrLink);
		}
	}

	
	public void addRoutingLink(MapDisplayObjectVenueLink ptrLink)
	{
		// Null is ignored; otherwise the link is both listed and indexed by its venue map link id.
		if(ptrLink!=null)
		{
			this.m_listRoutingLinks.add(ptrLink);
			this.m_hashRoutingLinks.put(ptrLink.getVenueMapLinkId(),ptrLink);
		}
	}
	
	
	public void addRoutingNode(MapDisplayObjectVenueNode ptrNode)
	{
		// ptrNode must not be null, since its getters are called below; a later node with the same
		// ref replaces the earlier one in the map.
		this.m_listNodes.add(ptrNode);
		
		if(ptrNode.getAccessorRef()!=null)
		{
			this.m_hashAccessorToNode.put(ptrNode.getAccessorRef(),ptrNode);
		}
		if(ptrNode.getPointLocationRef()!=null)
		{
			this.m_hashAccessorToNode.put(ptrNode.getPointLocationRef(),ptrNode);
		}
		
	}

	
	
	/**
	 * Always 0 for any link and any penalty rate.
	 */
	public double getNearWallPenaltyOfLink(MapDisplayObjectRoadLink ptrLink,double dNextToWallPeneltyInMeterPerSec) 
	{
		return 0;
	}


	/**
	 * Always 0, whatever the direction or rate.
	 */
	public double getDestinationNestingPenaltyForLink(MapDisplayObjectRoadLink ptrLink,boolean bDrivingFromRef,double dNestingPeneltyInMeterPerSec) 
	{
		return 0;
	}


	/**
	 * Always false for any pair of links.
	 */
	public boolean getIsAreaBetweenTwoLinksWalkable(MapDisplayObjectRoadLink ptrLink1,
												    MapDisplayObjectRoadLink ptrLink2) 
	{
		return false;
	}

	
	public int getNextLinkIdFromThisMesh()
	{
		return -1;
	}

	/**
	 * Always false; only the single-link overload below inspects travel permissions.
	 */
	public boolean getIfAccessorBlocksTravel(MapDisplayObjectRoadLink ptrLink1, MapDisplayObjectRoadLink ptrLink2) 
	{
		return false;
	}

	
	/**
	 * Precondition: ptrLink must be a MapDisplayObjectVenueLink, as it is cast without a check.
	 * With bDrivingFromRev true and drive-from-ref disallowed the result is true; with
	 * bDrivingFromRev false the drive-to-ref flag decides instead.
	 */
	public boolean getIfAccessorBlocksTravel(MapDisplayObjectRoadLink ptrLink, boolean bDrivingFromRev) 
	{
		boolean bBlocked = false;
		if(bDrivingFromRev)
		{
			if(!((MapDisplayObjectVenueLink)ptrLink).getDriveFromRefAllowed())
			{
				bBlocked = true;
			}
		}
		else
		{
			if(!((MapDisplayObjectVenueLink)ptrLink).getDriveToRefAllowed())
			{
				bBlocked = true;
			}
		}
	
		return bBlocked;
	}


	public List<MapDisplayObjectRoadLink> getAccessorLinksForRouting(	DestinationMapObject ptrDestination) 
	{
		List<MapDisplayObjectRoadLink> listPossibleRouteLinks = new ArrayList<MapDisplayObjectRoadLink>();
		
		List<MapDisplayObjectVenueNode> listNodesOfAccessor = new ArrayList<MapDisplayObjectVenueNode>();
		
		// Areas that are neither point locations nor virtual go through accessor refs. An outdoor
		// point location that is neither a point location nor virtual matches neither branch and
		// gets an empty list.
		if(ptrDestination.getIsPointLocation() == false && 
				ptrDestination.getIsOutdoorPointLocation() == false &&
				ptrDestination.getAreaType() != DestMapAreaType.VIRTUAL)
		{
			// Nothing is collected without accessor refs; when they exist, getRoutingNodes must be
			// non-null, since the loop below iterates it unchecked.
			if(ptrDestination.getAccessorRefs()!=null &&
					ptrDestination.getAccessorRefs().size()>0)
			{
				// First option: the routing nodes of the destination carry the accessor ref
				for(MapDisplayObjectVenueNode ptrNode : ptrDestination.getRoutingNodes())
				{
					if(ptrNode.getAccessorRef()!=null)
					{
						listNodesOfAccessor.add(ptrNode);
					}
				}
				
				for(MapDisplayObjectVenueNode ptrNode : listNodesOfAccessor)
				{
					if(ptrDestination.getRoutingLinks()!=null)
					{
						for(MapDisplayObjectRoadLink ptrLink : ptrDestination.getRoutingLinks())
						{
							// Destination links are cast without an instanceof test, so they must
							// be venue links; a link touching two collected nodes is added once
							// per node.
							if(	((MapDisplayObjectVenueLink)ptrLink).getFromRefNodeId().equals(ptrNode.getId()) ||
								((MapDisplayObjectVenueLink)ptrLink).getToRefNodeId().equals(ptrNode.getId()))
							{
								listPossibleRouteLinks.add(ptrLink);
							}
						}
					}
				}
				
				// Second option: look up the nodes registered for the accessor ref ids
				// and collect the links of this mesh connecting to them
				if(listPossibleRouteLinks.size()==0 &&
						ptrDestination.getAccessorRefs()!=null &&
						ptrDestination.getAccessorRefs().size() > 0)
				{
					// Drops the nodes of the first option before looking nodes up by accessor ref
					// link id.
					listNodesOfAccessor.clear();
					for(DestinationMapAccessorRefs ptrAccessorRef : ptrDestination.getAccessorRefs())
					{
						if(this.m_hashAccessorToNode.containsKey(ptrAccessorRef.getAccessorRefLinkId()))
						{
							// Get first the nodes for this accessor
							listNodesOfAccessor.add(this.m_hashAccessorToNode.get(ptrAccessorRef.getAccessorRefLinkId()));
						}
					}
					
					for(MapDisplayObjectVenueNode ptrNode : listNodesOfAccessor)
					{
						for(MapDisplayObjectRoadLink ptrLink : this.m_listRoutingLinks)
						{
							// external road links from addExternalRoutingLink have no venue nodes
							if(	ptrLink instanceof MapDisplayObjectVenueLink && (((MapDisplayObjectVenueLink)ptrLink).getFromRefNodeId().equals(ptrNode.getId()) ||
								((MapDisplayObjectVenueLink)ptrLink).getToRefNodeId().equals(ptrNode.getId())))
							{
								listPossibleRouteLinks.add(ptrLink);
							}
						}
					}
				}
			}
		}
		else if(ptrDestination.getIsPointLocation() || 
				ptrDestination.getAreaType() == DestMapAreaType.VIRTUAL)
		{
			
			// Nodes are matched by point-location ref with every '#' removed, so a ref "#abc"
			// matches destination id "abc".
			for(MapDisplayObjectVenueNode ptrNode : m_listNodes)
			{
				if(ptrNode.getPointLocationRef()!=null)
				{
					String strTmp = ptrNode.getPointLocationRef();
					strTmp = strTmp.replace("#", "");
					if(ptrDestination.getId().equals(strTmp))
					{
						listNodesOfAccessor.add(ptrNode);
					}
				}
			}
			
			// Collects each venue link of the mesh whose from or to node id equals a matched node;
			// plain road links are skipped.
			for(MapDisplayObjectVenueNode ptrNode : listNodesOfAccessor)
			{
				for(MapDisplayObjectRoadLink ptrLink : this.m_listRoutingLinks)
				{
					// external road links from addExternalRoutingLink have no venue nodes
					if(ptrLink instanceof MapDisplayObjectVenueLink && (((MapDisplayObjectVenueLink)ptrLink).getFromRefNodeId().equals(ptrNode.getId()) ||
					   ((MapDisplayObjectVenueLink)ptrLink).getToRefNodeId().equals(ptrNode.getId())))
					{
						listPossibleRouteLinks.add(ptrLink);
					}
				}
			}
		}

		// A new list on each call, possibly empty.
		return listPossibleRouteLinks;
	}
};
