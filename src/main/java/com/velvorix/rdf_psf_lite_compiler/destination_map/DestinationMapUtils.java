package com.velvorix.rdf_psf_lite_compiler.destination_map;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectVenueLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectVenueNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static lookup helpers over destination maps. Every lookup returns the first match in list order
 * and null when nothing matches, so earlier maps shadow later ones that reuse an id.
 */
public class DestinationMapUtils 
{

	/**
	 * 
	 * @param strDestinationId - case sensitive
	 * @param listOfDestinationMaps
	 * 
	 * @return DestinationMapObject with given Id, null, if Id was not found in the given DestinationMaps
	 */
	public static DestinationMapObject getDestinationMapObjectById(String strDestinationId, List<DestinationMap> listOfDestinationMaps)
	{
		DestinationMapObject ptrRet = null;
		
		if(listOfDestinationMaps != null  &&  listOfDestinationMaps.size() > 0)
		{
			for(DestinationMap ptrDestinationMap : listOfDestinationMaps)
			{
				// Null entries and a null id are skipped, not rejected. An empty id is not
				// rejected here; only the DestMapProduct overload returns early for it.
				if(ptrDestinationMap != null  &&  strDestinationId != null)
				{
					//remove the '#' at the beginning of the rdf id
					strDestinationId = strDestinationId.replace("#", "");
					
					HashMap<String, DestinationMapObject> hashDestinations = ptrDestinationMap.getHashMapWithDestinations();
					
					if(hashDestinations != null)
					{
						// This is a HashMap key lookup, so the match is exact and case sensitive.
						// The first map holding the id wins.
						ptrRet = hashDestinations.get(strDestinationId);
						
						if(ptrRet != null)
						{
							break;
						}
					}
				}
			}
		}
		return ptrRet;
		
	}

	/**
	 * 
	 * @param strDestinationId - case sensitive
	 * @param ptrDestMapProduct
	 * 
	 * @return DestinationMapObject with given Id, null, if Id was not found in the given DestinationMapProduct
	 */
	public static DestinationMapObject getDestinationMapObjectById(String strDestinationId, DestMapProduct ptrDestMapProduct)
	{
		DestinationMapObject ptrReturnObj = null;

		
		// A null product or an empty id returns null without searching.
		if(ptrDestMapProduct != null  &&  strDestinationId != null  &&  strDestinationId.length() > 0)
		{
			List<DestinationMap> listDestinationMaps = ptrDestMapProduct.getDestinationMaps();
			
			ptrReturnObj = DestinationMapUtils.getDestinationMapObjectById(strDestinationId, listDestinationMaps);
		}

		return ptrReturnObj;
	}
	
	
	/**
	 * searches the child destinations of the given destination recursively
	 * 
	 * @param strId
	 * @param ptrParentDestination
	 * 
	 * @return child destination with given Id, null, if none was found
	 */
	private static DestinationMapObject getDestinationMapObjectById(String strId, DestinationMapObject ptrParentDestination)
	{
		DestinationMapObject ptrReturnObj = null;
		// Depth-first, pre-order search. A child is compared before its own subtree, and siblings
		// in list order. The parent must be non-null, and every child must have a non-null id
		// because equals is called on it.
		List<DestinationMapObject> listChildDestinations =  ptrParentDestination.getListOfChildDestinations();
		
		if(listChildDestinations != null  &&  listChildDestinations.size() > 0)
		{
			for(DestinationMapObject ptrChildDestination : listChildDestinations)
			{
				String strDestinationId = ptrChildDestination.getId();
				
				if(strDestinationId.equals(strId))
				{
					ptrReturnObj = ptrChildDestination;
					break;
				}
				else
				{
					// The recursion goes as deep as the destination tree is nested.
					ptrReturnObj = DestinationMapUtils.getDestinationMapObjectById(strId, ptrChildDestination);
					
					if(ptrReturnObj != null)
					{
						break;
					}
				}
			}
		}
		
		
		return ptrReturnObj;
	}
	
	/**
	 * finds the outer area, that contains the DestinationMapObject with given Id
	 * 
	 * @param strId
	 * @param ptrDestMapProduct
	 * 
	 * @return first DestinationMapOuterArea instance that contains the DestinationMapObject with given Id, null, if no outer area contained the destination with given id
	 */
	public static DestinationMapOuterArea getOuterAreaOfDestinationMapObjectById(String strId, DestMapProduct ptrDestMapProduct)
	{
		DestinationMapOuterArea ptrReturnObj = null;
		
		if(ptrDestMapProduct != null  &&  strId != null  &&  strId.length() > 0)
		{
			strId = strId.replace("#", "");
			
			ptrReturnObj = DestinationMapUtils.getOuterAreaOfDestinationMapObjectById(strId, ptrDestMapProduct.getDestinationMaps());
		}
		
		return ptrReturnObj;
	}
	
	
	/**
	 * finds the outer area, that contains the DestinationMapObject with given Id
	 * 
	 * @param strId  - case sensitive
	 * @param listDestinationMaps
	 * 
	 * @return first DestinationMapOuterArea instance that contains the DestinationMapObject with given Id, null, if no outer area contained the destination with given id
	 */
	public static DestinationMapOuterArea getOuterAreaOfDestinationMapObjectById(String strId, List<DestinationMap> listDestinationMaps)
	{
		DestinationMapOuterArea ptrReturnObj = null;
		
		if(listDestinationMaps != null  &&  listDestinationMaps.size() > 0  &&  strId != null  &&  strId.length() > 0)
		{
			// The id is stripped here as well, so callers may pass it with or without '#'.
			strId = strId.replace("#", "");

			for(DestinationMap ptrDestinationMap : listDestinationMaps)
			{
				List<DestinationMapOuterArea> listOuterArea = ptrDestinationMap.getOuterAreaList();
				
				// Neither the outer area list nor a destination id is null-checked, so both must
				// be non-null.
				for(DestinationMapOuterArea ptrOuterArea : listOuterArea)
				{
					List<DestinationMapObject> listDestinations = ptrOuterArea.getDestinations();
					
					if(listDestinations != null  &&  listDestinations.size() > 0)
					{
						for(DestinationMapObject ptrDestination : listDestinations)
						{
							String strDestinationId = ptrDestination.getId();
							
							if(strDestinationId.equals(strId))
							{
								ptrReturnObj = ptrOuterArea;
								break;
							}
							else if(DestinationMapUtils.getDestinationMapObjectById(strId, ptrDestination) != null)
							{
								ptrReturnObj = ptrOuterArea;
								break;
							}
						}
					}
					
					//leave the outer loops as soon as the area was found
					if(ptrReturnObj != null)
					{
						break;
					}
				}
				//leave the outer loops as soon as the area was found
				if(ptrReturnObj != null)
				{
					break;
				}
			}
		}
		
		return ptrReturnObj;
	}

	/**
	 * searches the DestinationMapOuterArea, that contains the DestinationMapObject with given Id.<br>
	 * from this outer area, it returns the navigation mesh if one is found
	 * 
	 * @param strId
	 * @param ptrDestMapProduct
	 * @param bUseBuiltinNavigationMesh - if true, the builtin navigation mesh is being used, if false, the generated navigation mesh is being used
	 * 
	 * @return the navigation mesh, null, if no outer area was found
	 */
	public static DestMapNavigationMesh getNavigationMeshForThisDestinationMapObjectId(String strId, DestMapProduct ptrDestMapProduct, boolean bUseBuiltinNavigationMesh)
	{
		DestMapNavigationMesh ptrNaviMesh = null;
		
		if(strId != null  &&  strId.length() > 0)
		{
			// A null product also yields null, through the callee.
			DestinationMapOuterArea ptrOuterAreaObj = DestinationMapUtils.getOuterAreaOfDestinationMapObjectById(strId, ptrDestMapProduct);
			
			if(ptrOuterAreaObj != null)
			{
				//check, which navigation mesh is wanted
				if(bUseBuiltinNavigationMesh)
				{
					ptrNaviMesh = ptrOuterAreaObj.getBuiltinNavigationMesh();
				}
				else
				{
					ptrNaviMesh = ptrOuterAreaObj.getGeneratedNavigationMesh();
				}
			}
		}

		return ptrNaviMesh;
	}
	
	
	/**
	 * finds center of given polygon
	 * 
	 *  
	 * @param polygonTriangles
	 * 
	 * @return center point of given polygon
	 */
    public static MapDisplayObjectPoint findCenterOfPolygon(MapDisplayObject polygonTriangles)
    {
    	MapDisplayObjectPoint ptrReturnCoord = null;
    	
    	if(polygonTriangles != null)
    	{
    		// The ±2000 sentinels lie outside every valid latitude and longitude, so the first
    		// vertex replaces them. With no vertices the centre comes out as (0, 0): -2000 -
    		// (-4000 / 2) = 0.
    		double dMin_lat = 2000;
    		double dMax_lat = -2000;
    		double dMin_lon = 2000;
    		double dMax_lon = -2000;

    		// latLonZ holds lat, lon, z triples, and z is ignored. Integer division drops a
    		// trailing incomplete triple, e.g. length 7 gives 2 vertices.
    		for (int i = 0; i < polygonTriangles.latLonZ.length / 3; i++) 
    		{
    			double dLatitude = polygonTriangles.latLonZ[i * 3];
    			double dLongitude = polygonTriangles.latLonZ[i * 3 + 1];
    			
    			dMin_lat = Math.min(dMin_lat, dLatitude);
    			dMax_lat = Math.max(dMax_lat, dLatitude);
    			dMin_lon = Math.min(dMin_lon, dLongitude);
    			dMax_lon = Math.max(dMax_lon, dLongitude);
    		}

    		// This is the bounding-box midpoint, not an area centroid. Example: latitudes 10..20
    		// give 20 - (10 / 2) = 15.
    		double dCenterLat = dMax_lat - ((dMax_lat - dMin_lat) / 2);
    		double dCenterLon = dMax_lon - ((dMax_lon - dMin_lon) / 2);
    		
    		double[] daLatLonZ = new double[]{dCenterLat, dCenterLon, 0};
    		
    		ptrReturnCoord = new MapDisplayObjectPoint(daLatLonZ, null);
    	}
      
        return ptrReturnCoord;
    }
	
    /**
     * Returns the accessor with the given id from the first destination map that has it. The '#'
     * is stripped first. Each map's getAccessors must be non-null.
     */
    public static DestinationMapAccessor getAccessorById(String strAccessorRefId, DestMapProduct ptrDestMapProduct)
    {
		DestinationMapAccessor ptrReturnAcc = null;
		
		if(ptrDestMapProduct != null  &&  strAccessorRefId != null  &&  strAccessorRefId.length() > 0)
		{
			//cut the '#' of the id, if available
			String strAccessorIdWithoutHash = strAccessorRefId.replace("#", "");
			
			for(DestinationMap ptrDestMap : ptrDestMapProduct.getDestinationMaps())
			{
				//searching the accessor, for the given accessor id, for the current node
				HashMap<String, DestinationMapAccessor> hashAccessors = ptrDestMap.getAccessors();
				
				DestinationMapAccessor ptrAccessorInList = hashAccessors.get(strAccessorIdWithoutHash);
				
				if(ptrAccessorInList != null)
				{
					ptrReturnAcc = ptrAccessorInList;
					break;
				}
			}
		}

		return ptrReturnAcc;
    }
	
	/**
	 * returns the links for routing to the destination with given id
	 * 
	 * if the destination or its navigation mesh is not found, null is returned
	 * 
	 * 
	 * @param strId
	 * @param ptrDestMapProduct
	 * @param bUseBuiltinNavigationMesh - true to use the builtin navigation mesh, false to use the generated navigation mesh
	 */
	public static List<MapDisplayObjectRoadLink> getLinkForRoutingForThisDestinationMapObject(String strId, DestMapProduct ptrDestMapProduct, boolean bUseBuiltinNavigationMesh)
	{
		List<MapDisplayObjectRoadLink> listLinks = null;
		
		// Both lookups strip '#', so the same raw id works for each. Null is returned unless both
		// the destination and its mesh are found.
		DestinationMapObject ptrDestMapObject = DestinationMapUtils.getDestinationMapObjectById(strId, ptrDestMapProduct);
		DestMapNavigationMesh ptrMesh = DestinationMapUtils.getNavigationMeshForThisDestinationMapObjectId(strId, ptrDestMapProduct, bUseBuiltinNavigationMesh);
		
		if(ptrDestMapObject != null  &&  ptrMesh != null)
		{
			//check, if the destination is virtual
			if(ptrDestMapObject.getAreaType() == DestMapAreaType.VIRTUAL  &&  bUseBuiltinNavigationMesh == false)
			{
				double[] dBoundingBox = ptrDestMapObject.getPolygon().getBoundingBox();
				
	    		// The point takes the midpoint of box elements 2 and 3 first, then of elements 0
	    		// and 1, e.g. 4..8 gives 8 - 2 = 6. It has no z value, unlike findCenterOfPolygon.
	    		double[] dBBMidPoint = {(dBoundingBox[3] - (dBoundingBox[3] - dBoundingBox[2]) / 2),   (dBoundingBox[1] - (dBoundingBox[1] - dBoundingBox[0]) / 2)	};
	    		
	    		MapDisplayObjectPoint ptrMidPoint = new MapDisplayObjectPoint(dBBMidPoint, "GeneratedMidPointForVirtualDest");
	    		
	    		MapDisplayObjectRoadLink ptrRoutingLink = ptrMesh.getNearbyLinkForRouting(ptrMidPoint);
	    		
	    		listLinks = new ArrayList<MapDisplayObjectRoadLink>();
	    		// The list always holds exactly one element, whatever the mesh returned for the
	    		// point.
	    		listLinks.add(ptrRoutingLink);
			}
			else
			{
				listLinks = ptrMesh.getAccessorLinksForRouting(ptrDestMapObject);
			}
		}
		
		return listLinks;
	}


	/**
	 * collects all Venue nodes usable for routing in the given destination and all its child destinations
	 * 
	 * 
	 * @param ptrDestination
	 * 
	 * @return list with all routing nodes of the given destination, and all of its children
	 */
	public static List<MapDisplayObjectVenueNode> getRoutingNodes(DestinationMapObject ptrDestination)
	{
		// Never returns null. The destination's own nodes come first, then each child's nodes,
		// depth-first in child order. The destination must be non-null.
		List<MapDisplayObjectVenueNode> listNodes = new ArrayList<MapDisplayObjectVenueNode>();
		
		//does the current destination have routing nodes?
		if( ptrDestination.getRoutingNodes() != null  &&  ptrDestination.getRoutingNodes().size() > 0)
		{
			listNodes.addAll(ptrDestination.getRoutingNodes());
		}

		//does the current destination have sub destinations, that have routing nodes?
		if(ptrDestination.getHasChildDestinations())
		{
			// Children are visited only when getHasChildDestinations is true, whatever the child
			// list holds.
			for(DestinationMapObject ptrChildDestination : ptrDestination.getListOfChildDestinations())
			{
				List<MapDisplayObjectVenueNode> listChildNodes = getRoutingNodes(ptrChildDestination);
				
				if(listChildNodes != null  &&  listChildNodes.size() > 0)
				{
					listNodes.addAll(listChildNodes);
				}
			}
		}
		
		return listNodes;
	}

	/**
	 * collects all Venue links usable for routing in the given destination and all its child destinations
	 * 
	 * 
	 * @param ptrDestination
	 * 
	 * @return list with all routing links of the given destination, and all of its children
	 */
	public static List<MapDisplayObjectVenueLink> getRoutingLinks(DestinationMapObject ptrDestination)
	{
		// Never returns null. The destination's own links come first, then each child's links,
		// depth-first in child order. The destination must be non-null.
		List<MapDisplayObjectVenueLink> listLinks = new ArrayList<MapDisplayObjectVenueLink>();
		
		//does the current destination have routing links?
		if( ptrDestination.getRoutingLinks() != null  &&  ptrDestination.getRoutingLinks().size() > 0)
		{
			listLinks.addAll(ptrDestination.getRoutingLinks());
		}

		//does the current destination have sub destinations, that have routing links?
		if(ptrDestination.getHasChildDestinations())
		{
			for(DestinationMapObject ptrChildDestination : ptrDestination.getListOfChildDestinations())
			{
				List<MapDisplayObjectVenueLink> listChildLinks = getRoutingLinks(ptrChildDestination);
				
				if(listChildLinks != null  &&  listChildLinks.size() > 0)
				{
					listLinks.addAll(listChildLinks);
				}
			}
		}
		
		return listLinks;
	}

	/**
	 * collects all Venue routing nodes, that have the given accessor id
	 * 
	 * 
	 * @param strAccessorId
	 * @param ptrDestMapProduct
	 * 
	 * @return<br>
	 * list with venue nodes with the given accessor id
	 */
	public static List<MapDisplayObjectVenueNode> getAccessorRoutingNodes(String strAccessorId, DestMapProduct ptrDestMapProduct)
	{
		List<MapDisplayObjectVenueNode> listRet = new ArrayList<MapDisplayObjectVenueNode>();
		
		//iterate all destinations, and its children, to get all routing nodes
		for(DestinationMap ptrDestinationMap : ptrDestMapProduct.getDestinationMaps())
		{
			for(DestinationMapOuterArea ptrOuterArea : ptrDestinationMap.getOuterAreaList())
			{
				for(DestinationMapObject ptrDestination : ptrOuterArea.getDestinations())
				{
					List<MapDisplayObjectVenueNode> listRoutingNodes = getRoutingNodes(ptrDestination);
					
					//iterate all routing nodes, to get the node with same accessor id
					for(MapDisplayObjectVenueNode ptrNode : listRoutingNodes)
					{
						// The accessor id is compared exactly. Unlike getAccessorById, '#' is not
						// stripped here.
						if(ptrNode.getAccessorRef() != null  &&  ptrNode.getAccessorRef().equals(strAccessorId))
						{
							// A node reachable from several destinations is added only once,
							// keeping first-seen order. Each contains call scans the whole list.
							if(!listRet.contains(ptrNode))
							{
								listRet.add(ptrNode);
							}
						}
					}
				}
			}
		}

		return listRet;
	}
	
}
