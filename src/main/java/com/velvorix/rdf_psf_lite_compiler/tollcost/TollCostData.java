package com.velvorix.rdf_psf_lite_compiler.tollcost;

import java.util.List;

/**
 * Root of a parsed toll cost XML file (Toll_Cost_Data): the file's creation date and its
 * sub-regions. TollCostXMLParser always sets the sub-region list, possibly empty, so the
 * compiler iterates it without a null check.
 */
public class TollCostData {
	/**
	 * Creation_Date attribute of the root element, as written in the file. It stays null when the
	 * root element is not named Toll_Cost_Data.
	 */
	private String creationDate;
	private List<SubRegion> subRegionList;

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public List<SubRegion> getSubRegionList() {
		return subRegionList;
	}

	public void setSubRegionList(List<SubRegion> subRegionList) {
		this.subRegionList = subRegionList;
	}
}
