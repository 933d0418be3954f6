/*
 * Collects, for one transit line and route, the ordered stops (sequence numbers, ids and display
 * points), the segment ids between stops, and the road links that belong to each segment. The
 * lists start empty and grow through the add methods, or are replaced whole through the setters.
 * Getters return the stored lists themselves, so changes made by callers show up in this object.
 */
package com.velvorix.rdf_psf_lite_compiler.transit;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Data holder used when creating the compiled table for transit lines.
 * The data normalize the route and its route links, public transport stops and the display coordinate list.
 */
public class TransitLine {

  /**
   * -1 marks an id that was never set; the set methods store any int, including -1.
   */
  private int m_iLineId = -1;
  private int m_iRouteId = -1;
  private List<Integer> m_listStopSeqNum = new ArrayList<Integer>();
  private List<Integer> m_listStopIds = new ArrayList<Integer>();
  private List<Integer> m_listSegmentIdsBetweenStops = new ArrayList<Integer>();
  private List<MapDisplayObjectPoint> m_listStopDisplayCoordinates = new ArrayList<MapDisplayObjectPoint>();
  private HashMap<Integer, List<MapDisplayObjectRoadLink>> m_hashSegmentsToRouteLinks = new HashMap<Integer, List<MapDisplayObjectRoadLink>>();

  public void setLineId(int iLineId) {
    m_iLineId = iLineId;
  }

  public int getLineId() {
    return m_iLineId;
  }

  public void setRouteId(int iRouteId) {
    m_iRouteId = iRouteId;
  }

  public int getRouteId() {
    return m_iRouteId;
  }

  /**
   * Stores the caller's list object, not a copy. Later addRouteStopSeqNum calls append to that
   * same list, and a null argument makes those calls throw NullPointerException.
   */
  public void setStopSeqNum(List<Integer> listSeqNum) {
    m_listStopSeqNum = listSeqNum;
  }

  public void addRouteStopSeqNum( int iRouteSeqNum) {
    m_listStopSeqNum.add(iRouteSeqNum);
  }
  public List<Integer> getRouteStopSeqNum() {
    return m_listStopSeqNum;
  }

  public void setStopIDs(List<Integer> listStopIds) {
    m_listStopIds = listStopIds;
  }

  public void addStopId( int iStopId) {
    m_listStopIds.add(iStopId);
  }
  public List<Integer> getStopIDs() {
    return m_listStopIds;
  }

  public void setSegmentIdsBetweenStops(List<Integer> listSegmentIdsBetweenStops) {
    m_listSegmentIdsBetweenStops = listSegmentIdsBetweenStops;
  }

  public void addSegmentIdsBetweenStops( int iSegmentIdBetweenStops) {
    m_listSegmentIdsBetweenStops.add(iSegmentIdBetweenStops);
  }
  public List<Integer> getSegmentIdsBetweenStops() {
    return m_listSegmentIdsBetweenStops;
  }

  public void addStopDisplayCoordinate( MapDisplayObjectPoint ptrPoint) {
    m_listStopDisplayCoordinates.add(ptrPoint);
  }
  public List<MapDisplayObjectPoint> getStopDisplayCoordinate() {
    return m_listStopDisplayCoordinates;
  }


  /**
   * Groups links by segment id. The first link for a segment creates its list, and later links
   * append in call order, so duplicates are kept.
   */
  public void addRouteLink( int iSegmentId, MapDisplayObjectRoadLink ptrLink) {
    if ( m_hashSegmentsToRouteLinks.get(iSegmentId) != null) {
      m_hashSegmentsToRouteLinks.get(iSegmentId).add(ptrLink);
    } else {
      List<MapDisplayObjectRoadLink> listRouteLinks = new ArrayList<MapDisplayObjectRoadLink>();
      listRouteLinks.add(ptrLink);
      m_hashSegmentsToRouteLinks.put(iSegmentId, listRouteLinks);
    }
  }
  /**
   * Returns null, not an empty list, for a segment that has no links added.
   */
  public List<MapDisplayObjectRoadLink> getRouteLinks ( int iSegmentId) {
    return m_hashSegmentsToRouteLinks.get(iSegmentId);
  }

}
