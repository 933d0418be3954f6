/*
 * Turns the wall segments of one mesh level into a routing graph. Voronoi points are placed
 * halfway between each wall and the nearest wall facing it. Door or location points are added as
 * routing start points. createLinks joins every pair of points within 500 m that no wall
 * separates, and stores each link under both endpoint coordinates in a map keyed by longitude and
 * then latitude. It then gives every point a zero-length link of its own, which
 * getNearbyLinkForRouting hands out for the point nearest a query. setAccessorList cuts accessor
 * geometries into segments and derives normal vectors from the walls they coincide with.
 * getIfAccessorBlocksTravel compares these vectors with a link's travel direction. setWallList
 * must come before filling, before setAccessorList (which walks m_listWalls) and before
 * createLinks.
 */
package com.velvorix.rdf_psf_lite_compiler.destination_map;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapObjectRouteBasicAttr;
import com.velvorix.rdf_psf_lite.util.DistanceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * DestMapVoronoiMesh represents the voronoi navigation mesh
 *
 */
public class DestMapVoronoiMesh extends DestMapNavigationMesh {

	/**
	 * Interior nodes placed between facing walls; removeNoAddedValueVoronoiPoints and
	 * removeDestMapVoronoiPoint may shrink this list.
	 */
	private List<MapDisplayObjectPoint> m_listVoronoiPoints = new ArrayList<MapDisplayObjectPoint>();
	/**
	 * Door or location points; they are linked to voronoi points and to each other, but no removal
	 * step in this class touches them.
	 */
	private List<MapDisplayObjectPoint> m_listRoutingStartPoints = new ArrayList<MapDisplayObjectPoint>();
	
	/**
	 * For every start point and every surviving voronoi point, the zero-length link created for it
	 * in createLinks; getNearbyLinkForRouting answers from here.
	 */
	private HashMap<MapDisplayObjectPoint, MapDisplayObjectRoadLink> m_hashRoutingStartPointLinks = new HashMap<MapDisplayObjectPoint, MapDisplayObjectRoadLink>();

	
	//Internal representation of the navigation mesh
	private List<MapDisplayObjectRoadLink> m_listWalls = null;
	/**
	 * Kept across calls, so the contains check stops a virtual wall from being queued twice.
	 */
	private List<MapDisplayObjectRoadLink> m_listWithWallElementsToDelete = new ArrayList<MapDisplayObjectRoadLink>();
	/**
	 * Outer key is longitude, inner key latitude, both matched as exact Double values; each entry
	 * holds the links leaving that position.
	 */
	private HashMap<Double, HashMap<Double, DestMapMeshLinks>> m_hashDestMapLinks = new HashMap<Double, HashMap<Double, DestMapMeshLinks>>();
	
	/**
	 * Lazy cache built by getAllLinks; addExternalRoutingLink sets it back to null so the next
	 * call rebuilds it.
	 */
	private List<MapDisplayObjectRoadLink> m_listRoutingLinks = null;
	
	/**
	 * One two-vertex segment per consecutive vertex pair of each known accessor geometry, named
	 * "<ref id>-<index>".
	 */
	private List<MapDisplayObjectRoadLink> m_listWithAccessorGeom = new ArrayList<MapDisplayObjectRoadLink>();
	/**
	 * Link id mapped to the accessor segments that link crosses; filled by
	 * createAccessorCrossesLinkList and read by getIfAccessorBlocksTravel.
	 */
	private HashMap<Integer, List<MapDisplayObjectRoadLink>> m_hashAccessorCrossLink = new HashMap<Integer, List<MapDisplayObjectRoadLink>>();
	/**
	 * Segment name mapped to a 2D normal vector; only segments that exactly match a wall, in
	 * either orientation, get one.
	 */
	private HashMap<String, double[]> m_hashAccessorNormalVector = new HashMap<String, double[]>();
	//contains refs to the accessor of every accessor, that could be found using the accessorLinkId of the accessor geometry.
	private HashMap<String,DestinationMapAccessorRefs> m_hashAccessorRefs = new HashMap<String,DestinationMapAccessorRefs>();
	
	
	/**
	 * Constructor
	 * @param iLevel navigation mesh level (e.g. -1,0,1,2,3...)
	 */
	public DestMapVoronoiMesh(int iLevel, String strIdOfOuterAreaThisMeshIsFor, int iNextLinkId) {
		// Link ids for this mesh are drawn from iNextLinkId upward in createLinks.
		super(iLevel, strIdOfOuterAreaThisMeshIsFor, iNextLinkId);
		this.setNavigationMeshType(DestMapNavigationType.DEST_MAP_NAVIGATION_VORONOI);
	}
	
	public void addVoronoiPoint(MapDisplayObjectPoint ptrPoint) {
		m_listVoronoiPoints.add(ptrPoint);
	}
	
	public void addRoutingStartPoint(MapDisplayObjectPoint ptrPoint) {
		m_listRoutingStartPoints.add(ptrPoint);
	}
		
	/**
	 * Returns a new list, voronoi points first and then start points, so adding to or removing
	 * from it leaves the mesh's lists unchanged.
	 */
	public List<MapDisplayObjectPoint> getAllVoronoiPoints() {
		List<MapDisplayObjectPoint> listAllVoronoiPoints = new ArrayList<MapDisplayObjectPoint>();
		
		listAllVoronoiPoints.addAll(m_listVoronoiPoints);
		listAllVoronoiPoints.addAll(m_listRoutingStartPoints);
		
		return listAllVoronoiPoints;
	}
	
	public List<MapDisplayObjectPoint> getVoronoiPointsWithoutAccessors() {
		List<MapDisplayObjectPoint> listAllVoronoiPoints = new ArrayList<MapDisplayObjectPoint>();
		
		listAllVoronoiPoints.addAll(m_listVoronoiPoints);

		return listAllVoronoiPoints;
	}
	
	/**
	 * The old points are dropped first, so the result holds exactly the given points.
	 */
	public void setVoronoiPointsWithoutAccessors(List<MapDisplayObjectPoint> listVoronoiPoints) {
		m_listVoronoiPoints.clear();

		m_listVoronoiPoints.addAll(listVoronoiPoints);

	}
	
	/**
	 * Duplicate test uses a square box of 0.00001 degrees on each axis, not a radius. Example:
	 * existing (48.123460, 11.500005) and new (48.123456, 11.5) differ by 0.000004 and 0.000005,
	 * so the new point counts as existing.
	 */
	private boolean getVoronoiPointExists(MapDisplayObjectPoint ptrPoint) {
		boolean bRet = false;
		
		for(MapDisplayObjectPoint ptrPointInList : m_listVoronoiPoints) {
			if((ptrPoint.latLonZ[1] >= ptrPointInList.latLonZ[1] - 0.00001 && ptrPoint.latLonZ[1] <= ptrPointInList.latLonZ[1] + 0.00001) && (ptrPoint.latLonZ[0] >= ptrPointInList.latLonZ[0] - 0.00001 && ptrPoint.latLonZ[0] <= ptrPointInList.latLonZ[0] + 0.00001)) {
				bRet = true;
				break;
			}
		}
		
		return bRet;
	}
	
	@Override
	public void createLinks() {
		// Both ends of the id range start at the next free id; if no link consumes an id they are
		// set to -1 below.
		m_iStartLinkId = m_iNextLinkId;
		m_iEndLinkId = m_iNextLinkId;

		if(m_listWalls != null) {
			// This working copy shrinks as the outer loop advances, so each unordered pair of
			// voronoi points is tested only once.
			List<MapDisplayObjectPoint> listVoronoiPoints = new ArrayList<MapDisplayObjectPoint>();
			for(MapDisplayObjectPoint ptrPoint : m_listVoronoiPoints) {
				listVoronoiPoints.add(ptrPoint);
			}
			
			List<MapDisplayObjectPoint> listDoorPoints = new ArrayList<MapDisplayObjectPoint>();
			for(MapDisplayObjectPoint ptrPoint : m_listRoutingStartPoints) {
				listDoorPoints.add(ptrPoint);
			}
			
			for(MapDisplayObjectPoint ptrPoint1 : m_listVoronoiPoints) {			
				for(MapDisplayObjectPoint ptrPoint2 : listVoronoiPoints) {
					if(ptrPoint1 != ptrPoint2) {
						// Only pairs within 500 m Cartesian distance are considered; a link also
						// requires that no wall crosses the straight segment between the points.
						if(DistanceUtils.getKartesianDistanceInMeter(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1], ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1]) <= 500) {
							//Check if there is a link between those two points
							if(getIsEveryWalkableBetweenThoseTwoPoints(ptrPoint1,ptrPoint2)) {
								// Lookup is by exact coordinates, so two distinct points at
								// identical coordinates share one position entry.
								boolean bLinkExists = checkIfLinkAlreadyExists(ptrPoint1, ptrPoint2);
								
								if(!bLinkExists) {
									//Create link here
									MapDisplayObjectRoadLink ptrLink = createLinkForRouting(ptrPoint1,ptrPoint2);
									// The same link is stored at both endpoints, so either
									// position can reach the other; getAllLinks later removes the
									// double entries by link id.
									if(ptrLink != null) {
										DestMapMeshLinks ptrMeshPos1 = getDestMapTileLinkCreateNewIfNotExists(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1]);
										ptrMeshPos1.addLinkToPosition(ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1], ptrLink);
										this.setDestMapLinkToPos(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1], ptrMeshPos1);				
								
										DestMapMeshLinks ptrMeshPos2 = getDestMapTileLinkCreateNewIfNotExists(ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1]);
										ptrMeshPos2.addLinkToPosition(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1], ptrLink);
										this.setDestMapLinkToPos(ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1], ptrMeshPos2);		
									}
									
								}
							}
						}
					}
				}
				
				//Remove point so next point iteration wont create same links in opposite direction again
				listVoronoiPoints.remove(ptrPoint1);
			}
			
			//Create links for routing points (points where a destination shall be routed)
			for(MapDisplayObjectPoint ptrPoint1 : m_listRoutingStartPoints) {			
				// Start points are tested against every remaining voronoi point; the
				// voronoi-to-voronoi pairs were handled above, so no working copy is needed here.
				for(MapDisplayObjectPoint ptrPoint2 : m_listVoronoiPoints) {
					if(ptrPoint1 != ptrPoint2) {
						if(DistanceUtils.getKartesianDistanceInMeter(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1], ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1]) <= 500) {
							//Check if there is a link between those two points
							if(getIsEveryWalkableBetweenThoseTwoPoints(ptrPoint1,true,ptrPoint2,false)) {
								boolean bLinkExists = checkIfLinkAlreadyExists(ptrPoint1, ptrPoint2);
								
								if(!bLinkExists) {
									//Create link here
									MapDisplayObjectRoadLink ptrLink = createLinkForRouting(ptrPoint1,ptrPoint2);
									if(ptrLink != null) {
										DestMapMeshLinks ptrMeshPos1 = getDestMapTileLinkCreateNewIfNotExists(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1]);
										ptrMeshPos1.addLinkToPosition(ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1], ptrLink);
										this.setDestMapLinkToPos(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1], ptrMeshPos1);				
								
										DestMapMeshLinks ptrMeshPos2 = getDestMapTileLinkCreateNewIfNotExists(ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1]);
										ptrMeshPos2.addLinkToPosition(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1], ptrLink);
										this.setDestMapLinkToPos(ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1], ptrMeshPos2);		
									}
								}
							}
						}
					}
				}
				
				//Create also each link to nearby start points (doors)
				for(MapDisplayObjectPoint ptrPoint2 : listDoorPoints) {
					// Door-to-door links: both ends are flagged as doors, and listDoorPoints loses
					// each processed point so each pair is tried once.
					if(ptrPoint1 != ptrPoint2) {
						if(DistanceUtils.getKartesianDistanceInMeter(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1], ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1]) <= 500) {
							//Check if there is a link between those two points
							if(getIsEveryWalkableBetweenThoseTwoPoints(ptrPoint1,true,ptrPoint2,true)) {
								boolean bLinkExists = checkIfLinkAlreadyExists(ptrPoint1, ptrPoint2);
								
								if(!bLinkExists) {
									//Create link here
									MapDisplayObjectRoadLink ptrLink = createLinkForRouting(ptrPoint1,ptrPoint2);
									if(ptrLink != null) {
										DestMapMeshLinks ptrMeshPos1 = getDestMapTileLinkCreateNewIfNotExists(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1]);
										ptrMeshPos1.addLinkToPosition(ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1], ptrLink);
										this.setDestMapLinkToPos(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1], ptrMeshPos1);				
								
										DestMapMeshLinks ptrMeshPos2 = getDestMapTileLinkCreateNewIfNotExists(ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1]);
										ptrMeshPos2.addLinkToPosition(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1], ptrLink);
										this.setDestMapLinkToPos(ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1], ptrMeshPos2);		
									}
								}
							}
						}
					}
				}
				
				//Remove point so next point iteration wont create same links in opposite direction again
				listDoorPoints.remove(ptrPoint1);
			}
		}
		
		//Remove voronoi points which have only links to its neighbour but adds no value as connection between far areas
		removeNoAddedValueVoronoiPoints();
		
		//Create links for routing start points
		for(MapDisplayObjectPoint ptrPoint : m_listRoutingStartPoints) {
			// A link whose two endpoints are the same point has zero length. createLinkForRouting
			// gives it a fresh id, and it is stored under the point's own position, giving routing
			// an entry link for that point.
			MapDisplayObjectRoadLink ptrLink = createLinkForRouting(ptrPoint, ptrPoint);
			if(ptrLink != null) {
				DestMapMeshLinks ptrMeshPos = getDestMapTileLinkCreateNewIfNotExists(ptrPoint.latLonZ[0], ptrPoint.latLonZ[1]);
				ptrMeshPos.addLinkToPosition(ptrPoint.latLonZ[0], ptrPoint.latLonZ[1], ptrLink);
				this.setDestMapLinkToPos(ptrPoint.latLonZ[0], ptrPoint.latLonZ[1], ptrMeshPos);		
			}
			// Stored even when the link is null, so the map has a key for every start point.
			m_hashRoutingStartPointLinks.put(ptrPoint, ptrLink);
		}
		
		// Runs after the pruning step, so only surviving voronoi points get their own entry link.
		for(MapDisplayObjectPoint ptrPoint : m_listVoronoiPoints) {
			MapDisplayObjectRoadLink ptrLink = createLinkForRouting(ptrPoint, ptrPoint);
			if(ptrLink != null) {
				DestMapMeshLinks ptrMeshPos = getDestMapTileLinkCreateNewIfNotExists(ptrPoint.latLonZ[0], ptrPoint.latLonZ[1]);
				ptrMeshPos.addLinkToPosition(ptrPoint.latLonZ[0], ptrPoint.latLonZ[1], ptrLink);
				this.setDestMapLinkToPos(ptrPoint.latLonZ[0], ptrPoint.latLonZ[1], ptrMeshPos);		
			}
			m_hashRoutingStartPointLinks.put(ptrPoint, ptrLink);
		}
		
		
		// Needs all links to exist; its call to getAllLinks also fills the m_listRoutingLinks
		// cache.
		createAccessorCrossesLinkList();
		
		// End id is inclusive. Example: next id 100 before, three links made, next id 103 after,
		// so the range is 100 to 102.
		if(m_iStartLinkId == m_iNextLinkId) {
			m_iStartLinkId = -1;
			m_iEndLinkId = -1;
		} else {
			m_iEndLinkId = m_iNextLinkId - 1;
		}
		
	}
		
	/**
	 * Looks at voronoi pairs closer than 50 m that are directly linked. If both positions report
	 * the same connected positions, tested with containsAll in both directions so order and
	 * duplicates do not matter, the second point is removed as redundant.
	 */
	public void removeNoAddedValueVoronoiPoints() {
		for(int i=0;i<m_listVoronoiPoints.size();i++) {
			for(int j=0;j<m_listVoronoiPoints.size();j++) {
				MapDisplayObjectPoint ptrPoint1 = m_listVoronoiPoints.get(i);
				MapDisplayObjectPoint ptrPoint2 = m_listVoronoiPoints.get(j);
				
				if(ptrPoint1 != ptrPoint2) {
					if(DistanceUtils.getKartesianDistanceInMeter(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1], ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1]) <= 50) {
						//Check if there is a link between those two points
						boolean bLinkExists = checkIfLinkAlreadyExists(ptrPoint1, ptrPoint2);
						
						if(bLinkExists) {
							DestMapMeshLinks ptrLinks1 = getDestMapLink(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1]);
							DestMapMeshLinks ptrLinks2 = getDestMapLink(ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1]);
							
							if(ptrLinks1 != null && ptrLinks2 != null) {
								List<String> listConnectedTo1 = ptrLinks1.getIsConnectedToThisPosition();
								List<String> listConnectedTo2= ptrLinks2.getIsConnectedToThisPosition();
								
								boolean bRemoveLink = false;
								
								if(listConnectedTo2.containsAll(listConnectedTo1) && listConnectedTo1.containsAll(listConnectedTo2)) {
									bRemoveLink = true;
								}
								
								if(bRemoveLink) {
									// Removal shrinks m_listVoronoiPoints, which is why both loops
									// re-read size() on each pass.
									removeDestMapVoronoiPoint(ptrLinks2);
								}
							}
						}
					}
				}
				
			}
		}
	}
	
	
	@Override
	public List<MapDisplayObjectRoadLink> getAccessorLinksForRouting(DestinationMapObject ptrDestination) {
		List<MapDisplayObjectRoadLink> listRet = new ArrayList<MapDisplayObjectRoadLink>();
		
		if(ptrDestination != null && ptrDestination.getAccessorRefs() != null && ptrDestination.getAccessorRefs().size() > 0) {
			//Go through all accessor refs
			for(DestinationMapAccessorRefs ptrAccessorRef : ptrDestination.getAccessorRefs()) {
				String strAccessorRefId = ptrAccessorRef.getAccessorRefLinkId();
				// Every '#' is stripped, because accessors are looked up by their id without it.
				strAccessorRefId = strAccessorRefId.replace("#", "");
				
				// The accessor is used without a null check, so every ref of the destination must
				// resolve to an accessor.
				DestinationMapAccessor ptrAccessor = getAccessorById(strAccessorRefId);
				
				//Calculate the center point of the accessor geometry
				MapDisplayObject ptrAccessorGeometry = ptrAccessor.getGeometry();
				int iGeomLength = ptrAccessorGeometry.latLonZ.length;
				MapDisplayObjectPoint ptrPoint = null;
				// With two or more vertices, only the first two are averaged. Example: (48.0,
				// 11.0, 0) and (48.2, 11.4, 2) give (48.1, 11.2, 1).
				if(iGeomLength > 3) {
					//We have more then one point. => create new center point
					int i = 3;
					double[] dCenter = new double[3];
					dCenter[0] = (ptrAccessorGeometry.latLonZ[i-3] + ptrAccessorGeometry.latLonZ[i])/2.0;
					dCenter[1] = (ptrAccessorGeometry.latLonZ[i-2] + ptrAccessorGeometry.latLonZ[i+1])/2.0;
					dCenter[2] = (ptrAccessorGeometry.latLonZ[i-1] + ptrAccessorGeometry.latLonZ[i+2])/2.0;
					
					ptrPoint = new MapDisplayObjectPoint(dCenter, strAccessorRefId);
				} else {
					// A single-vertex geometry is used at its own coordinates.
					ptrPoint = new MapDisplayObjectPoint(ptrAccessorGeometry.latLonZ, strAccessorRefId);
				}
				
				//Now calculate the nearby link to point
				MapDisplayObjectRoadLink ptrRetObj = getNearbyLinkForRouting(ptrPoint);
				
				if(ptrRetObj != null) {
					listRet.add(ptrRetObj);
				}
				
			}
		}
		
		return listRet;
	}
	
	
	@Override
	public MapDisplayObjectRoadLink getNearbyLinkForRouting(MapDisplayObjectPoint ptrPoint) {
		MapDisplayObjectRoadLink ptrRetObj = null;
		
		if(m_hashRoutingStartPointLinks != null) {
			MapDisplayObjectPoint ptrNearestRoutingPoint = null;
			MapDisplayObjectPoint ptrRoutingPoint = null;
			double dDistance = -1;
			double dLastMinDistance = - 1.0;
						
			
			for(int i=0;i<m_listRoutingStartPoints.size();i++) {
				ptrRoutingPoint = m_listRoutingStartPoints.get(i);
				dDistance = DistanceUtils.getKartesianDistanceInMeter(ptrPoint.latLonZ[0], ptrPoint.latLonZ[1],ptrRoutingPoint.latLonZ[0], ptrRoutingPoint.latLonZ[1]);
				
				// -1 marks "no candidate yet"; real distances are never negative.
				if(dLastMinDistance == -1 || dDistance < dLastMinDistance) {
					dLastMinDistance = dDistance;
					ptrNearestRoutingPoint = ptrRoutingPoint;
				}
			}
			
			for(int i=0;i<m_listVoronoiPoints.size();i++) {
				ptrRoutingPoint = m_listVoronoiPoints.get(i);
				dDistance = DistanceUtils.getKartesianDistanceInMeter(ptrPoint.latLonZ[0], ptrPoint.latLonZ[1],ptrRoutingPoint.latLonZ[0], ptrRoutingPoint.latLonZ[1]);
				
				if(dLastMinDistance == -1 || dDistance < dLastMinDistance) {
					dLastMinDistance = dDistance;
					ptrNearestRoutingPoint = ptrRoutingPoint;
				}
			}			
			
			//Get the link which is mapped for this routing start point
			ptrRetObj = m_hashRoutingStartPointLinks.get(ptrNearestRoutingPoint);
			
		}
		
		return ptrRetObj;
	}
	
	
	
	
	//! Calculate the voronoi points
	public void fillMeshWithDestinationVoronoiPoints() {
		// Does nothing when walls are unset or empty, so setWallList must be called first.
		if(m_listWalls != null && m_listWalls.size() > 0) {
		
			//Create voronoi points based on each wallelement
		
			double dNtuGridSizeReduction = Math.abs(Math.cos(m_listWalls.get(0).latLonZ[0] / 180.0 * Math.PI));
			
			// dNtuGridSizeReduction is the cosine of the first wall's first latitude; it rescales
			// for the fact that a degree of longitude shrinks with latitude, and one value serves
			// every wall.
			for(int i=0;i<m_listWalls.size();i++) {
				
				//Point in between
				double[] dCenter = new double[3];
				// Only the first segment of each wall (indices 0 to 5) is used; any further
				// vertices are ignored.
				dCenter[0] = (m_listWalls.get(i).latLonZ[0] + m_listWalls.get(i).latLonZ[3])/2.0;
				dCenter[1] = (m_listWalls.get(i).latLonZ[1] + m_listWalls.get(i).latLonZ[4])/2.0;
				dCenter[2] = (m_listWalls.get(i).latLonZ[2] + m_listWalls.get(i).latLonZ[5])/2.0;
				
				//Get normal vector to walking element and take a voronoi point to its right side (in our case).
				double dSlopeLat = (m_listWalls.get(i).latLonZ[4] - m_listWalls.get(i).latLonZ[1]) * dNtuGridSizeReduction;				
				// The pair (dSlopeLat, dSlopeLon) is the wall direction turned by 90 degrees.
				// Example: a wall from (48.0, 11.0) to (48.0, 11.001) gives dSlopeLat = 0.001 *
				// cos(48°) ≈ 0.000669 and dSlopeLon = 0, so the ray heads north.
				double dSlopeLon = (m_listWalls.get(i).latLonZ[0] - m_listWalls.get(i).latLonZ[3]) / dNtuGridSizeReduction;
								
				
				double[] dEndPoint = new double[3];
				// Scaling by 1000 stretches the short normal into a long ray. In the example it
				// reaches about 0.669 degrees of latitude, far past any facing wall.
				dEndPoint[0] = dCenter[0] + dSlopeLat * 1000;
				dEndPoint[1] = dCenter[1] + dSlopeLon * 1000;
				dEndPoint[2] = dCenter[2];
							
				
				//Check if any wall element is crossed again, if yes, then abort and put the voronoi point there
				double[] dPoint = getPointBetweenThisandNextWall(dCenter,dEndPoint, m_listWalls);
				// Null means no other wall lies on this side, so no point is added there.
				if(dPoint != null) {
					MapDisplayObjectPoint ptrPoint = new MapDisplayObjectPoint(dPoint, null);
					// Checked with the 0.00001-degree box, because walls sharing a corridor often
					// produce nearly the same midpoint.
					if(!getVoronoiPointExists(ptrPoint)) {
						addVoronoiPoint(ptrPoint);					
					}
				}
				
				
				//Point to the other side of the wall
				dEndPoint[0] = dCenter[0] - (dSlopeLat * 1000);
				// Same ray mirrored to the other side of the wall, reusing dEndPoint.
				dEndPoint[1] = dCenter[1] - (dSlopeLon * 1000);
				dEndPoint[2] = dCenter[2];
								
				//Check if any wall element is crossed on that side, if yes, then abort and put the voronoi point there
				dPoint = getPointBetweenThisandNextWall(dCenter, dEndPoint, m_listWalls);
				// As on the first side, a new point is added only if a wall was hit and no point
				// sits within the tolerance box.
				if(dPoint != null) {
					MapDisplayObjectPoint ptrPoint = new MapDisplayObjectPoint(dPoint, null);
					if(!getVoronoiPointExists(ptrPoint)) {
						addVoronoiPoint(ptrPoint);
					}
				}
			}
		}

	}
	
	/**
	 * Points are appended without de-duplication; a null or empty list adds nothing.
	 */
	public void fillMeshWithPointOrDoorLocationVoronoiPoints(List<MapDisplayObjectPoint> listPoints) {
		//Create routing start points for this mesh based on the given locations and doors
		if(listPoints != null && listPoints.size() > 0) {
			for(MapDisplayObjectPoint ptrPoint : listPoints) {
				//Add each door as routing start point so we will create a link out of it, however not as voronoi point
				addRoutingStartPoint(ptrPoint);
			}
		}
	}
	
	/**
	 * Returns the midpoint between the start and the nearest wall the ray crosses, or null when it
	 * crosses none. The crossing array returned by DestMapMeshUtil is overwritten with that
	 * midpoint.
	 */
	private static double[] getPointBetweenThisandNextWall(double[] dStartPoint, double[] dEndPoint, List<MapDisplayObjectRoadLink> listWalls) {
		List<double[]> listCrossings = new ArrayList<double[]>();
		double[] dRet = null;
		
		for(MapDisplayObjectRoadLink ptrWall : listWalls) {
			
			double[] dCrossingPoint = DestMapMeshUtil.getPointsCrosses(dStartPoint, dEndPoint, ptrWall);
			
			// A crossing is kept unless it equals the start at five decimals in both its latitude
			// and its longitude, as the hit on the wall the ray starts on does; a ray along a
			// meridian or a parallel keeps one coordinate of the start.
			if(dCrossingPoint != null && ((Math.round(dCrossingPoint[0] * 100000) != Math.round(dStartPoint[0] * 100000)) || Math.round(dCrossingPoint[1] * 100000) != Math.round(dStartPoint[1] * 100000))) {
				listCrossings.add(dCrossingPoint);
			}
		}
		
		//Search nearest crossing point
		double[] dCrossing = null;
		double dDistance = -1;
		double dLastMinDistance = - 1.0;
		
		for(int i=0;i<listCrossings.size();i++) {
			dCrossing = listCrossings.get(i);
			dDistance = DistanceUtils.getKartesianDistanceInMeter(dStartPoint[0], dStartPoint[1],dCrossing[0], dCrossing[1]);
			
			// Keeps the crossing with the smallest Cartesian distance; on a tie the first one
			// found wins.
			if(dLastMinDistance == -1 || dDistance < dLastMinDistance) {
				dLastMinDistance = dDistance;
				dRet = dCrossing;
			}
		}
		
		if(dRet != null) {
			// Example: start (48.0, 11.0005, 0) and crossing (48.0002, 11.0005, 0) give (48.0001,
			// 11.0005, 0), which lies equally far from both walls.
			dRet[0] = (dStartPoint[0] + dRet[0])/2;
			dRet[1] = (dStartPoint[1] + dRet[1])/2;
			dRet[2] = (dStartPoint[2] + dRet[2])/2;
		}
				
		return dRet;
	}
	
	/**
	 * Returns true only when walls are set and no wall returns a crossing with the segment; with
	 * no wall list the answer is false, so no link can be made.
	 */
	private boolean getIsEveryWalkableBetweenThoseTwoPoints(MapDisplayObject ptrPoint1,MapDisplayObject ptrPoint2) {
		boolean bRet = false;
		
		if(m_listWalls != null) {
			bRet = true;
			
			for(MapDisplayObjectRoadLink ptrWall :  m_listWalls) {
				
				
				double[] dCrossPoint = DestMapMeshUtil.getPointsCrosses(ptrPoint1.latLonZ, ptrPoint2.latLonZ, ptrWall);
				
				if(dCrossPoint != null) {
					bRet = false;
					break;
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Same test, except that a crossing within 1e-9 degrees of a point flagged as a door is
	 * ignored, so a door point lying on a wall line can still be linked.
	 */
	private boolean getIsEveryWalkableBetweenThoseTwoPoints(MapDisplayObject ptrPoint1,boolean bPoint1IsDoor,MapDisplayObject ptrPoint2,boolean bPoint2IsDoor) {
		boolean bRet = false;
		
		if(m_listWalls != null) {
			bRet = true;
			
			for(MapDisplayObjectRoadLink ptrWall :  m_listWalls) {
				
				
				double[] dCrossPoint = DestMapMeshUtil.getPointsCrosses(ptrPoint1.latLonZ, ptrPoint2.latLonZ, ptrWall);
				
				//If there is a cross point but point one is a door => ignore the crossing when it lies on the door itself
				if(dCrossPoint != null && bPoint1IsDoor) {
					if(ptrPoint1.latLonZ[1] >= dCrossPoint[1] - 0.000000001 && ptrPoint1.latLonZ[1] <= dCrossPoint[1] + 0.000000001
							&& ptrPoint1.latLonZ[0] >= dCrossPoint[0] - 0.000000001 && ptrPoint1.latLonZ[0] <= dCrossPoint[0] + 0.000000001
							) {
							dCrossPoint = null;
					}
				}
				
				if(dCrossPoint != null && bPoint2IsDoor) {
					if(ptrPoint2.latLonZ[1] >= dCrossPoint[1] - 0.000000001 && ptrPoint2.latLonZ[1] <= dCrossPoint[1] + 0.000000001
							&& ptrPoint2.latLonZ[0] >= dCrossPoint[0] - 0.000000001 && ptrPoint2.latLonZ[0] <= dCrossPoint[0] + 0.000000001
							) {
							dCrossPoint = null;
					}
				}
				
				if(dCrossPoint != null) {
					bRet = false;
					break;
				}
			}
		}
		
		return bRet;
	}
	
	
	//! Set main accessor list for destination map
		/*!
		   \param hashAccessors - hashmap with accessors (accessorLinkId will be the key)
		*/
	public void setAccessorList(DestinationMapOuterArea ptrOuterArea,HashMap<String, DestinationMapAccessor> hashAccessors) {
		this.setAccessors(hashAccessors);
		createAccessorNormalVectorForOuterArea(ptrOuterArea.getAccessorRefs(),ptrOuterArea.getListOfOutlinesConvexPoly());
		//look for accessors of all destinations in mapData
		List<DestinationMapObject> listDestinations = ptrOuterArea.getDestinations();
		for (DestinationMapObject ptrDestination : listDestinations) {
			createAccessorNormalVectorFromGeometry(ptrDestination.getAccessorRefs(),ptrDestination.getPolygonTriangles());
			if (ptrDestination.getHasChildDestinations()) {
				createAccessorNormalVectorForChildDestinations(ptrDestination.getListOfChildDestinations());
			}
		}

	}


	/**
	 * Depth-first walk over the nesting of child destinations.
	 */
	private void createAccessorNormalVectorForChildDestinations(List<DestinationMapObject> listChildDestination) {
			
		for (DestinationMapObject ptrChildDestination : listChildDestination) {
			createAccessorNormalVectorFromGeometry(ptrChildDestination.getAccessorRefs(),ptrChildDestination.getPolygonTriangles());
			
			if (ptrChildDestination.getHasChildDestinations()) {	//has child destinations?
				createAccessorNormalVectorForChildDestinations(ptrChildDestination.getListOfChildDestinations());
				}
			}		
		}
	
	

	private void createAccessorNormalVectorForOuterArea(List<DestinationMapAccessorRefs> listAccessorRefs,
			List<MapDisplayObjectPolygon> listDestinationGeometry) {

		for (MapDisplayObjectPolygon ptrGeometry : listDestinationGeometry) {
			createAccessorNormalVectorFromGeometry(listAccessorRefs,ptrGeometry);
		}
		
	}

	/**
	 * Each valid consecutive vertex pair becomes a segment with link id -1. Example: an accessor
	 * with three vertices (nine values) yields segments named "<ref>-3" and "<ref>-6". Pairs with
	 * identical endpoints are only logged.
	 */
	protected void createAccessorNormalVectorFromGeometry(List<DestinationMapAccessorRefs> listAccessorRefs,
			MapDisplayObjectPolygon ptrObjectGeometry) {

		if (listAccessorRefs != null && listAccessorRefs.size() > 0) {
			for (DestinationMapAccessorRefs ptrAccessorRef : listAccessorRefs) {
				String strAccessorId = ptrAccessorRef.getAccessorRefLinkId();
				String strAccessorIdWithoutHash = strAccessorId.replace("#", "");
				DestinationMapAccessor ptrAccessorInList = this.m_hashAccessors.get(strAccessorIdWithoutHash);
				if (ptrAccessorInList != null) {
					MapDisplayObject ptrAccessorGeometry = ptrAccessorInList.getGeometry();	
					for(int i=3;i<ptrAccessorGeometry.latLonZ.length;i=i+3) {
						double[] dLatLonZ = new double[] {ptrAccessorGeometry.latLonZ[i - 3], ptrAccessorGeometry.latLonZ[i - 2], ptrAccessorGeometry.latLonZ[i - 1], ptrAccessorGeometry.latLonZ[i], ptrAccessorGeometry.latLonZ[i+1], ptrAccessorGeometry.latLonZ[i+2] };
						if (dLatLonZ[0] == dLatLonZ[3] && dLatLonZ[1] == dLatLonZ[4] && dLatLonZ[2] == dLatLonZ[5]) {
							System.out.println("Accessor with duplicate coordinates found: "+strAccessorIdWithoutHash);
						} else {
							MapDisplayObjectRoadLink ptrAccWall = new MapDisplayObjectRoadLink(-1, dLatLonZ, null, strAccessorId + "-" + i);
							m_listWithAccessorGeom.add(ptrAccWall);
							// Links each segment name back to its ref, so the blocking check can
							// read the ref's direction.
							this.m_hashAccessorRefs.put(ptrAccWall.name, ptrAccessorRef);
						}
						
					}

				}
			}
		}
				
		// Walks every segment collected so far, not only those added in this call, and compares it
		// exactly with each wall in either orientation.
		for (MapDisplayObjectRoadLink ptrAccessor : m_listWithAccessorGeom) {
			for (MapDisplayObjectRoadLink ptrWallElement : m_listWalls) {
				if (ptrAccessor.latLonZ[0] == ptrWallElement.latLonZ[0] && ptrAccessor.latLonZ[1] == ptrWallElement.latLonZ[1]
						&& ptrAccessor.latLonZ[2] == ptrWallElement.latLonZ[2] && ptrAccessor.latLonZ[3] == ptrWallElement.latLonZ[3]
						&& ptrAccessor.latLonZ[4] == ptrWallElement.latLonZ[4] && ptrAccessor.latLonZ[5] == ptrWallElement.latLonZ[5]
						|| ptrAccessor.latLonZ[3] == ptrWallElement.latLonZ[0] && ptrAccessor.latLonZ[4] == ptrWallElement.latLonZ[1] 
								&& ptrAccessor.latLonZ[5] == ptrWallElement.latLonZ[2] && ptrAccessor.latLonZ[0] == ptrWallElement.latLonZ[3]
								&& ptrAccessor.latLonZ[1] == ptrWallElement.latLonZ[4] && ptrAccessor.latLonZ[2] == ptrWallElement.latLonZ[5]) {
							// The vector is (-Δlat, Δlon) of the wall as stored. Its dot product
							// with a link vector laid out as (Δlon, Δlat) equals a 2D cross
							// product, so its sign tells which side of the wall the link heads
							// toward.
							double[] dNormalVectorOutOfDestination = { -(ptrWallElement.latLonZ[3] - ptrWallElement.latLonZ[0]), ptrWallElement.latLonZ[4] - ptrWallElement.latLonZ[1] };
							m_hashAccessorNormalVector.put(ptrAccessor.name, dNormalVectorOutOfDestination);	
						}
					}
				}
	}
	
	/**
	 * Walls whose name ends in "_VIRTUAL" are removed from m_listWalls, so they no longer block
	 * links or later wall tests; every wall name must be non-null.
	 */
	public void removeVirtualWallsForLinkCreation() {
		for (MapDisplayObjectRoadLink ptrWallElement : m_listWalls) {
			if (ptrWallElement.name.endsWith("_VIRTUAL")
					&& m_listWithWallElementsToDelete.contains(ptrWallElement) == false) {
				m_listWithWallElementsToDelete.add(ptrWallElement);
			}
		}
		// Delete entries. (Delete not while iterating a list)
		for (MapDisplayObjectRoadLink ptrWallElementToDelete : m_listWithWallElementsToDelete) {
			// Done in a second pass, because removing from m_listWalls while iterating it would
			// throw ConcurrentModificationException.
			m_listWalls.remove(ptrWallElementToDelete);

	}

	}

	public void setWallList(List<MapDisplayObjectRoadLink> listWalls) {
		// The reference is kept as is, so removeVirtualWallsForLinkCreation also removes entries
		// from the caller's list.
		m_listWalls = listWalls;
	}
	
	public List<MapDisplayObjectRoadLink> getWallList() {
		return m_listWalls;
	}

	
	@Override
	public int getNextLinkIdFromThisMesh() {
		// After createLinks this is the first id not used by this mesh, ready to hand to the next
		// mesh.
		return m_iNextLinkId;
	}
	
	
	//! Check if link already exists
	/*!
	   \param ptrPoint1 - voronoi point where link could be created from or to
	   \param ptrPoint2 - voronoi point where link could be created from or to
	   \return true if a link exists			
	*/	
	protected boolean checkIfLinkAlreadyExists(MapDisplayObjectPoint ptrPoint1, MapDisplayObjectPoint ptrPoint2) {
		// True when either endpoint's entry records a link to the other position; both lookups
		// need exact coordinates.
		boolean bRet = false;
		
		if((getDestMapLink(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1]) != null && getDestMapLink(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1]).getContainLinkToPosition(ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1]))
			|| (getDestMapLink(ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1]) != null &&  getDestMapLink(ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1]).getContainLinkToPosition(ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1]))) 
		{
			bRet = true;
		}
		
		return bRet;
	}
	
	//! Get map link pos at exact lat lon if not exists create new
	/*!
	   \param dLat - latitude
	   \param dLon - longitude
	   \return valid mesh link object (existing or new created)
	*/	
	private DestMapMeshLinks getDestMapTileLinkCreateNewIfNotExists(double dLat, double dLon)  {
		// After inserting a new entry, the recursive call finds it and returns it, so the result
		// is the object stored in the map.
		DestMapMeshLinks ptrReturn = getDestMapLink(dLat, dLon);
		
		if(ptrReturn == null) {
			DestMapMeshLinks ptrPos = new DestMapMeshLinks();
			ptrPos.setLatLon(dLat, dLon);
			
			setDestMapLinkToPos(dLat, dLon, ptrPos);	
			
			ptrReturn = getDestMapTileLinkCreateNewIfNotExists(dLat, dLon);
		}
			
		return ptrReturn;
	}
	
	//! Set a map link (from a position) to exact lat lon
	/*!
	   \param dLat - latitude
	   \param dLon - longitude
	   \param ptrLink - mesh link 
	*/
	private void setDestMapLinkToPos(double dLat, double dLon, DestMapMeshLinks ptrLink) {
		// A null link is ignored; an inner map is created the first time a longitude is seen.
		if(ptrLink != null) {
			if(m_hashDestMapLinks.get(dLon) != null) {
				m_hashDestMapLinks.get(dLon).put(dLat, ptrLink);
			} else {
				HashMap<Double, DestMapMeshLinks> hashNewX = new HashMap<Double, DestMapMeshLinks>();
				hashNewX.put(dLat, ptrLink);
				m_hashDestMapLinks.put(dLon, hashNewX);
			}
		}
	}
	
	/**
	 * Removes the point's link from every neighbour's entry, then removes the point's own entry,
	 * then the first list point with exactly these coordinates.
	 */
	private void removeDestMapVoronoiPoint(DestMapMeshLinks ptrPoint) {
		if(ptrPoint != null) {
			double[] dPointLatLon = ptrPoint.getLatLon();
			
			if(dPointLatLon != null) {
				double dConLat = 0;
				double dConLon = 0;
							
				List<String> listConnectedTo = ptrPoint.getIsConnectedToThisPosition();
				for(String strCon : listConnectedTo) {
					if(!strCon.equalsIgnoreCase(ptrPoint.getId())) {
						// Connected positions are stored as "lat#lon" strings and parsed back
						// here; the neighbour's longitude key must exist in the map.
						String[] straPos = strCon.split("#");
						dConLat = Double.parseDouble(straPos[0]);
						dConLon = Double.parseDouble(straPos[1]);
						
						DestMapMeshLinks ptrConnectionPoint = this.m_hashDestMapLinks.get(dConLon).get(dConLat);
						if(ptrConnectionPoint != null) {
							ptrConnectionPoint.removeLinkToPosition(dPointLatLon[0], dPointLatLon[1]);
						}
					}
				}
				
				// The inner map stays in place even if it becomes empty; getAllLinks simply finds
				// nothing in it.
				m_hashDestMapLinks.get(dPointLatLon[1]).remove(Double.valueOf(dPointLatLon[0]));
				
				//Also remove point in list
				for(MapDisplayObjectPoint ptrPointInList : m_listVoronoiPoints) {
					if(ptrPointInList.latLonZ[0] == dPointLatLon[0] && ptrPointInList.latLonZ[1] == dPointLatLon[1]) {
						m_listVoronoiPoints.remove(ptrPointInList);
						// Leaving the loop right after removal avoids
						// ConcurrentModificationException on the next iteration.
						break;
					}
				}
			}
		}
	}

	@Override
	public void addExternalRoutingLink(double dLat, double dLon, MapDisplayObjectRoadLink ptrLink) {
		if(ptrLink != null) {
			DestMapMeshLinks ptrMeshPos1 = getDestMapTileLinkCreateNewIfNotExists(dLat, dLon);
			ptrMeshPos1.addLinkToPosition(dLat, dLon, ptrLink);
			this.setDestMapLinkToPos(dLat, dLon, ptrMeshPos1);
					
			//Reset getAllLinks
			m_listRoutingLinks = null;
		}
	}
	
	
	//! Get map link pos at exact lat lon
	/*!
	   \param dLat - latitude
	   \param dLon - longitude
	   \return valid mesh link object or null if not found
	*/	
	private DestMapMeshLinks getDestMapLink(double dLat, double dLon) {
		DestMapMeshLinks ptrReturnLink = null;
		
		if(m_hashDestMapLinks.get(dLon) != null && m_hashDestMapLinks.get(dLon).containsKey(dLat)) {
			ptrReturnLink = m_hashDestMapLinks.get(dLon).get(dLat);
		} 
		
		return ptrReturnLink;
	}
	
	//! Creates a link object from 2 points
	/*!
	   \param ptrPoint1 - point one
	   \param ptrPoint2 - point to
	   \return valid link with new created linkId
	*/
	private MapDisplayObjectRoadLink createLinkForRouting(MapDisplayObjectPoint ptrPoint1, MapDisplayObjectPoint ptrPoint2) {
		// Always returns a new link, stored with the level as z on both ends. Point1 comes first
		// if its latitude is smaller, or if not, if its longitude is smaller. Example: (48.1,
		// 11.0) and (48.0, 11.5) put point1 first.
		MapDisplayObjectRoadLink ptrReturn = null;
		
		boolean bPoint1IsLowerLeft = false;
		
		//Check which point is so many lat degrees more on left
		if(ptrPoint1.latLonZ[0] < ptrPoint2.latLonZ[0]) {
			bPoint1IsLowerLeft = true;
		} else {
			if(ptrPoint1.latLonZ[1] < ptrPoint2.latLonZ[1]) {
				bPoint1IsLowerLeft = true;
			}
		}		
		
		if(bPoint1IsLowerLeft) {
			ptrReturn = new MapDisplayObjectRoadLink(m_iNextLinkId++, new double[] {ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1], getLevel(), ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1], getLevel() }, null, Integer.toString(m_iNextLinkId)); 
		} else {
			ptrReturn = new MapDisplayObjectRoadLink(m_iNextLinkId++, new double[] {ptrPoint2.latLonZ[0], ptrPoint2.latLonZ[1], getLevel(), ptrPoint1.latLonZ[0], ptrPoint1.latLonZ[1], getLevel() }, null, Integer.toString(m_iNextLinkId));	
		}

		return ptrReturn;
	}
	
	
	//! Get penalty for walking near a wall 
	/*!
	   \param ptrLink - link in the world
	   \return always zero for the voronoi mesh
	*/
	@Override
	public double getNearWallPenaltyOfLink(MapDisplayObjectRoadLink ptrLink, double dNextToWallPeneltyInMeterPerSec) {
		return 0;
	}
	
	@Override
	public double getDestinationNestingPenaltyForLink(MapDisplayObjectRoadLink ptrLink, boolean bDrivingFromRef, double dNestingPeneltyInMeterPerSec) {
		// The voronoi mesh adds no nesting penalty.
		return 0;
	}
	
	//! Check if walkable between two links
	/*!
	   \param ptrLink1 - link in the world
	   \param ptrLink2 - link in the world
	   \return always false for the voronoi mesh
	*/
	@Override
	public boolean getIsAreaBetweenTwoLinksWalkable(MapDisplayObjectRoadLink ptrLink1, MapDisplayObjectRoadLink ptrLink2) {
		return false;
	}
	
	@Override
	public List<MapDisplayObjectRoadLink> getAllLinks() {
		// Built once and then returned as the same list object, so callers share it. Each link
		// sits in both endpoint entries, so ids already collected are skipped.
		if(m_listRoutingLinks == null) {
			m_listRoutingLinks = new ArrayList<MapDisplayObjectRoadLink>();
			
			//Create list from internal hashmap
			HashMap<Integer,Boolean> hashAlreadyCollectedLinks = new HashMap<Integer, Boolean>();
			
			Set<Double> setLonKeys = m_hashDestMapLinks.keySet();
			for(double dLon : setLonKeys) {
				Set<Double> setLatKeys = m_hashDestMapLinks.get(dLon).keySet();
				for(double dLat : setLatKeys) {
					DestMapMeshLinks ptrInternalLink = m_hashDestMapLinks.get(dLon).get(dLat);
					List<String> listIsConnectedTo = ptrInternalLink.getIsConnectedToThisTiles();
					for(String strConnectedTo : listIsConnectedTo) {
						MapDisplayObjectRoadLink ptrLink = ptrInternalLink.getLinkToThisTile(strConnectedTo);
						if(!hashAlreadyCollectedLinks.containsKey(ptrLink.linkId)) {
							hashAlreadyCollectedLinks.put(ptrLink.linkId, true);
							m_listRoutingLinks.add(ptrLink);
						}
					}
				}
			}
		}
		
		return m_listRoutingLinks;
	}
	
	@Override
	public List<MapObjectRouteBasicAttr> getAllRouteAttributesToLinks() {
		// One attribute object per link, in the same order as getAllLinks, all with identical
		// constant values.
		List<MapObjectRouteBasicAttr> listRouteAttributesToKnownLinks = new ArrayList<MapObjectRouteBasicAttr>();
		List<MapDisplayObjectRoadLink> listAllKnownLinks = this.getAllLinks();
		
		for(int i=0;i<listAllKnownLinks.size();i++) {
			MapObjectRouteBasicAttr ptrRouteAttr = new MapObjectRouteBasicAttr(0L, null, 6, 8, 'B', null, 16, 0);
			listRouteAttributesToKnownLinks.add(ptrRouteAttr);
		}
		
		return listRouteAttributesToKnownLinks;
	}
	
	//! Check if this link belongs to this mesh
	/*!
	   \param iLinkId - id of link
	   \return true if requested linkId belongs to this mesh (could be that a link does not exist)
	*/
	@Override
	public boolean getDoesThisLinkIdBelongToThisMesh(int iLinkId) {
		boolean bRet = false;
		
		// When createLinks made no links, both bounds are -1, so only id -1 matches.
		if(m_iStartLinkId <= iLinkId && iLinkId <= m_iEndLinkId) {
			bRet = true;
		}
		
		return bRet;
	}
	
	@Override
	public boolean getIfAccessorBlocksTravel(MapDisplayObjectRoadLink ptrLink1, MapDisplayObjectRoadLink ptrLink2) {
		// The two-link form never blocks in this mesh.
		return false;
	}
	
	@Override
	public boolean getIfAccessorBlocksTravel(MapDisplayObjectRoadLink ptrLink, boolean bDrivingFromRev) {
		// A link that crosses no accessor segment has no entry and is never blocked.
		List<MapDisplayObjectRoadLink> listAccessorCrosses = this.m_hashAccessorCrossLink.get(ptrLink.linkId);
		boolean bRet = false;
		if (listAccessorCrosses != null && listAccessorCrosses.size() > 0) {
			for (MapDisplayObjectRoadLink ptrAccessor : listAccessorCrosses) {
				double[] dNormalVectorOfAccessor = this.m_hashAccessorNormalVector.get(ptrAccessor.name);
				if (dNormalVectorOfAccessor != null) {
					double[] dVectorOfLink = new double[2];
					// With bDrivingFromRev the vector runs from the link's first vertex to its
					// second; otherwise it runs the other way. Both are laid out as (Δlon, Δlat).
					if (bDrivingFromRev) {
						dVectorOfLink[0] = ptrLink.latLonZ[4] - ptrLink.latLonZ[1];
						dVectorOfLink[1] = ptrLink.latLonZ[3] - ptrLink.latLonZ[0];
					} else {
						dVectorOfLink[0] = ptrLink.latLonZ[1] - ptrLink.latLonZ[4];
						dVectorOfLink[1] = ptrLink.latLonZ[0] - ptrLink.latLonZ[3];
					}
					bRet = this.checkSkalarProductOfVectorsForBlocking(dVectorOfLink, dNormalVectorOfAccessor,this.m_hashAccessorRefs.get(ptrAccessor.name));
				} else {
					System.out.println("Could not find normal vector of accessor " + ptrAccessor.name); 
				}
			}					
		}
		return bRet;
	}

	/**
	 * An accessor with restricted access blocks in every direction. Otherwise, a negative product
	 * blocks EXIT_ONLY and NO_ENTRY, zero (a link parallel to the wall) blocks only NO_ENTRY, and
	 * a positive product blocks ENTER_ONLY and NO_ENTRY.
	 */
	private boolean checkSkalarProductOfVectorsForBlocking(double[] dVectorOfLink, double[] dNormalVectorOfAccessor, DestinationMapAccessorRefs ptrAccessorRef) {
		boolean bRet = false;
		double dSkalar = dVectorOfLink[0] * dNormalVectorOfAccessor[0] + dVectorOfLink[1] * dNormalVectorOfAccessor[1];
		String strAccessorRefIdWithoutHash = ptrAccessorRef.getAccessorRefLinkId();
		// Drops the first character, which must be the '#' prefix for the accessor lookup to
		// succeed.
		strAccessorRefIdWithoutHash = strAccessorRefIdWithoutHash.substring(1, strAccessorRefIdWithoutHash.length());
		DestinationMapAccessor ptrAccessor = this.getAccessorById(strAccessorRefIdWithoutHash);
		if (ptrAccessor != null) if (ptrAccessor.getRestrictedAccess()) bRet = true;  
		//Otherwise the sign of the scalar product decides against the accessor ref direction
		if (bRet == false) {
			if (dSkalar < 0) {
				if (ptrAccessorRef.getDirection() == DestMapDirectionType.EXIT_ONLY || ptrAccessorRef.getDirection() == DestMapDirectionType.NO_ENTRY) {
					bRet = true;
				} 
			}
			else if (dSkalar == 0) {
				if (ptrAccessorRef.getDirection() == DestMapDirectionType.NO_ENTRY) {
					bRet = true;
				}
			}
			else {
				if (ptrAccessorRef.getDirection() == DestMapDirectionType.ENTER_ONLY || ptrAccessorRef.getDirection() == DestMapDirectionType.NO_ENTRY) {
					bRet = true;
				}
			}
		}
		return bRet;
	}

	private void createAccessorCrossesLinkList() {
		// Runs over all links, including the zero-length ones; each call appends to
		// m_hashAccessorCrossLink.
		for (MapDisplayObjectRoadLink ptrLink : this.getAllLinks()) {
			for (MapDisplayObjectRoadLink ptrAccessorGeom : this.m_listWithAccessorGeom) {
				double[] dStartPoint = {ptrLink.latLonZ[0],ptrLink.latLonZ[1],ptrLink.latLonZ[2]}; 
				double[] dEndPoint = {ptrLink.latLonZ[3],ptrLink.latLonZ[4],ptrLink.latLonZ[5]};
				double[] dCrossPoint = DestMapMeshUtil.getPointsCrosses(dStartPoint,dEndPoint,ptrAccessorGeom);
				if (dCrossPoint != null) {
					if (this.m_hashAccessorCrossLink.get(ptrLink.linkId) != null) {
						this.m_hashAccessorCrossLink.get(ptrLink.linkId).add(ptrAccessorGeom);
						
					}
					else {
						List<MapDisplayObjectRoadLink> listAccessors = new ArrayList<MapDisplayObjectRoadLink>();
						listAccessors.add(ptrAccessorGeom);
						this.m_hashAccessorCrossLink.put(ptrLink.linkId, listAccessors);
					}
					// Only the first segment a link crosses is recorded, so each link gets at most
					// one segment per call.
					break;
				}
			}
		}
		
	}
}
