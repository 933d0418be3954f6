package com.velvorix.rdf_psf_lite_compiler.destination_map;

import java.util.ArrayList;
import java.util.List;

public class DestinationMapCategory {
	/** category id */
	private int m_iCategoryID;
	
	/** category name */
	private List<String> m_listCategoryName;

	/** language code of category name */
	private List<String> m_listLanguageCode;

	/** TYpe */
	private String m_strType;
	
	/**
	 * constructor
	 */
	public DestinationMapCategory ()
	{
		// A category id of -1 means no id was set.
		setCategoryID (-1);
		setType (null);
		
		m_listCategoryName = new ArrayList<String> ();
		m_listLanguageCode = new ArrayList<String> ();
	}
	
	/**
	 * get the category id
	 * @return categoryid
	 */
	public int getCategoryID ()
	{
		return m_iCategoryID;
	}
	
	/**
	 * set the category id
	 * @param CategoryID -- category id
	 */
	public void setCategoryID (int CategoryID)
	{
		m_iCategoryID = CategoryID;
	}
	
	/**
	 * add to list category name and language code
	 * @param strCategoryName -- category name
	 * @param strLanguageCode -- language code
	 */
	public void addCategoryName (String strCategoryName, String strLanguageCode)
	{
		// Neither argument may be null. A pair where either value is empty is dropped whole, which
		// keeps the name and code lists the same length.
		if (strCategoryName.length() > 0 && strLanguageCode.length() > 0)
		{
			m_listCategoryName.add(strCategoryName);
			m_listLanguageCode.add(strLanguageCode);
		}
	}
	
	/**
	 * get category name for language code, falling back to the first name
	 * @param strLanguageCode -- language code
	 * @return category name
	 */
	public String getCategoryName (String strLanguageCode)
	{
		String strReturnCategoryName = null;
		if (m_listCategoryName.size() > 0)
		{
			// The language code must not be null. An empty code skips the search and falls back to
			// the first name.
			if (strLanguageCode.length() > 0)
			{
				for (int i=0; i<m_listLanguageCode.size(); i++)
				{
					String strTestThis = m_listLanguageCode.get(i);
					// The first matching code wins. For names A(en), B(de), C(en), asking for "en"
					// returns A.
					if (strLanguageCode.equals(strTestThis))
					{
						strReturnCategoryName = m_listCategoryName.get(i);
						break;
					}
				}
			}
			// If nothing matches, the first name added is returned. With no names at all, the
			// result is null.
			if (strReturnCategoryName == null || strReturnCategoryName.length() == 0)
			{
				strReturnCategoryName = m_listCategoryName.get(0);
			}
		}
		
		return strReturnCategoryName;
	}
	
	/**
	 * set the type
	 * @param strType -- type
	 */
	public void setType (String strType)
	{
		m_strType = strType;
	}
	
	/**
	 * get the type
	 * @return type
	 */
	public String getType ()
	{
		return m_strType;
	}
}
