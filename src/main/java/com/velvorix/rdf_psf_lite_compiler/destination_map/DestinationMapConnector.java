package com.velvorix.rdf_psf_lite_compiler.destination_map;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;

/**
 * Connects two destinations by link id. Only dest2 also records an outer area id and a level
 * number.
 */
public class DestinationMapConnector
{
	/** id for dest1 */
	private String m_strLinkId1;
	
	/** id for dest2 */
	private String m_strLinkId2;
	
	/** connector type */
	private DestMapConnectorType m_eConnectorType;
	
	/** center point of dest1 */
	private MapDisplayObject m_ptrDest1CenterCoord;
	
	/** center point of dest2 */
	private MapDisplayObject m_ptrDest2CenterCoord;
	
	/** outer area id of dest2 */
	private String m_strDest2OuterAreaId;
	
	/** level number of dest2 */
	private int m_iDest2LevelNumber;
	
	/**
	 * constructor
	 */
	public DestinationMapConnector ()
	{
		// Link ids, center coordinates and the outer area id all start null until set.
		setDest1LinkId(null);
		setDest2LinkId(null);
		setDest1CenterCoord(null);
		setDest2CenterCoord(null);
		// The connector type starts as INVALID rather than null, so getConnectorType is non-null
		// until a caller sets null.
		setConnectorType(DestMapConnectorType.INVALID);
		setDest2OuterAreaId(null);
		// A dest2 level number of -1 means no level was set.
		setDest2LevelNumber(-1);
	}
	
	/**
	 * set the linkId for dest1
	 * @param strLinkId -- link id for dest1 
	 */
	public void setDest1LinkId (String strLinkId)
	{
		m_strLinkId1 = strLinkId;
	}
	
	/**
	 * get the linkId for dest1
	 * @return link Id
	 */
	public String getDest1LinkId ()
	{
		return m_strLinkId1;
	}
	
	/**
	 * set the linkId for dest2
	 * @param strLinkId -- link id for dest2
	 */
	public void setDest2LinkId (String strLinkId)
	{
		m_strLinkId2 = strLinkId;
	}
	
	/**
	 * get the linkId for dest2
	 * @return link Id
	 */
	public String getDest2LinkId ()
	{
		return m_strLinkId2;
	}
	
	/**
	 * set the connector type
	 * @param eConnectorType -- connector type
	 */
	public void setConnectorType (DestMapConnectorType eConnectorType)
	{
		m_eConnectorType = eConnectorType;
	}
	
	/**
	 * get the connector type
	 * @return connector type
	 */
	public DestMapConnectorType getConnectorType ()
	{
		return m_eConnectorType;
	}
	
	/**
	 * set the level number of dest2
	 * @param iLevelNumber -- level number
	 */
	public void setDest2LevelNumber (int iLevelNumber)
	{
		m_iDest2LevelNumber = iLevelNumber;
	}
	
	/**
	 * get the level number of dest2
	 * @return level number
	 */
	public int getDest2LevelNumber ()
	{
		return m_iDest2LevelNumber;
	}
	
	/**
	 * set the outer area id for dest2
	 * @param strOuterAreaId -- outer area id
	 */
	public void setDest2OuterAreaId (String strOuterAreaId)
	{
		m_strDest2OuterAreaId = strOuterAreaId;
	}
	
	/**
	 * get the outer area id for dest2
	 * @return outer area id
	 */
	public String getDest2OuterAreaId ()
	{
		return m_strDest2OuterAreaId;
	}
	
	/**
	 * set center point coordinate for dest2
	 * @param ptrCoord -- center coord of dest2
	 */
	public void setDest2CenterCoord (MapDisplayObject ptrCoord)
	{
		m_ptrDest2CenterCoord = ptrCoord;
	}

	/**
	 * get center point coordinate for dest2
	 * @return center coord
	 */
	public MapDisplayObject getDest2CenterCoord ()
	{
		return m_ptrDest2CenterCoord;
	}
	
	/**
	 * set center point coordinate for dest1
	 * @param ptrCoord -- center coord of dest1
	 */
	public void setDest1CenterCoord (MapDisplayObject ptrCoord)
	{
		m_ptrDest1CenterCoord = ptrCoord;
	}

	/**
	 * get center point coordinate for dest1
	 * @return center coord
	 */
	public MapDisplayObject getDest1CenterCoord ()
	{
		return m_ptrDest1CenterCoord;
	}
}
