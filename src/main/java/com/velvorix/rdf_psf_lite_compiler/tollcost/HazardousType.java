/*
 * Holds two nullable text values for a hazardous material kind, exposed only through getters and
 * setters and set by the parser.
 */
package com.velvorix.rdf_psf_lite_compiler.tollcost;

public class HazardousType {
  private String explosives;
  private String anyHazardousMaterial;

  public String getExplosives() {
    return explosives;
  }

  public void setExplosives(String explosives) {
    this.explosives = explosives;
  }

  public String getAnyHazardousMaterial() {
    return anyHazardousMaterial;
  }

  public void setAnyHazardousMaterial(String anyHazardousMaterial) {
    this.anyHazardousMaterial = anyHazardousMaterial;
  }
}
