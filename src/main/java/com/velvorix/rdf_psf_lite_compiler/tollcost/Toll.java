/*
 * Pairs the pay points of one toll with its shared cost list. Every pay point of the toll receives
 * the same joined cost string.
 */
package com.velvorix.rdf_psf_lite_compiler.tollcost;

import java.util.List;

public class Toll {
  private List<PayPoint> payPointList;
  private List<TollCost> tollCostList;

  public List<PayPoint> getPayPointList() {
    return payPointList;
  }

  public void setPayPointList(List<PayPoint> payPointList) {
    this.payPointList = payPointList;
  }

  public List<TollCost> getTollCostList() {
    return tollCostList;
  }

  public void setTollCostList(List<TollCost> tollCostList) {
    this.tollCostList = tollCostList;
  }
}
