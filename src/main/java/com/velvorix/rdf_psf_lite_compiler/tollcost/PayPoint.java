/*
 * Holds one pay point of a toll. The compiler matches mapId and mapIdEntry against condition ids
 * and stores any null field as 0, "" or 0.0.
 */
package com.velvorix.rdf_psf_lite_compiler.tollcost;

public class PayPoint {
  private String payPointType;
  private Integer mapId;
  private Integer mapIdEntry;
  private Double kilometres;

  public String getPayPointType() {
    return payPointType;
  }

  public void setPayPointType(String payPointType) {
    this.payPointType = payPointType;
  }

  public Integer getMapId() {
    return mapId;
  }

  public void setMapId(Integer mapId) {
    this.mapId = mapId;
  }

  public Integer getMapIdEntry() {
    return mapIdEntry;
  }

  public void setMapIdEntry(Integer mapIdEntry) {
    this.mapIdEntry = mapIdEntry;
  }

  public Double getKilometres() {
    return kilometres;
  }

  public void setKilometres(Double kilometres) {
    this.kilometres = kilometres;
  }
}
