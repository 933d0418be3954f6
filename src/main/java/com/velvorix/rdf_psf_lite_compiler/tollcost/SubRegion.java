/*
 * Groups the tolls and vehicle categories of one named sub-region. The name is stored with every
 * pay point row, and the compiler iterates both lists without null checks.
 */
package com.velvorix.rdf_psf_lite_compiler.tollcost;

import java.util.List;

public class SubRegion {
  private String name;
  private List<Toll> tollList;
  private List<VehicleCategory> vehicleCategoryList;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<Toll> getTollList() {
    return tollList;
  }

  public void setTollList(List<Toll> tollList) {
    this.tollList = tollList;
  }

  public List<VehicleCategory> getVehicleCategoryList() {
    return vehicleCategoryList;
  }

  public void setVehicleCategoryList(List<VehicleCategory> vehicleCategoryList) {
    this.vehicleCategoryList = vehicleCategoryList;
  }
}
