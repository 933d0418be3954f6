package com.velvorix.rdf_psf_lite_compiler.destination_map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One destination or venue map. It holds outer areas, connectors, accessors keyed by id,
 * categories, external point locations, and an id-to-destination lookup that is filled as outer
 * areas are added.
 */
public class DestinationMap {
	private int m_iMainLevel;
	private boolean m_bTopLevelMap;
	private DestinationMapContent m_ptrDestinationMapContent;
	private List<DestinationMapOuterArea> m_listOuterAreas;
	private List<DestinationMapConnector> m_listConnectors;
	private HashMap<String, DestinationMapAccessor> m_hashAccessors;
	private List<DestinationMapCategory> m_listCategories;
	private String m_strDescription;
	private String m_strId;
	private boolean m_bHighlight;
	private HashMap<String, DestinationMapObject> m_hashDestinations;
	private List<DestinationMapObject> m_listExternalPointLocations;
	
	/**
	 * constructor
	 */
	public DestinationMap ()
	{
		// A main level of -1 means no level was set.
		setMainLevel (-1);
		setTopLevelMap (false);
		setDestinationMapContent (null);
		
		setDescription(null);
		setId(null);
		setHighlight (false);
		
		// The collections start empty rather than null, so the add methods work without a prior
		// setter call.
		m_listOuterAreas = new ArrayList<DestinationMapOuterArea> ();
		m_listConnectors = new ArrayList<DestinationMapConnector> ();
		m_hashAccessors = new HashMap<String, DestinationMapAccessor> ();
		m_listCategories = new ArrayList<DestinationMapCategory> ();
		m_hashDestinations = new HashMap<String, DestinationMapObject> ();
		m_listExternalPointLocations = new ArrayList<DestinationMapObject> ();
	}
	
	/**
	 * set the main level
	 * @param iMainLevel -- main level
	 */
	public void setMainLevel (int iMainLevel)
	{
		m_iMainLevel = iMainLevel;
	}
	
	/**
	 * get the main level
	 * @return main level
	 */
	public int getMainLevel ()
	{
		return m_iMainLevel;
	}
	
	/**
	 * set top level map
	 * @param bTopLevelMap -- top level map
	 */
	public void setTopLevelMap (boolean bTopLevelMap)
	{
		m_bTopLevelMap = bTopLevelMap;
	}
	
	/**
	 * is top level map?
	 * @return top level map
	 */
	public boolean isTopLevelMap ()
	{
		return m_bTopLevelMap;
	}
	
	/**
	 * set the destination map content
	 * @param ptrDestinationMapContent -- destination map content
	 */
	public void setDestinationMapContent (DestinationMapContent ptrDestinationMapContent)
	{
		m_ptrDestinationMapContent = ptrDestinationMapContent;
	}
	
	/**
	 * Get the destination map content
	 * @return the destination map content
	 */
	public DestinationMapContent getDestinationMapContent ()
	{
		return m_ptrDestinationMapContent;
	}
	
	/**
	 * add the outer area
	 * @param ptrOuterArea -- outer area
	 */
	public void addOuterArea (DestinationMapOuterArea ptrOuterArea)
	{
		// A null outer area is still appended to the list; only non-null areas are indexed.
		m_listOuterAreas.add(ptrOuterArea);
		
		if (ptrOuterArea != null)
		{
			List<DestinationMapObject> listDest = ptrOuterArea.getDestinations();
			if (listDest != null)
			{
				for (DestinationMapObject ptrObj : listDest)
				{
					String strId = ptrObj.getId();
					// Destinations with a null or empty id stay in their outer area's list but are
					// not indexed. A repeated id, even one from another outer area, replaces the
					// earlier entry.
					if (strId != null && strId.length() > 0)
					{
						m_hashDestinations.put(strId, ptrObj);
					}
					// Unlike the accessor-ref walk in DestMapProduct, this recursion does not
					// check getHasChildDestinations. Any non-null child list is indexed, at every
					// depth.
					processAddChildDestinationsToHashMap (ptrObj.getListOfChildDestinations());
				}
			}
		}
	}
	
	// helper method used to add child destinations to hash map
	private void processAddChildDestinationsToHashMap (List<DestinationMapObject> listChildDest)
	{
		if (listChildDest != null)
		{
			for (DestinationMapObject ptrObj : listChildDest)
			{
				String strId = ptrObj.getId();
				if (strId != null && strId.length() > 0)
				{
					m_hashDestinations.put(strId, ptrObj);
				}
				processAddChildDestinationsToHashMap (ptrObj.getListOfChildDestinations());
			}
		}
	}
	
	/**
	 * get all the outer areas
	 * @return list of outer areas
	 */
	public List<DestinationMapOuterArea> getOuterAreaList ()
	{
		return m_listOuterAreas;
	}
	
	/**
	 * set the connectors
	 * @param listConnectors -- list of connectors
	 */
	public void setConnectors (List<DestinationMapConnector> listConnectors)
	{
		// This replaces the list that addConnector appends to, so the new list must be non-null
		// and modifiable.
		m_listConnectors = listConnectors;
	}
	
	/**
	 * get the list of connectors
	 * @return list of connectors
	 */
	public List<DestinationMapConnector> getConnectorList ()
	{
		return m_listConnectors;
	}
	
	/**
	 * add single connector
	 * @param ptrConnector -- connector
	 */
	public void addConnector (DestinationMapConnector ptrConnector)
	{
		m_listConnectors.add(ptrConnector);
	}
	
	/**
	 * set accessor list
	 * @param hashAccessors -- hash of accessors
	 */
	public void setAccessors (HashMap<String, DestinationMapAccessor> hashAccessors)
	{
		// This replaces the map that addAccessor writes to, so the new map must be non-null.
		m_hashAccessors = hashAccessors;
	}
	
	/**
	 * get hash of accessors
	 * @return hash of accessors
	 */
	public HashMap<String, DestinationMapAccessor> getAccessors ()
	{
		return m_hashAccessors;
	}
	
	/**
	 * add accessor
	 * @param ptrAccessor -- accessor
	 */
	public void addAccessor (DestinationMapAccessor ptrAccessor)
	{
		// Accessors are keyed by id, and a second accessor with the same id replaces the first.
		m_hashAccessors.put(ptrAccessor.getAccessorId(), ptrAccessor);
	}
	
	/**
	 * set list of Categories
	 * @param listCategories -- list of Categories
	 */
	public void setCategorys (List<DestinationMapCategory> listCategories)
	{
		m_listCategories = listCategories;
	}
	
	/**
	 * get list of categories
	 * @return list of categories
	 */
	public List<DestinationMapCategory> getCategorys ()
	{
		return m_listCategories;
	}
	
	/**
	 * add category
	 * @param ptrCategory -- category
	 */
	public void addCategory (DestinationMapCategory ptrCategory)
	{
		m_listCategories.add(ptrCategory);
	}
	
	/**
	 * get the destination description
	 * @return destination description
	 */
	public String getDescription ()
	{
		return m_strDescription;
	}
	
	/**
	 * set the destination description
	 * @param strDescription -- destination description
	 */
	public void setDescription (String strDescription)
	{
		m_strDescription = strDescription;
	}
	
	/**
	 * get the id
	 * @return id
	 */
	public String getId ()
	{
		return m_strId;
	}
	
	/**
	 * set the id
	 * @param strId -- id
	 */
	public void setId (String strId)
	{
		m_strId = strId;
	}
	
	/**
	 * set highlight
	 * @param bHighlight -- highlight
	 */
	public void setHighlight (boolean bHighlight)
	{
		m_bHighlight = bHighlight;
	}
	
	/**
	 * get highlight
	 * @return highlight
	 */
	public boolean getHighlight ()
	{
		return m_bHighlight;
	}
	
	/**
	 * clear the connection helper list
	 */
	public void clearConnectionHelperList ()
	{
		// After this call the lookup is gone: getHashMapWithDestinations returns null and
		// addOuterArea fails. Call it only once all outer areas have been added.
		m_hashDestinations.clear();
		m_hashDestinations = null;
	}
	
	/**
	 * get the hash of destination objects
	 * @return hashmap with destinations
	 */
	public HashMap<String, DestinationMapObject> getHashMapWithDestinations ()
	{
		// This returns the internal map itself, so changes made by the caller show up here.
		return m_hashDestinations;
	}
	
	/**
	 * add external point location
	 * @param ptrExternalPointObject -- external point location object
	 */
	public void addExternalPointLocation (DestinationMapObject ptrExternalPointObject)
	{
		m_listExternalPointLocations.add(ptrExternalPointObject);
	}
	
	/**
	 * get the list of external point location
	 * @return list of point locations
	 */
	public List<DestinationMapObject> getExternalPointLocations ()
	{
		return m_listExternalPointLocations;
	}
}
