/*
 * Mutable pair of public int bounds; both are 0 until assigned.
 */
package com.velvorix.rdf_psf_lite_compiler.tollcost;

public class StartEnd {
  public int start;
  public int end;
}
