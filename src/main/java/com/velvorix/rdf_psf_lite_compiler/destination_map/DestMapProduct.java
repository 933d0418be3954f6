package com.velvorix.rdf_psf_lite_compiler.destination_map;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One parsed destination or venue map product. The constructor leaves the outline and
 * destination-map lists null, and the accessor-ref hash stays null until getAllAccessorRefs first
 * builds it.
 */
public class DestMapProduct {
	/** list of outlines */
	private List<MapDisplayObjectPolygon> m_listOfOutlines;
	/** destination map content */
	private DestinationMapContent m_ptrDestMapContent;
	/** id */
	private String m_strId;
	/** Schema Version */
	private String m_strSchemaVersion;
	/** ptr to destination map list */
	private List<DestinationMap> m_listOfDestinationMaps;
	
	private MapDisplayObject m_ptrLowerCornerBB;
	private MapDisplayObject m_ptrUpperCornerBB;
	
	private boolean m_bNavigationMeshCreated;
	
	/** hash of all accessor refs */
	private HashMap<String, DestinationMapAccessorRefs> m_hashAllAccessorsRefs;
	
	private boolean m_bRoutingGraphIncluded;
	
	
	/**
	 * constructor
	 */
	public DestMapProduct ()
	{
		setDestMapContent (null);

		setListOfOutlines (null);

		setId (null);
		
		setSchemaVersion(null);
		
		setLowerCornerBoundingBox(null);
		setUpperCornerBoundingBox(null);
		
		setNavigationMeshCreated(false);
		setRoutingGraphIncluded(false);
	}
	
	/**
	 * set the list of outlines
	 * @param listOfOutlines -- list of outlines
	 */
	public void setListOfOutlines (List<MapDisplayObjectPolygon> listOfOutlines)
	{
		m_listOfOutlines = listOfOutlines;
	}
	
	/**
	 * get the list of outlines
	 * @return list of outlines
	 */
	public List<MapDisplayObjectPolygon> getListOfOutlines ()
	{
		return m_listOfOutlines;
	}
	
	/**
	 * set destination map content
	 * @param ptrDestMapContent -- ptr to destination map content
	 */
	public void setDestMapContent (DestinationMapContent ptrDestMapContent)
	{
		m_ptrDestMapContent = ptrDestMapContent;
	}
	
	/**
	 * get the destination map content
	 * @return ptr to destination map content
	 */
	public DestinationMapContent getDestMapContent ()
	{
		return m_ptrDestMapContent;
	}
	
	/**
	 * set the ptr to lower corner of bounding box
	 * @param ptrCoord -- ptr to lower corner coord
	 */
	public void setLowerCornerBoundingBox (MapDisplayObject ptrCoord)
	{
		m_ptrLowerCornerBB = ptrCoord;
	}
	
	/**
	 * get the ptr to lower corner of bounding box
	 * @return ptr to lower corner coord
	 */
	public MapDisplayObject getLowerCornerBoundingBox()
	{
		return m_ptrLowerCornerBB;
	}
	
	/**
	 * set the ptr to upper corner of bounding box
	 * @param ptrCoord -- ptr to upper corner coord
	 */
	public void setUpperCornerBoundingBox (MapDisplayObject ptrCoord)
	{
		m_ptrUpperCornerBB = ptrCoord;
	}
	
	/**
	 * get the ptr to upper corner of bounding box
	 * @return ptr to upper corner coord
	 */
	public MapDisplayObject getUpperCornerBoundingBox()
	{
		return m_ptrUpperCornerBB;
	}
	
	/**
	 * set the list of destination maps/venue maps
	 * @param listOfDestinationMaps -- destination maps/venue maps
	 */
	public void setDestinationMaps (List<DestinationMap> listOfDestinationMaps)
	{
		m_listOfDestinationMaps = listOfDestinationMaps;
	}
	
	/**
	 * get the list of destination maps/venue maps
	 * @return list of destination maps/venue maps
	 */
	public List<DestinationMap> getDestinationMaps ()
	{
		return m_listOfDestinationMaps;
	}
	
	/**
	 * get the id of destination map product
	 * @return id
	 */
	public String getId ()
	{
		return m_strId;
	}
	
	/**
	 * set the id of the destination map product 
	 * @param strId -- id
	 */
	public void setId (String strId)
	{
		m_strId = strId;
	}
	
	/**
	 * get the schema version
	 * @return schemaversion
	 */
	public String getSchemaVersion ()
	{
		return m_strSchemaVersion;
	}
	
	/**
	 * set the schema version
	 * @param strSchemaVersion -- schema version
	 */
	public void setSchemaVersion (String strSchemaVersion)
	{
		m_strSchemaVersion = strSchemaVersion;
	}
	
	/**
	 * get list of levels included in product
	 * @return list of levels
	 */
	public List<Integer> getListOfLevels ()
	{
		// setDestinationMaps must have been called with a non-null list before this runs. Each
		// level appears once, in the order first seen: outer areas on levels 0, 2, 0, 1 give [0,
		// 2, 1].
		List<Integer> listLevelsIncluded = new ArrayList<Integer> ();
		// go thru each dest map
		for (DestinationMap ptrDestMap : m_listOfDestinationMaps)
		{
			// go thru each outer area
			for (DestinationMapOuterArea ptrOuterArea : ptrDestMap.getOuterAreaList())
			{
				// The int is boxed for contains, which compares Integer values, so equal level
				// numbers match.
				int iLevelNumber = ptrOuterArea.getLevelNumber();
				// if not added, add it now
				if (listLevelsIncluded.contains(iLevelNumber) == false)
				{
					listLevelsIncluded.add(iLevelNumber);
				}
			}
		}
		
		return listLevelsIncluded;
	}
	
	/**
	 * set navigation mesh created
	 * @param bNavigationMeshCreated -- created or not
	 */
	public void setNavigationMeshCreated (boolean bNavigationMeshCreated)
	{
		m_bNavigationMeshCreated = bNavigationMeshCreated;
	}
	
	/**
	 * get the navigation mesh created
	 * @return created or not
	 */
	public boolean getNavigationMeshCreated ()
	{
		return m_bNavigationMeshCreated;
	}
	
	/**
	 * get the all accessor refs
	 * @return accessor refs
	 */
	public HashMap<String, DestinationMapAccessorRefs> getAllAccessorRefs ()
	{
		// build the hash on first use
		if (m_hashAllAccessorsRefs == null && m_listOfDestinationMaps != null)
		{
			// The hash is built once and then cached. Maps or outer areas added after the first
			// call never reach it. If no destination maps were ever set, this method returns null.
			m_hashAllAccessorsRefs = new HashMap<String, DestinationMapAccessorRefs> ();
			for (DestinationMap ptrMap : m_listOfDestinationMaps)
			{
				for (DestinationMapOuterArea ptrOuterArea : ptrMap.getOuterAreaList())
				{
					fillAccessorRefHash (ptrOuterArea.getDestinations());
				}
			}
		}
		
		return m_hashAllAccessorsRefs;
	}
	
	// helper method -- go thru and fill accessor ref hash
	private void fillAccessorRefHash (List<DestinationMapObject> listDestinations)
	{
		// A null or empty destination list adds nothing.
		if (listDestinations != null && listDestinations.size() > 0)
		{
			for (DestinationMapObject ptrDestination : listDestinations)
			{
				// Refs with a null link id are skipped.
				if (ptrDestination.getAccessorRefs() != null && ptrDestination.getAccessorRefs().size() > 0)
				{
					for (DestinationMapAccessorRefs ptrAccessorRef : ptrDestination.getAccessorRefs())
					{
						String strLinkId = ptrAccessorRef.getAccessorRefLinkId();
						if (strLinkId != null)
						{
							// The key has every '#' removed, so "#abc" and "abc" share one key. A
							// later ref with the same key replaces the earlier one.
							m_hashAllAccessorsRefs.put (strLinkId.replace("#", ""), ptrAccessorRef);
						}
					}
				}
				// do this for children
				if (ptrDestination.getHasChildDestinations())
				{
					// Children are walked only when the parent reports getHasChildDestinations.
					// They are added after the parent's refs, so a child's ref wins on a shared
					// key.
					fillAccessorRefHash (ptrDestination.getListOfChildDestinations());
				}
			}
		}
	}
	
	/**
	 * set the routing graph included in product
	 * @param bRoutingGraphIncluded -- included or not
	 */
	public void setRoutingGraphIncluded (boolean bRoutingGraphIncluded)
	{
		m_bRoutingGraphIncluded = bRoutingGraphIncluded;
	}
	
	/**
	 * get the status of the routing graph
	 * @return included or not
	 */
	public boolean getRoutingGraphIncluded ()
	{
		return m_bRoutingGraphIncluded;
	}
}
