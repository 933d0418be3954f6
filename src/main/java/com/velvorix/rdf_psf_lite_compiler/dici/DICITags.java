/*
 * Holds the fixed spellings of the DICI XML vocabulary: String constants for local names and
 * values, and QName constants that also carry a namespace URI. Interface fields are implicitly
 * public, static and final, so none can be reassigned even without the final keyword. A String
 * matches only its exact, case-sensitive spelling, while QName.equals compares namespace URI and
 * local part but ignores the prefix.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import javax.xml.namespace.QName;

/**
 * Declares constants only, with no methods, so a class can implement it to use these names without
 * having to implement anything.
 */
public interface DICITags {

	/**
	 * Java string equality is case-sensitive, so ACTUAL_LOCATION, which is ActualLocation with a
	 * capital A, never equals a lower-case spelling the way accessPoint is written.
	 */
	public static String ACCESS_ATTRIBUTION = "accessAttribution";
	public static String ACCESS_FEATURES = "accessFeatures";
	public static String ACCESS_POINTS = "accessPoints";
	public static String ACCESS_POINT = "accessPoint";
	public static String ACCESS_POINT_HOURS = "accessPointHours";
	public static String ACCESS_POI_LOCATION = "accessPoiLocation";
	public static String ACTUAL_LOCATION = "ActualLocation";
	public static String APPROXIMATE_TRANSFER_TIME = "approximateTransferTime";
	/**
	 * BLANK is one space character and does not compare equal to EMPTY on the next line.
	 */
	public static String BLANK = " ";
	public static String EMPTY = "";
	public static String CROSSWALK = "crosswalk";
	public static String DEFAULT = "default";
	public static String DT = "DT";
	public static String SIGNAGE = "signage";
	public static String FIRST_LINK_CORNER = "firstLinkCorner";
	public static String SECOND_LINK_CORNER = "secondLinkCorner";
	public static String FIRST_LINK_PVID = "firstLinkPvid";
	public static String SECOND_LINK_PVID = "secondLinkPvid";
	public static String NODE_PVID = "nodePvid";

	// -----------------------PEDESTRIAN_FEATURE---------------------------
	public static String CURB_RAMP = "curbRamp";
	public static String CROSSWALK_TYPE = "crosswalkType";
	public static String CONNECTION_ACCESS_RESTRICTION = "connectionAccessRestriction";
	public static String CONNECTION_LOCATION = "connectionLocation";
	public static String CONNECTION_TYPE = "connectionType";
	public static String CURVE_PROPERTY = "curveProperty";
	public static String CIRCULAR = "circular";
	public static String DIRECTION_OF_TRAVEL = "directionOfTravel";
	/**
	 * From here to EXIT_ONLY each value is spelled in capitals exactly like its constant name,
	 * unlike the camel-case values around them; NOT_APPLICABLE, PEDESTRIAN_RAMP and STAIRS below
	 * follow the same pattern.
	 */
	public static String ELEVATOR = "ELEVATOR";
	public static String ENTRANCE_AND_EXIT = "ENTRANCE_AND_EXIT";
	public static String ENTRANCE_ONLY = "ENTRANCE_ONLY";
	public static String ESCALATOR = "ESCALATOR";
	public static String EXIT_ONLY = "EXIT_ONLY";

	public static String EXTERNAL = "external";
	public static String GRADE = "grade";
	public static String GRADE_DIRECTION = "gradeDirection";
	/**
	 * GROUND_LEVEL and JUNCTION_REF have values starting with a capital letter, as do
	 * NON_REF_JUNCTION, PHONETICS_NAME and REF_JUNCTION below.
	 */
	public static String GROUND_LEVEL = "GroundLevel";
	public static String JUNCTION_REF = "JunctionRef";
	public static String LINE_ID = "lineId";
	public static String LINK_ATT = "linkAtt";
	public static String LINK_PVID = "linkPvid";
	public static String NAME = "name";
	public static String NAMES = "names";
	public static String NON_REF_JUNCTION = "NonRefJunction";
	public static String NOT_APPLICABLE = "NOT_APPLICABLE";
	public static String PEDESTRIAN_COVERAGE = "pedestrianCoverage";
	public static String PEDESTRIAN_RAMP = "PEDESTRIAN_RAMP";
	public static String PHONETICS_NAME = "PhoneticsName";

	/**
	 * PHONETIC_LANG_CODE is PhoneticLangCode with a capital P, while LANG_CODE further down is
	 * langCode, so the two never compare equal.
	 */
	public static String PHONETIC_LANG_CODE = "PhoneticLangCode";
	public static String PLATFORM_ID1 = "platformId1";
	public static String PLATFORM_ID2 = "platformId2";
	public static String PLATFORM_LEVEL = "platformLevel";
	public static String REF_JUNCTION = "RefJunction";
	public static String SIDEWALK_LOCATION = "sidewalkLocation";
	public static String SECOND_NODE_PVID = "secondNodePvid";
	public static String STAIRS = "STAIRS";
	public static String STAIRS_TRAVERSAL = "stairsTraversal";
	public static String STAIR_LOCATION = "stairLocation";
	/**
	 * STL holds the same text as the local part of QN_STL_STL at the end of this interface, but as
	 * a String it carries no namespace.
	 */
	public static String STL = "STL";
	public static String START_TIME = "startTime";
	public static String END_TIME = "endTime";
	public static String STL_JUNCTIONS = "STLJunctions";
	public static String STL_JUNCTION = "STLJunction";
	public static String STL_JUNCTION_REF = "STLJunctionRef";
	public static String STL_LINKS = "STLLinks";
	public static String STL_LINK = "STLLink";
	public static String STL_STOP = "STLStop";
	/**
	 * STOP_ID is StopId with a capital S, while STOP_POINT_ID below is stopId; the values differ
	 * only in the case of the first letter, so each matches only its own spelling.
	 */
	public static String STOP_ID = "StopId";
	public static String STREET_LIGHT = "streetLight";
	public static String TEXT = "Text";
	public static String TRANSFER_ID = "transferId";
	public static String TRANSIT_GUIDANCES = "transitGuidances";
	public static String TRANSIT_GUIDANCE = "transitGuidance";
	public static String TRANSIT_GUIDANCE_ID = "transitGuidanceId";
	public static String TRANSIT_LINES = "transitLines";
	public static String TRANSIT_LINE = "transitLine";
	public static String STL_STOP_GROUPS = "STLStopGroups";
	public static String TRANSIT_STOPS = "transitStops";
	public static String TRANSIT_STOP = "transitStop";
	public static String TRANSIT_STOP_PLATFORMS = "transitStopPlatforms";
	public static String TRANSIT_STOP_PLATFORM = "transitStopPlatform";
	public static String TRANSIT_TRANSFERS = "transitTransfers";
	public static String TRANSIT_TRANSFER = "transitTransfer";
	public static String TRANSIT_TRANSFER_ATTRIBUTION = "transitTransferAttribution";
	public static String TRANSLITERATED_TEXT = "TransliteratedText";
	public static String TUNNEL = "Tunnel";
	public static String VIRTUAL_CONNECTION = "virtualConnection";
	public static String VIRTUAL_CONNECTION_ATT = "virtualConnectionAttribution";
	/*
	 * Some additional constants for the dci namespace
	 */
	public static String ACTION = "action";
	/**
	 * These two values extend VALIDITY_PERIOD_SIF further down, so a startsWith test on
	 * validityPeriodSif would accept all three; only whole-string comparison keeps them apart.
	 */
	public static String VALIDITY_PERIOD_SIF_END_DATE = "validityPeriodSifEndDate";
	public static String VALIDITY_PERIOD_SIF_REFERENCE_DATE = "validityPeriodSifReferenceDate";
	public static String VALIDITY_PERIOD_GDF = "validityPeriodGdf";

	/*
	 * Some additional constants for the ref namespace
	 */
	public static String COLOUR_KEY = "colourKey";
	public static String FEATURE_TYPE = "featureType";
	public static String SYSTEM_ID = "systemId";
	public static String SYSTEM_ID2 = "systemId2";
	public static String TRANSIT_SYSTEM = "transitSystem";
	public static String TRANSIT_COMPANIES = "transitCompanies";
	public static String TRANSIT_COMPANY = "transitCompany";
	public static String CONTACTS = "contacts";
	public static String TRANSIT_SYSTEM_FEATURES = "transitSystemFeatures";
	public static String STRAND_ID = "strandId";
	public static String TRANSIT_LINE_FEATURES = "transitLineFeatures";
	public static String TRANSIT_STRAND = "transitStrand";
	public static String HEAD_SIGN = "headSign";
	public static String TRANSIT_STRAND_STOP = "transitStrandStop";
	public static String TRANSIT_STOP_FEATURES = "transitStopFeatures";
	public static String SEQUENCE_NUM = "sequenceNum";
	public static String PLATFORM_ID = "platformId";
	public static String TRANSIT_COMPANY_FEATURES = "transitCompanyFeatures";
	public static String COMPANY_ID = "companyId";
	public static String TRANSIT_RUN = "transitRun";
	public static String RUN_TIME = "runTime";
	public static String FREQUENCY_TIME = "frequencyTime";
	/**
	 * The value headway_secs uses an underscore, unlike the camel-case values around it.
	 */
	public static String HEADWAY_SECS = "headway_secs";
	public static String TRANSIT_TIMES = "transitTimes";
	public static String ARRIVAL_TIME = "arrivalTime";
	public static String DEPARTURE_TIME = "departureTime";
	public static String VALIDITY_PERIOD_SIF = "validityPeriodSif";
	public static String STL_STRAND = "STLStrand";
	public static String STL_LINE = "STLLine";
	public static String TRANSIT_FREQUENCIES = "transitFrequencies";

	// -------------------Access Point-------------------------------------
	public static String ACCESS_LEVEL = "accessLevel";
	public static String ACCESS_METHOD = "accessMethod";
	public static String ACCESS_POINT_ID = "accessPointId";
	/**
	 * The value accessPoiPvid has no Point in it, so it does not follow the constant name;
	 * STOP_POINT_POI_PVID below likewise holds stopPoiPvid.
	 */
	public static String ACCESS_POINT_POI_PVID = "accessPoiPvid";
	/**
	 * Latitude goes with LAT_Y and longitude with LON_X, the same pairing as the latY and lonX
	 * fields of DICIPoint.
	 */
	public static String ACCESS_POI_LAT_Y = "accessPoiLatitude";
	public static String ACCESS_POI_LON_X = "accessPoiLongitude";
	public static String ACCESS_TYPE = "accessType";
	public static String FIRST_NODE_PVID = "firstNodePvid";

	public static String LANG_CODE = "langCode";
	public static String STOP_POINT_ID = "stopId";
	public static String STOP_POINT_POI_PVID = "stopPoiPvid";
	public static String STOP_POI_LAT_Y = "stopPoiLatitude";
	public static String STOP_POI_LON_X = "stopPoiLongitude";
	public static String STOP_NAME = "StopName";
	public static String STOP_ID1 = "stopId1";
	public static String STOP_ID2 = "stopId2";
	public static String TRANS_TYPE = "TransType";
	public static String TYPE = "Type";
	public static String STL_STRAND_REFERENCE = "STLStrandReference";
	public static String STL_STRAND_REFERENCE_LIST = "STLStrandReferenceList";
	public static String DASH_COLOUR_KEY = "DashColourKey";
	public static String LINE_NAME = "LineName";
	public static String STL_LINK_REFERENCE = "STLLinkReference";
	public static String STL_LINK_REFERENCE_LIST = "STLLinkReferenceList";
	public static String STL_STOP_REFERENCE = "STLStopReference";
	public static String STL_STOP_REFERENCE_LIST = "STLStopReferenceList";
	public static String STRAND_NAME = "StrandName";

	/**
	 * ID equals the local part of QN_GML_ID but carries no namespace, so on its own it cannot tell
	 * a gml:id from an unqualified id.
	 */
	public static String ID = "id";

	/**
	 * The GML constants share the GML namespace URI with prefix gml; since QName equality ignores
	 * the prefix, a name bound to that URI under another prefix still equals them.
	 */
	public static QName QN_GML_FEATURE_MEMBER = new QName(
			"http://www.opengis.net/gml", "featureMember", "gml");
	public static QName QN_GML_FEATURE_MEMBERS = new QName(
			"http://www.opengis.net/gml", "featureMembers", "gml");
	public static QName QN_GML_ID = new QName("http://www.opengis.net/gml",
			"id", "gml");
	public static QName QN_GML_LINESTRING = new QName(
			"http://www.opengis.net/gml", "LineString", "gml");
	public static QName QN_GML_POINT = new QName("http://www.opengis.net/gml",
			"Point", "gml");
	public static QName QN_GML_POINT_PROPERTY = new QName(
			"http://www.opengis.net/gml", "pointProperty", "gml");
	public static QName QN_GML_POS = new QName("http://www.opengis.net/gml",
			"pos", "gml");
	public static QName QN_GML_POS_LIST = new QName(
			"http://www.opengis.net/gml", "posList", "gml");
	/**
	 * QN_HREF is in the XLink namespace, not GML, so an href without that namespace does not equal
	 * it.
	 */
	public static QName QN_HREF = new QName("http://www.w3.org/1999/xlink",
			"href", "xlink");

	/**
	 * The stl QNames share one namespace URI; this one's local part is STLStopReferenceList, the
	 * value of STL_STOP_REFERENCE_LIST.
	 */
	public static QName QN_JUNTION_REFERENCE_LIST = new QName("http://www.velvorix.com/schema/discoverCities/stl", "STLStopReferenceList", "stl");
	/**
	 * Local part curveProperty in the GML namespace, the same text as the CURVE_PROPERTY string.
	 */
	public static QName QN_CURVE_PROPERTY = new QName("http://www.opengis.net/gml","curveProperty","gml");
	public static QName QN_STL_STL = new QName("http://www.velvorix.com/schema/discoverCities/stl", "STL", "stl");
	/**
	 * The two-argument constructor gives no prefix, and the URI differs from the stl QNames above;
	 * the local part equals VIRTUAL_CONNECTION_ATT.
	 */
	public static QName QN_VIRTUAL_CONNECTION_ATTRIBUTION=new QName("http://www.velvorix.com/schema/discoverCities",
																	"virtualConnectionAttribution");
}
