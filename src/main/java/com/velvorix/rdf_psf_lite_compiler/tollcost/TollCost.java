/*
 * Holds one toll cost record read from XML: price, currency, accuracy, flags for discount,
 * daylight, non-daylight and per-kilometre pricing, plus payment methods, vehicle IDs and passes.
 * The parser fills it through the setters. toString then builds a slash-separated key whose list
 * parts are sorted and joined by hyphens, so records that differ only in element order give the
 * same text.
 */
package com.velvorix.rdf_psf_lite_compiler.tollcost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TollCost {

	public static final int METHOD_OF_PAYMENT_CASH = 0;
	public static final int METHOD_OF_PAYMENT_BANK_CARD = 1;
	public static final int METHOD_OF_PAYMENT_CREDIT_CARD = 2;
	public static final int METHOD_OF_PAYMENT_PASS_SUBSCRIPTION = 3;
	public static final int METHOD_OF_PAYMENT_TRANSPONDER = 4;
	public static final int METHOD_OF_PAYMENT_VIDEO_TOLL_CHARGE = 5;
	public static final int METHOD_OF_PAYMENT_EXACT_CASH = 6;
	public static final int METHOD_OF_PAYMENT_TRAVEL_CARD = 7;

	/**
	 * Payment methods are kept as the element text, not as the METHOD_OF_PAYMENT_ integer codes
	 * above; toString sorts this list in place.
	 */
	private List<String> methodOfPaymentList;
	private List<String> vehicleIdList;
	private List<Pass> passList;

	private List<StartEnd> date;
	private List<StartEnd> month;
	private List<StartEnd> day;
	private List<StartEnd> time;

	private Integer cost;
	private String currencyType;
	private Integer accuracy;
	private Boolean discoundAvailable;
	private Boolean daylightHours;
	private Boolean nonDaylightHours;
	private Boolean priceKilometre;

	@Override
	public String toString() {

		// Sorting changes the order of the stored lists themselves, so callers holding them see
		// the new order; both lists must be non-null here, unlike passList, which is checked.
		Collections.sort(methodOfPaymentList);
		Collections.sort(vehicleIdList);

		// Passes are reduced to their distinct toString texts and sorted, so duplicate passes
		// collapse to one name.
		List<String> passNames = new ArrayList<>();
		if (passList != null) {
			for (Pass pass : passList) {
				if (!passNames.contains(pass.toString())) {
					passNames.add(pass.toString());
				}
			}
		}
		Collections.sort(passNames);

		// Non-daylight comes before daylight here, unlike the field order; null Booleans print as
		// "null". Example: EUR, cost 250, accuracy 1, all flags false, payments [CASH,
		// TRANSPONDER], vehicles ["3","1"], no passes gives
		// EUR/250/1/false/false/false/false/CASH-TRANSPONDER/1-3/ with an empty pass segment.
		// Vehicle IDs sort as strings, so "10" comes before "9".
		return getCurrencyType() + "/" + getCost() + "/" + getAccuracy() + "/"
				+ this.discoundAvailable + "/" + this.nonDaylightHours + "/"
				+ this.daylightHours + "/" + this.priceKilometre + "/" 
				+ convertListToString(methodOfPaymentList, "-") + "/"
				+ convertListToString(vehicleIdList, "-") + "/"
				+ convertListToString(passNames, "-");
	}

	public List<String> getMethodOfPaymentList() {
		return methodOfPaymentList;
	}

	public void setMethodOfPaymentList(List<String> methodOfPaymentList) {
		this.methodOfPaymentList = methodOfPaymentList;
	}

	public List<String> getVehicleIdList() {
		return vehicleIdList;
	}

	public void setVehicleIdList(List<String> vehicleIdList) {
		this.vehicleIdList = vehicleIdList;
	}

	public List<Pass> getPassList() {
		return passList;
	}

	public void setPassList(List<Pass> passList) {
		this.passList = passList;
	}

	public List<StartEnd> getDate() {
		return date;
	}

	public void setDate(List<StartEnd> date) {
		this.date = date;
	}

	public List<StartEnd> getMonth() {
		return month;
	}

	public void setMonth(List<StartEnd> month) {
		this.month = month;
	}

	public List<StartEnd> getDay() {
		return day;
	}

	public void setDay(List<StartEnd> day) {
		this.day = day;
	}

	public List<StartEnd> getTime() {
		return time;
	}

	public void setTime(List<StartEnd> time) {
		this.time = time;
	}

	public Integer getCost() {
		return cost;
	}

	public void setCost(Integer cost) {
		this.cost = cost;
	}

	public String getCurrencyType() {
		return currencyType;
	}

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public Integer getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(Integer accuracy) {
		this.accuracy = accuracy;
	}

	public Boolean getDiscoundAvailable() {
		return discoundAvailable;
	}

	public void setDiscoundAvailable(Boolean discoundAvailable) {
		this.discoundAvailable = discoundAvailable;
	}

	public Boolean getDaylightHours() {
		return daylightHours;
	}

	public void setDaylightHours(Boolean daylightHours) {
		this.daylightHours = daylightHours;
	}

	public Boolean getNonDaylightHours() {
		return nonDaylightHours;
	}

	public void setNonDaylightHours(Boolean nonDaylightHours) {
		this.nonDaylightHours = nonDaylightHours;
	}

	public Boolean getPriceKilometre() {
		return priceKilometre;
	}

	public void setPriceKilometre(Boolean priceKilometre) {
		this.priceKilometre = priceKilometre;
	}
	
	/**
	 * Appends each non-null item plus the delimiter (";" when none is given), then cuts the one
	 * trailing delimiter; ["A", null, "B"] with "-" gives "A-B-", then "A-B". A null list returns
	 * null, and an empty list returns an empty string.
	 */
	private static String convertListToString(Collection<String> list, String delimeter) {
		if (list == null) {
			return null;
		}

		String result = "";
		if (delimeter == null) {
			delimeter = ";";
		}

		for (Object item : list) {
			if (item != null) {
				result = result + item + delimeter;
			}
		}

		if (result.endsWith(delimeter)) {
			result = result.substring(0, result.length() - delimeter.length());
		}
		return result;
	}
}
