/*
 * Reads a toll cost XML file, optionally gzip-compressed, into a TollCostData tree and can print a
 * summary of it. parse opens the file, picks a gzip or plain stream by extension, builds a DOM
 * with parseDocument and walks the root's direct children. Sub_Region elements go to
 * exploreSubRegion, which hands Toll children to exploreToll and Vehicle_Category children to
 * exploreVehicleCategory; exploreToll reads PayPoint elements itself and passes TollCost elements
 * to exploreTollCost. Unknown elements and text nodes are skipped at every level, and every list
 * these methods set is a new, non-null list.
 */
package com.velvorix.rdf_psf_lite_compiler.tollcost;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TollCostXMLParser {
	/**
	 * Prints the creation date, then for each sub-region its name and, for each toll, each pay
	 * point's type and map IDs and each cost's currency and accuracy. The lists are walked without
	 * null checks, which holds for data built by parse; a null tcd prints nothing.
	 */
	public void dumpTollCostData(TollCostData tcd) {
		if (tcd != null) {
			System.out.println("TollCost Creation date: " + tcd.getCreationDate());
			List<SubRegion> subRegions = tcd.getSubRegionList();
			for (SubRegion subRegion : subRegions) {
				System.out.println("\t" + "Name: " + subRegion.getName());

				List<Toll> tollList = subRegion.getTollList();

				for (Toll toll : tollList) {
					List<PayPoint> payPointList = toll.getPayPointList();
					List<TollCost> tollCostList = toll.getTollCostList();

					for (PayPoint payPoint : payPointList) {
						System.out.println("\t\t " + "PayPointType: " + payPoint.getPayPointType());
						System.out.println("\t\t " + "MapId: " + payPoint.getMapId());
						System.out.println("\t\t " + "MapIdEntry: " + payPoint.getMapIdEntry());
						System.out.println("\t\t " + "Kilometres: " + payPoint.getKilometres());
					}

					for (TollCost tollCost : tollCostList) {
						System.out.println("\t\t\t " + "CurrencyType: " + tollCost.getCurrencyType());
						System.out.println("\t\t\t " + "Accuracy: " + tollCost.getAccuracy());
					}
					System.out.println("\n");
				}
			}
		}
	}

	/**
	 * Returns null for a null file; otherwise XML, I/O and number format errors from the explore
	 * methods propagate to the caller. Creation_Date is read only when the root is named
	 * Toll_Cost_Data, but Sub_Region children are collected under any root name.
	 */
	public TollCostData parse(File f) throws Exception {
		if (f != null) {
			try (FileInputStream fis = new FileInputStream(f)) {
				// Only an extension of "gz" in any letter case selects gzip, so data.xml.GZ is
				// decompressed, while data.xml or a file named ".gz" is read as plain XML.
				try (InputStream in = "gz".equals(getExtension(f)) ? new GZIPInputStream(fis) : fis) {
					Document doc = parseDocument(in);

					TollCostData tcd = new TollCostData();
					List<SubRegion> subRegions = new ArrayList<>();

					Element rootElement = doc.getDocumentElement();
					if (rootElement == null)
						throw new Exception("No root element found");

					if (rootElement.getNodeName().equals("Toll_Cost_Data")) {
						String creationDate = rootElement.getAttribute("Creation_Date");
						tcd.setCreationDate(creationDate);
					}

					NodeList nodes = rootElement.getChildNodes();
					// Only direct children of the root are scanned, so a Sub_Region nested deeper
					// is not found.
					for (int i = 0; i < nodes.getLength(); i++) {
						Node node = nodes.item(i);

						if (node instanceof Element) {
							Element subRegionEl = (Element) node;

							if (subRegionEl.getNodeName().equals("Sub_Region")) {
								SubRegion subRegion = exploreSubRegion(subRegionEl);
								subRegions.add(subRegion);
							}
						}
					}

					tcd.setSubRegionList(subRegions);

					return tcd;
				}
			}
		}

		return null;
	}

	/**
	 * Name is stored as returned by getAttribute, which per DOM gives an empty string when the
	 * attribute is absent. Direct Toll and Vehicle_Category children fill two lists kept in
	 * document order.
	 */
	private static SubRegion exploreSubRegion(Element subRegionEl) {
		SubRegion subRegion = new SubRegion();
		String name = subRegionEl.getAttribute("Name");

		subRegion.setName(name);

		List<Toll> tollList = new ArrayList<>();
		List<VehicleCategory> vehicleCategories = new ArrayList<>();

		NodeList subRegionElChildren = subRegionEl.getChildNodes();
		for (int i = 0, j = subRegionElChildren.getLength(); i < j; i++) {
			Node node = subRegionElChildren.item(i);

			if (node instanceof Element) {
				Element childEl = (Element) node;

				if (childEl.getNodeName().equals("Toll")) {
					Toll toll = exploreToll(childEl);
					tollList.add(toll);
				} else if (childEl.getNodeName().equals("Vehicle_Category")) {
					VehicleCategory vehicleCategory = exploreVehicleCategory(childEl);
					vehicleCategories.add(vehicleCategory);
				}
			}
		}

		subRegion.setTollList(tollList);
		subRegion.setVehicleCategoryList(vehicleCategories);
		return subRegion;
	}

	/**
	 * Each attribute is copied only when present: DOM getAttribute returns an empty string for a
	 * missing attribute, so absent fields stay unset. Integer fields go through Integer.valueOf,
	 * which throws NumberFormatException for text such as "2.5" and aborts the whole parse.
	 * Boolean fields use Boolean.valueOf, so any value other than a case-insensitive "true"
	 * becomes false rather than failing.
	 */
	private static VehicleCategory exploreVehicleCategory(Element vehicleEl) {
		VehicleCategory vehicleCategory = new VehicleCategory();

		String vehicleId = vehicleEl.getAttribute("Vehicle_ID");
		if (!vehicleId.equals("")) {
			vehicleCategory.setVehicleId(Integer.valueOf(vehicleId));
		}

		String category = vehicleEl.getAttribute("Category");
		if (!category.equals("")) {
			vehicleCategory.setCategory(category);
		}

		String trailerType = vehicleEl.getAttribute("Trailer_Type");
		if (!trailerType.equals("")) {
			vehicleCategory.setTrailerType(trailerType);
		}

		String nrOfTrailers = vehicleEl.getAttribute("Nr_Of_Trailers");
		if (!nrOfTrailers.equals("")) {
			vehicleCategory.setNrOfTrailers(Integer.valueOf(nrOfTrailers));
		}

		String minNrOfAxlesVehicle = vehicleEl.getAttribute("Min_Nr_Of_Axles_Veh");
		if (!minNrOfAxlesVehicle.equals("")) {
			vehicleCategory.setMinNrOfAxlesVehicle(Integer.valueOf(minNrOfAxlesVehicle));
		}

		String maxNrOfAxlesVehicle = vehicleEl.getAttribute("Max_Nr_Of_Axles_Veh");
		if (!maxNrOfAxlesVehicle.equals("")) {
			vehicleCategory.setMaxNrOfAxlesVehicle(Integer.valueOf(maxNrOfAxlesVehicle));
		}

		String minNrOfAxlesTrailer = vehicleEl.getAttribute("Min_Nr_Of_Axles_Trailer");
		if (!minNrOfAxlesTrailer.equals("")) {
			vehicleCategory.setMinNrOfAxlesTrailer(Integer.valueOf(minNrOfAxlesTrailer));
		}

		String maxNrOfAxlesTrailer = vehicleEl.getAttribute("Max_Nr_Of_Axles_Trailer");
		if (!maxNrOfAxlesTrailer.equals("")) {
			vehicleCategory.setMaxNrOfAxlesTrailer(Integer.valueOf(maxNrOfAxlesTrailer));
		}

		String hybrid = vehicleEl.getAttribute("Hybrid");
		if (!hybrid.equals("")) {
			vehicleCategory.setHybrid(Boolean.valueOf(hybrid));
		}

		String minVehicleHeight = vehicleEl.getAttribute("Min_Veh_Height");
		if (!minVehicleHeight.equals("")) {
			vehicleCategory.setMinVehicleHeight(Integer.valueOf(minVehicleHeight));
		}

		String maxVehicleHeight = vehicleEl.getAttribute("Max_Veh_Height");
		if (!maxVehicleHeight.equals("")) {
			vehicleCategory.setMaxVehicleHeight(Integer.valueOf(maxVehicleHeight));
		}

		String minTrailerHeight = vehicleEl.getAttribute("Min_Trailer_Height");
		if (!minTrailerHeight.equals("")) {
			vehicleCategory.setMinTrailereHeight(Integer.valueOf(minTrailerHeight));
		}

		String maxTrailerHeight = vehicleEl.getAttribute("Max_Trailer_Height");
		if (!maxTrailerHeight.equals("")) {
			vehicleCategory.setMaxTrailereHeight(Integer.valueOf(maxTrailerHeight));
		}

		String minVehicleWeight = vehicleEl.getAttribute("Min_Vehicle_Weight");
		if (!minVehicleWeight.equals("")) {
			vehicleCategory.setMinVehicleWeight(Integer.valueOf(minVehicleWeight));
		}

		String maxVehicleWeight = vehicleEl.getAttribute("Max_Vehicle_Weight");
		if (!maxVehicleWeight.equals("")) {
			vehicleCategory.setMaxVehicleWeight(Integer.valueOf(maxVehicleWeight));
		}

		String minTotalWeight = vehicleEl.getAttribute("Min_Total_Weight");
		if (!minTotalWeight.equals("")) {
			vehicleCategory.setMinTotalWeight(Integer.valueOf(minTotalWeight));
		}

		String maxTotalWeight = vehicleEl.getAttribute("Max_Total_Weight");
		if (!maxTotalWeight.equals("")) {
			vehicleCategory.setMaxTotalWeight(Integer.valueOf(maxTotalWeight));
		}

		String disabledEquipped = vehicleEl.getAttribute("Disabled_Equipped");
		if (!disabledEquipped.equals("")) {
			vehicleCategory.setDisabledEquipped(Boolean.valueOf(disabledEquipped));
		}

		String vehicleMinPollution = vehicleEl.getAttribute("Veh_Min_Pollution");
		if (!vehicleMinPollution.equals("")) {
			vehicleCategory.setVehicleMinPollution(Boolean.valueOf(vehicleMinPollution));
		}

		String hov = vehicleEl.getAttribute("HOV");
		if (!hov.equals("")) {
			vehicleCategory.setHov(Boolean.valueOf(hov));
		}

		String minNrOfPassengers = vehicleEl.getAttribute("Min_Nr_Of_Passengers");
		if (!minNrOfPassengers.equals("")) {
			vehicleCategory.setMinNrOfPassengers(Integer.valueOf(minNrOfPassengers));
		}

		String maxNrOfPassengers = vehicleEl.getAttribute("Max_Nr_Of_Passengers");
		if (!maxNrOfPassengers.equals("")) {
			vehicleCategory.setMaxNrOfPassengers(Integer.valueOf(maxNrOfPassengers));
		}

		String personFee = vehicleEl.getAttribute("Person_Fee");
		if (!personFee.equals("")) {
			vehicleCategory.setPersonFee(Boolean.valueOf(personFee));
		}

		String minNrOfTires = vehicleEl.getAttribute("Min_Nr_Of_Tires");
		if (!minNrOfTires.equals("")) {
			vehicleCategory.setMinNrOfTires(Integer.valueOf(minNrOfTires));
		}

		String maxNrOfTires = vehicleEl.getAttribute("Max_Nr_Of_Tires");
		if (!maxNrOfTires.equals("")) {
			vehicleCategory.setMaxNrOfTires(Integer.valueOf(maxNrOfTires));
		}

		String commercial = vehicleEl.getAttribute("Commercial");
		if (!commercial.equals("")) {
			vehicleCategory.setCommercial(Boolean.valueOf(commercial));
		}

		String hazardousType = vehicleEl.getAttribute("Hazardous_Type");
		if (!hazardousType.equals("")) {
			vehicleCategory.setHazardousType(hazardousType);
		}

		return vehicleCategory;
	}

	/**
	 * Builds a Toll from its direct children in document order: PayPoint elements are read here,
	 * and TollCost elements are handed to exploreTollCost.
	 */
	private static Toll exploreToll(Element tollEl) {
		Toll toll = new Toll();

		List<PayPoint> payPointList = new ArrayList<>();
		List<TollCost> tollCostList = new ArrayList<>();

		NodeList tollElementChildren = tollEl.getChildNodes();
		for (int i = 0; i < tollElementChildren.getLength(); i++) {
			Node node = tollElementChildren.item(i);

			if (node instanceof Element) {
				Element childEl = (Element) node;

				if (childEl.getNodeName().equals("PayPoint")) {
					PayPoint payPoint = new PayPoint();

					String payPointType = childEl.getAttribute("PayPoint_Type");
					payPoint.setPayPointType(payPointType);

					// Map_ID is required: when it is missing, getAttribute yields an empty string
					// and Integer.valueOf throws NumberFormatException.
					String mapId = childEl.getAttribute("Map_ID");
					payPoint.setMapId(Integer.valueOf(mapId));

					// Map_ID_Entry is optional; an absent, empty or whitespace-only value leaves
					// it unset.
					String mapIdEntry = childEl.getAttribute("Map_ID_Entry");
					if (mapIdEntry != null && mapIdEntry.trim().length() > 0) {
						payPoint.setMapIdEntry(Integer.valueOf(mapIdEntry));
					}

					payPointList.add(payPoint);
				} else if (childEl.getNodeName().equals("TollCost")) {
					TollCost tollCost = exploreTollCost(childEl);
					tollCostList.add(tollCost);
				}
			}
		}

		toll.setPayPointList(payPointList);
		toll.setTollCostList(tollCostList);
		return toll;
	}

	/**
	 * Cost and Accuracy must be present integer attributes, or Integer.valueOf throws. The four
	 * Boolean flags become false when absent, because Boolean.valueOf of an empty string is false.
	 */
	private static TollCost exploreTollCost(Element tollCostElement) {
		TollCost tollCost = new TollCost();

		String cost = tollCostElement.getAttribute("Cost");
		String currencyType = tollCostElement.getAttribute("Currency_Type");
		String accuracy = tollCostElement.getAttribute("Accuracy");
		String discountAvailable = tollCostElement.getAttribute("Discount_Available");
		String daylightHrs = tollCostElement.getAttribute("Daylight_Hrs");
		String nonDaylightHrs = tollCostElement.getAttribute("Non_Daylight_Hrs");
		String priceKilometre = tollCostElement.getAttribute("Price_Kilometre");
		
		tollCost.setCost(Integer.valueOf(cost));
		tollCost.setCurrencyType(currencyType);
		tollCost.setAccuracy(Integer.valueOf(accuracy));
		tollCost.setDiscoundAvailable(Boolean.valueOf(discountAvailable));
		tollCost.setDaylightHours(Boolean.valueOf(daylightHrs));
		tollCost.setNonDaylightHours(Boolean.valueOf(nonDaylightHrs));
		tollCost.setPriceKilometre(Boolean.valueOf(priceKilometre));

		List<String> methodOfPaymentList = new ArrayList<>();
		List<String> vehicleIdList = new ArrayList<>();
		List<Pass> passList = new ArrayList<>();

		// Values come from getTextContent, which joins the text of all descendants, so
		// Method_Of_Payment and Vehicle_ID strings are stored untrimmed, as written.
		NodeList tollCostChildren = tollCostElement.getChildNodes();
		for (int i = 0; i < tollCostChildren.getLength(); i++) {
			Node node = tollCostChildren.item(i);
			if (node instanceof Element) {
				Element childEl = (Element) node;

				if (childEl.getNodeName().equals("Method_Of_Payment")) {
					methodOfPaymentList.add(childEl.getTextContent());
				} else if (childEl.getNodeName().equals("Vehicle_ID")) {
					vehicleIdList.add(childEl.getTextContent());
				} else if (childEl.getNodeName().equals("Pass")) {
					// A Pass reads at most one field: the first of Annual, Extd_Annual,
					// Nr_of_Days, Nr_of_Months and Senior_Pass present as an attribute decides
					// which setter gets the element's text, and the attribute's own value is
					// ignored. For example, <Pass Nr_of_Days="x">30</Pass> sets nrOfDays to 30. A
					// Pass with none of these attributes is still added, with no field set.
					Pass pass = new Pass();
					if (childEl.hasAttribute("Annual")) {
						pass.setAnnual(Boolean.valueOf(childEl.getTextContent()));
					} else if (childEl.hasAttribute("Extd_Annual")) {
						pass.setExtdAnnual(Boolean.valueOf(childEl.getTextContent()));
					} else if (childEl.hasAttribute("Nr_of_Days")) {
						pass.setNrOfDays(Integer.valueOf(childEl.getTextContent()));
					} else if (childEl.hasAttribute("Nr_of_Months")) {
						pass.setNrOfMonths(Integer.valueOf(childEl.getTextContent()));
					} else if (childEl.hasAttribute("Senior_Pass")) {
						pass.setSeniorPass(Boolean.valueOf(childEl.getTextContent()));
					}
					passList.add(pass);
				}
			}
		}

		tollCost.setMethodOfPaymentList(methodOfPaymentList);
		tollCost.setVehicleIdList(vehicleIdList);
		tollCost.setPassList(passList);

		return tollCost;
	}

	/**
	 * Loads the whole document into memory. The stream is not closed here; parse's
	 * try-with-resources closes it.
	 */
	public Document parseDocument(InputStream documentStream) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setValidating(false);
		// do not resolve external entities or DTDs
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		domFactory.setExpandEntityReferences(false);

		DocumentBuilder docBuilder = domFactory.newDocumentBuilder();
		domFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
				"http://www.w3.org/2001/XMLSchema");

		return docBuilder.parse(documentStream);
	}

	/**
	 * Returns the text after the last dot, lowercased, or null when there is no dot or the dot is
	 * first (".gz") or last ("data."); for example, "tolls.XML.GZ" gives "gz".
	 */
	private static String getExtension(File f) {
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase();
		}
		return ext;
	}
}
