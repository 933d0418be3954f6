/*
 * Holds the nullable terms of a toll pass: annual, extended annual, day and month counts, and
 * senior eligibility.
 */
package com.velvorix.rdf_psf_lite_compiler.tollcost;

public class Pass {
  private Boolean annual;
  private Boolean extdAnnual;
  private Integer nrOfDays;
  private Integer nrOfMonths;
  private Boolean seniorPass;

  /**
   * Concatenates only the non-null fields as name=value with no separator between them. For
   * example, annual true and nrOfDays 7 give "annual=truenrOfDays=7". When every field is null the
   * result is "".
   */
  @Override
  public String toString() {
    String str1 = annual != null ? "annual=" + annual : "";
    String str2 = extdAnnual != null ? "extdAnnual=" + extdAnnual : "";
    String str3 = nrOfDays != null ? "nrOfDays=" + nrOfDays : "";
    String str4 = nrOfMonths != null ? "nrOfMonths=" + nrOfMonths : "";
    String str5 = seniorPass != null ? "seniorPass=" + seniorPass : "";
    return str1 + str2 + str3 + str4 + str5;
  }

  public Boolean getAnnual() {
    return annual;
  }

  public void setAnnual(Boolean annual) {
    this.annual = annual;
  }

  public Boolean getExtdAnnual() {
    return extdAnnual;
  }

  public void setExtdAnnual(Boolean extdAnnual) {
    this.extdAnnual = extdAnnual;
  }

  public Integer getNrOfDays() {
    return nrOfDays;
  }

  public void setNrOfDays(Integer nrOfDays) {
    this.nrOfDays = nrOfDays;
  }

  public Integer getNrOfMonths() {
    return nrOfMonths;
  }

  public void setNrOfMonths(Integer nrOfMonths) {
    this.nrOfMonths = nrOfMonths;
  }

  public Boolean getSeniorPass() {
    return seniorPass;
  }

  public void setSeniorPass(Boolean seniorPass) {
    this.seniorPass = seniorPass;
  }
}
