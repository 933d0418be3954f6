/*
 * Stores the links leading from one point to others, keyed by the target as text "x#y", built
 * either from integer tile indices or from latitude and longitude through Double.toString. A map
 * gives lookup by key and a list keeps the keys in insertion order; the add and remove methods
 * update both. The point's own position is kept in the same text form by setLatLon and read back
 * by getLatLon and getId.
 */
package com.velvorix.rdf_psf_lite_compiler.destination_map;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class DestMapMeshLinks 
{
	/**
	 * Tile and position keys share this map, yet tile 3,7 ("3#7") and position 3.0,7.0 ("3.0#7.0")
	 * stay distinct keys.
	 */
	private HashMap<String,MapDisplayObjectRoadLink> m_hashLinks;
	/**
	 * Keys in insertion order, returned as this same list by both connection getters.
	 */
	private List<String> m_listConnectToThisPoint;
	private String m_strKey;
	
	public DestMapMeshLinks()
	{
		this.m_hashLinks = new HashMap<String,MapDisplayObjectRoadLink>();
		this.m_listConnectToThisPoint = new ArrayList<String>();
		this.m_strKey = "";
	}
	
	public boolean getContainLinkToTile(int iX,int iY)
	{
		String strTestThisKey = Integer.toString(iX) + "#" + Integer.toString(iY);
		return this.m_hashLinks.containsKey(strTestThisKey);
	}
	
	public void addLinkToTile(int iX,int iY,MapDisplayObjectRoadLink ptrLink)
	{
		String strKey = Integer.toString(iX) + "#" + Integer.toString(iY);
		this.m_hashLinks.put(strKey,ptrLink);
		// Re-adding an existing key replaces the map entry but appends the key to the list again.
		this.m_listConnectToThisPoint.add(strKey);
	}
	
	public List<String> getIsConnectedToThisTiles()
	{
		return this.m_listConnectToThisPoint;
	}
	
	public MapDisplayObject getLinkToThisTile(int iToX,int iToY)
	{
		String strKey = Integer.toString(iToX) + "#" + Integer.toString(iToY);
		return this.m_hashLinks.get(strKey);
	}
	
	
	public MapDisplayObjectRoadLink getLinkToThisTile(String strKey)
	{
		return this.m_hashLinks.get(strKey);
	}
	
	
	public boolean getContainLinkToPosition(double dLat,double dLon)
	{
		// Lookup needs the exact Double.toString text, so 52.5 and 52.50000001 are different keys.
		String strTestThisKey = Double.toString(dLat) + "#" + Double.toString(dLon);
		return this.m_hashLinks.containsKey(strTestThisKey);
	}

	
	public void addLinkToPosition(double dLat,double dLon,MapDisplayObjectRoadLink ptrLink)
	{
		String strKey = Double.toString(dLat) + "#" + Double.toString(dLon);
		this.m_hashLinks.put(strKey,ptrLink);
		this.m_listConnectToThisPoint.add(strKey);
	}
	
	
	public void removeLinkToPosition(double dLat,double dLon)
	{
		String strKey = Double.toString(dLat) + "#" + Double.toString(dLon);
		this.m_hashLinks.remove(strKey);
		// List.remove(Object) drops only the first matching key, so a key added twice stays listed
		// once.
		this.m_listConnectToThisPoint.remove(strKey);
	}

	public void setLatLon(double dLat,double dLon)
	{
		m_strKey = Double.toString(dLat) + "#" + Double.toString(dLon);
	}

	
	public double[] getLatLon()
	{
		// Empty until setLatLon is called; otherwise the key is split on '#' and parsed back, so
		// "52.5#13.4" gives {52.5, 13.4}.
		if(m_strKey.length()>0)
		{
			String strA[] = m_strKey.split("#");
			double dRet[] = {Double.parseDouble(strA[0]),Double.parseDouble(strA[1])};
			return dRet;
		}
		else
		{
			return null;
		}
		
	}
	
	
	public String getId()
	{
		return m_strKey;
	}
	
	
	public List<String> getIsConnectedToThisPosition()
	{
		return this.m_listConnectToThisPoint;
	}

	public MapDisplayObject getLinkToThisPosition(double dToLat,double dToLon)
	{
		String strKey = Double.toString(dToLat) + "#" + Double.toString(dToLon);
		return this.m_hashLinks.get(strKey);
	}
	
	
	public MapDisplayObjectRoadLink getLinkToThisPosition(String strKey)
	{
		return this.m_hashLinks.get(strKey);
	}

};
