package com.velvorix.rdf_psf_lite_compiler.destination_map;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

import java.util.ArrayList;
import java.util.List;

/**
 * Accessor of a destination map: an id, a restricted-access flag, road-link geometry, a base name
 * and synonym names, each name with a language code.
 */
public class DestinationMapAccessor {
	/** restricted access */
	private boolean m_bRestrictedAccess;
	
	/** accessor id */
	private String m_strAccessorId;
	
	/** accessor geometry */
	private MapDisplayObjectRoadLink m_ptrGeometry;
	
	/** base name */
	private String m_strBaseName;
	
	/** base name lanugage code */
	private String m_strBaseNameLanguageCode;
	
	/** synonym names */
	private List<String> m_listSynonymNames;
	
	/** language codes of synonym names */
	private List<String> m_listSynonymNamesLanguageCodes;
	
	/**
	 * constructor
	 */
	public DestinationMapAccessor ()
	{
		setRestrictedAccess (false);
		setAccessorId(null);
		setGeometry(null);
		// The base name and its language code both start null.
		setBaseName(null, null);
		m_listSynonymNames = new ArrayList<String> ();
		m_listSynonymNamesLanguageCodes = new ArrayList<String> ();
	}
	
	/**
	 * get restricted access
	 * @return restricted access
	 */
	public boolean getRestrictedAccess ()
	{
		return m_bRestrictedAccess;
	}
	
	/**
	 * set restrictedAccess
	 * @param bRestrictedAccess -- restricted access
	 */
	public void setRestrictedAccess (boolean bRestrictedAccess)
	{
		m_bRestrictedAccess = bRestrictedAccess;
	}
	
	/**
	 * get accessor id
	 * @return accessor id
	 */
	public String getAccessorId ()
	{
		return m_strAccessorId;
	}
	
	/**
	 * set accessor id
	 * @param strAccessorId -- accessor id
	 */
	public void setAccessorId (String strAccessorId)
	{
		m_strAccessorId = strAccessorId;
	}
	
	/**
	 * set geometry of accessor
	 * @param ptrGeometry -- geometry
	 */
	public void setGeometry (MapDisplayObjectRoadLink ptrGeometry)
	{
		m_ptrGeometry = ptrGeometry;
	}
	
	/**
	 * get geometry of accessor
	 * @return geometry
	 */
	public MapDisplayObjectRoadLink getGeometry ()
	{
		return m_ptrGeometry;
	}
	
	/**
	 * set the base name
	 * @param strName -- name
	 * @param strLanguageCode -- language code
	 */
	public void setBaseName (String strName, String strLanguageCode)
	{
		m_strBaseName = strName;
		m_strBaseNameLanguageCode = strLanguageCode;
	}
	
	/**
	 * add synonym name
	 * @param strName -- name
	 * @param strLanguageCode -- language code
	 */
	public void addSynonymName (String strName, String strLanguageCode)
	{
		// The name and code lists are parallel: index i of one pairs with index i of the other.
		// Only this method appends to them, always one to each. The getters return the internal
		// lists, so removing from just one of them breaks the pairing.
		m_listSynonymNames.add(strName);
		m_listSynonymNamesLanguageCodes.add(strLanguageCode);
	}
	
	/**
	 * get the base name
	 * @return name
	 */
	public String getBaseName ()
	{
		return m_strBaseName;
	}

	/**
	 * get the language code of base name
	 * @return base name language code
	 */
	public String getBaseNameLanguageCode ()
	{
		return m_strBaseNameLanguageCode;
	}
	
	/**
	 * get synonym names
	 * @return list of synonym names
	 */
	public List<String> getSynonymNames ()
	{
		return m_listSynonymNames;
	}
	
	/**
	 * get language codes of synonym names
	 * @return list of language codes
	 */
	public List<String> getSynonymNameLanguageCode ()
	{
		return m_listSynonymNamesLanguageCodes;
	}
}
