package com.velvorix.rdf_psf_lite_compiler.destination_map;

/**
 * This interface will hold all the tags (identifying data) for reading/decoding
 * destination map files in XML format
 *
 */
public interface DestMapTags {
	
	/* Tags for destination maps*/
	/** destination map product element -- main element */
	public static final String DEST_MAP_PRODUCT = "DestMapProduct";
	
	/** venue map product element -- main element */
	public static final String VENUE_MAP_PRODUCT = "VenueMapProduct";
	
	/** bounded by element */
	public static final String DEST_MAP_BOUNDED_BY = "boundedBy";
	
	/** envelope element */
	public static final String DEST_MAP_ENVELOPE = "Envelope";
	
	/** srsDimension element */
	public static final String DEST_MAP_SRS_DIMENSION = "srsDimension";
	
	/** lower corner element */
	public static final String DEST_MAP_LOWER_CORNER = "lowerCorner";
	
	/** upper corner element */
	public static final String DEST_MAP_UPPER_CORNER = "upperCorner";
	
	/** destination map content element */
	public static final String DEST_MAP_CONTENT = "Content";
	
	/** destination map pvid element */
	public static final String DEST_MAP_PVID = "PVID";
	
	/** destination map category id element */
	public static final String DEST_MAP_CATEGORY_ID = "CategoryID";
	
	/** destination map names element */
	public static final String DEST_MAP_NAMES = "Names";
	
	/** destination map name element */
	public static final String DEST_MAP_NAME = "Name";
	
	/** destination map name (text element) */
	public static final String DEST_MAP_NAME_TEXT = "Text";
	
	/** destination map name type */
	public static final String DEST_MAP_NAME_TYPE = "Type";
	
	/** destination map name language code attribute */
	public static final String DEST_MAP_NAME_LANGUAGE_CODE = "LangCode";
	
	/** destination map geometry element */
	public static final String DEST_MAP_GEOMETRY = "Geometry";
	
	/** destination map surface member */
	public static final String DEST_MAP_SURFACE_MEMBER = "surfaceMember";
	
	/** destination map polygon */
	public static final String DEST_MAP_POLYGON = "Polygon";
	
	/** destination map exterior */
	public static final String DEST_MAP_EXTERIOR = "exterior";
	
	/** destination map linear ring */
	public static final String DEST_MAP_LINEAR_RING = "LinearRing";
	
	/** destination map geometry position */
	public static final String DEST_MAP_GEOMETRY_POSITION = "pos";
	
	/** destination map destination maps */
	public static final String DEST_MAP_DESTINATION_MAPS = "DestinationMaps";
	
	/** destination map destination map */
	public static final String DEST_MAP_DESTINATION_MAP = "DestinationMap";
	
	/** venue map venue maps */
	public static final String VENUE_MAP_DESTINATION_MAPS = "VenueMaps";
	
	/** venue map venue map */
	public static final String VENUE_MAP_DESTINATION_MAP = "VenueMap";
	
	/** destination map main level */
	public static final String DEST_MAP_MAIN_LEVEL = "MainLevel";
	
	/** destination map top level map */
	public static final String DEST_MAP_TOP_LEVEL_MAP = "TopLevelMap";
	
	/** destination map outer areas */
	public static final String DEST_MAP_OUTER_AREAS = "OuterAreas";

	/** destination map outer area */
	public static final String DEST_MAP_OUTER_AREA = "OuterArea";
	
	/** destination map level number */
	public static final String DEST_MAP_LEVEL_NUMBER = "LevelNumber";
	
	/** destination map id */
	public static final String DEST_MAP_ID = "id";
	
	/** destination map destinations */
	public static final String DEST_MAP_DESTINATIONS = "Destinations";

	/** destination map destination */
	public static final String DEST_MAP_DESTINATION = "Destination";
	
	/** destination map open area */
	public static final String DEST_MAP_OPEN_AREA = "OpenArea";
	
	/** destination map area type */
	public static final String DEST_MAP_AREA_TYPE = "AreaType";
	
	/** destination map child destinations */
	public static final String DEST_MAP_CHILD_DESTINATION = "ChildDestinations";
	
	/** destination map accessor refs */
	public static final String DEST_MAP_ACCESSOR_REFS = "AccessorRefs";
	
	/** destination map accessor ref */
	public static final String DEST_MAP_ACCESSOR_REF = "AccessorRef";
	
	/** destination map href -- link id ref */
	public static final String DEST_MAP_HREF = "href";
	
	/** destination map direction */
	public static final String DEST_MAP_DIRECTION = "Direction";
	
	/** destination map connectors */
	public static final String DEST_MAP_CONNECTORS = "Connectors";

	/** destination map connector element */
	public static final String DEST_MAP_CONNECTOR = "Connector";
	
	/** destination map connector class */
	public static final String DEST_MAP_CONNECTOR_CLASS = "ConnectorClass";
	
	/** destination map destination1 */
	public static final String DEST_MAP_CON_DEST1 = "Destination1";
	
	/** destination map destination2 */
	public static final String DEST_MAP_CON_DEST2 = "Destination2";
	
	/** Destination map accessors */
	public static final String DEST_MAP_ACCESSORS = "Accessors";
	
	/** Destination map accessor */
	public static final String DEST_MAP_ACCESSOR = "Accessor";
	
	/** Destination map restricted access */
	public static final String DEST_MAP_RESTRICTED_ACCESS = "RestrictedAccess";
	
	/**
	 * destination map curveProperty, element holding geometry of accessor
	 */
	public static final String DEST_MAP_CURVE_PROPERTY = "curveProperty";
	
	/**
	 * destination map LineString, element holding geometry of accessor
	 */
	public static final String DEST_MAP_LINE_STRING = "LineString";
	
	/**
	 * Destination map metadata
	 */
	public static final String DEST_MAP_METADATA = "Metadata";
	
	/**
	 * Destination map categories
	 */
	public static final String DEST_MAP_CATEGORIES = "Categories";
	
	/**
	 * Destination map category
	 */
	public static final String DEST_MAP_CATEGORY = "Category";
	
	/**
	 * Destination map category type
	 */
	public static final String DEST_MAP_TYPE = "Type";
	
	/**
	 * Destination map category name
	 */
	public static final String DEST_MAP_CATEGORY_NAME = "CategoryName";
	
	/**
	 * Destination map Chains
	 */
	public static final String DEST_MAP_CHAINS = "Chains";
	
	/**
	 * Destination map CuisineTypes
	 */
	public static final String DEST_MAP_CUISINE_TYPES = "CuisineTypes";
	
	/**
	 * Destination map chain ID
	 */
	public static final String DEST_MAP_CHAIN_ID = "ChainID";
	
	/**
	 * Destination map language code attribute
	 */
	public static final String DEST_MAP_LANG_CODE = "LangCode";
	
	/**
	 * Destination map destination description 
	 */
	public static final String DEST_MAP_DESCRIPTION = "description";
	
	/**
	 * Destination map schema version 
	 */
	public static final String DEST_MAP_SCHEMA_VERSION = "SchemaVersion";
	
	/**
	 * external point locations  
	 */
	public static final String DEST_MAP_EXTERNAL_POINT_LOCATIONS = "ExternalPointLocations";
	
	/**
	 * external point location  
	 */
	public static final String DEST_MAP_POINT_LOCATION = "PointLocation";
	
	/**
	 * point  
	 */
	public static final String DEST_MAP_POINT = "Point";
	
	/**
	 * point property  
	 */
	public static final String VENUE_MAP_POINT_PROPERTY = "pointProperty";
	
	/**
	 * curve property  
	 */
	public static final String VENUE_MAP_CURVE_PROPERTY = "curveProperty";
	
	/**
	 * line string  
	 */
	public static final String VENUE_MAP_LINESTRING = "LineString";
	
	/**
	 * Routing Graph
	 */
	public static final String VENUE_MAP_ROUTING_GRAPH = "RoutingGraph";
	
	/**
	 * Routing Graph node
	 */
	public static final String VENUE_MAP_ROUTING_NODE = "Node";
	
	/**
	 * Routing Graph link
	 */
	public static final String VENUE_MAP_ROUTING_LINK = "Link";
	
	/**
	 * Routing Graph direction
	 */
	public static final String VENUE_MAP_ROUTING_DIRECTION = "Direction";
	
	/**
	 * Routing Graph point location ref
	 */
	public static final String VENUE_MAP_POINT_LOCATION_REF = "PointLocationRef";
	
	/**
	 * Routing Graph from node
	 */
	public static final String VENUE_MAP_POINT_FROM_NODE = "FromNode";
	
	/**
	 * Routing Graph to node
	 */
	public static final String VENUE_MAP_POINT_TO_NODE = "ToNode";
}
