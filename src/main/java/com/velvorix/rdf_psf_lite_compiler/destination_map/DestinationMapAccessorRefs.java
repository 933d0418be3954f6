package com.velvorix.rdf_psf_lite_compiler.destination_map;

/**
 * Accessor reference for a destination object
 *
 */
public class DestinationMapAccessorRefs 
{
	/**
	 * linkId reference
	 */
	private String m_strLinkId;
	
	/**
	 * direction type
	 */
	private DestMapDirectionType m_eDirectionType;
	
	/**
	 * accessor should be highlighted on map
	 */
	private boolean m_bHighlight;
	
	/**
	 * constructor 
	 */
	public DestinationMapAccessorRefs ()
	{
		// The link id is stored as given. DestMapProduct.getAllAccessorRefs strips '#' only from
		// its hash key, not from this field.
		setAccessorRefLinkId (null);
		// The direction starts as INVALID rather than null, so getDirection is non-null unless a
		// caller sets null.
		setDirection (DestMapDirectionType.INVALID);
		setHighlight (false);
	}
	
	/**
	 * set the linkId reference
	 * @param strLinkId -- link id
	 */
	public void setAccessorRefLinkId (String strLinkId)
	{
		m_strLinkId = strLinkId;
	}
	
	/**
	 * get the linkId reference
	 * @return -- linkId
	 */
	public String getAccessorRefLinkId ()
	{
		return m_strLinkId;
	}
	
	/**
	 * set the direction
	 * @param eDirectionType -- type of direction
	 */
	public void setDirection (DestMapDirectionType eDirectionType)
	{
		m_eDirectionType = eDirectionType;
	}
	
	/**
	 * get the direction
	 * @return direction
	 */
	public DestMapDirectionType getDirection ()
	{
		return m_eDirectionType;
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
}
