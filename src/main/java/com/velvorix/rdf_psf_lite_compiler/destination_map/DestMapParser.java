/*
 * Reads a destination-map or venue-map XML file, optionally gzip-compressed, into a DestMapProduct
 * tree held by the parser. loadXml walks the document forward once with a StAX reader. It hands
 * each element to a parse method, and every parse method leaves the reader where the next search
 * in the same parent can continue. Once all maps are read it runs cross-map steps: connectors are
 * linked in both directions, and point locations get generated accessors. When any routing nodes
 * are present, each outer area also gets a navigation mesh, with reference nodes resolved and z
 * values set to the level number. The instance counters for virtual accessor ids and link ids run
 * across the whole file, so the parse methods must be called in document order on a single parse.
 */
package com.velvorix.rdf_psf_lite_compiler.destination_map;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolyline;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectVenueLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectVenueNode;
import com.velvorix.rdf_psf_lite.util.Tesselator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Extends Thread so the parse can run in the background through startParsing; a Thread object can
 * be started only once, so each file needs its own parser instance.
 */
public class DestMapParser extends Thread
{
	/**
	 * Path of the file to read; a name ending in ".xml.gz" selects gzip decoding, any other name
	 * is read as plain XML.
	 */
	private String m_strPath;
	/**
	 * Result of the parse: null until a DestMapProduct or VenueMapProduct root element is found,
	 * then filled step by step, so after a failure it holds whatever was built up to that point.
	 */
	private DestMapProduct m_ptrDestMapProduct;
	/**
	 * When true, loadXml stops after the product id, bounding box, content and outlines and skips
	 * every destination or venue map.
	 */
	private boolean m_bJustParseOutlineAndName; 
	/**
	 * Running number behind the generated accessor ids ("acct" + n) and their references ("#acct"
	 * + n); it is never reset, so ids stay unique across all maps of one file.
	 */
	private int m_iVirtualAccessorRefNumber;
	/**
	 * Accessors created by processPointLocations for the map being parsed; they are moved into
	 * that map and the list is cleared before the next map starts.
	 */
	private List<DestinationMapAccessor> m_listGeneratedAccessors;
	/**
	 * Next id handed to a parsed routing link; starts at 1 and grows by one per link over the
	 * whole file, so the third link read gets 3.
	 */
	private int m_iNextFakeLinkId;
	
	public DestMapParser( String strPath )
	{
		m_strPath = strPath;
		m_bJustParseOutlineAndName = false;
		m_iVirtualAccessorRefNumber = 0;
		m_listGeneratedAccessors = new ArrayList<DestinationMapAccessor>();
		setDestMapProduct( null );
		// Link ids are numbered from 1.
		setNextFakeLinkId( 1 );
	}
		
	/**
	 * With bSynchronous false, start() runs loadXml on a new thread and returns at once, so
	 * getDestMapProduct may still return null or a partial product; join the thread before reading
	 * the result.
	 */
	public void startParsing( boolean bSynchronous, boolean bJustParseOutlineAndName )
	{
		m_bJustParseOutlineAndName = bJustParseOutlineAndName;
		if ( bSynchronous )
			run();
		else
		start();
	}
	
	
	@Override
	public void run()
	{
		loadXml();		
	}

	/**
	 * Opens the file, finds the product root and parses its parts strictly in document order,
	 * because every search only moves forward. Exceptions are caught here and printed, so a failed
	 * parse returns normally and leaves the partial product in m_ptrDestMapProduct.
	 */
	private void loadXml()
	{
		File ptrCurrentFile = new File( m_strPath );
		InputStream ptrCurrentFileInputStream = null;
		try
		{
			// The file name alone decides about gzip; a compressed file without the ".xml.gz"
			// ending would be handed to the XML reader as raw bytes.
			if ( m_strPath.endsWith( ".xml.gz" ) )
				ptrCurrentFileInputStream = new BufferedInputStream( new GZIPInputStream( new FileInputStream( ptrCurrentFile ) ) );
			else
				ptrCurrentFileInputStream = new BufferedInputStream( new FileInputStream( ptrCurrentFile ) );

			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Coalescing makes the reader deliver all text of an element as one CHARACTERS event,
			// which the single next() plus getText() reads for positions, names and ids rely on.
			factory.setProperty(XMLInputFactory.IS_COALESCING, true);
			// External entities in the document are not resolved or loaded.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader ptrXmlParser = factory.createXMLStreamReader( ptrCurrentFileInputStream, "UTF-8" );

			boolean bDestMapProduct = false;
			boolean bVenueMapProduct = false;
			// The parent tag "" never equals a local name, so this search can run to the end of
			// the document; if no DestMapProduct element exists, the reader is then exhausted.
			bDestMapProduct = parseToNextStartElement( ptrXmlParser, "DestMapProduct", "" );
			if ( bDestMapProduct == false ) //check for VenueMapProduct
			{
				// The failed search consumed the whole stream, so the file is opened again from
				// the start to look for a VenueMapProduct root instead.
				ptrCurrentFileInputStream.close();
				ptrXmlParser.close();
				//open the file again
				ptrCurrentFileInputStream = null;
				if ( m_strPath.endsWith( ".xml.gz" ) )
					ptrCurrentFileInputStream = new BufferedInputStream( new GZIPInputStream( new FileInputStream( ptrCurrentFile ) ) );
				else
					ptrCurrentFileInputStream = new BufferedInputStream( new FileInputStream( ptrCurrentFile ) );

				//open up the XML parser
				ptrXmlParser = factory.createXMLStreamReader( ptrCurrentFileInputStream, "UTF-8" );
				bVenueMapProduct = parseToNextStartElement( ptrXmlParser, "VenueMapProduct", "" );
			}

			// From here on the two root kinds share all code and differ only in element names:
			// DestinationMaps/DestinationMap versus VenueMaps/VenueMap, with the root name used as
			// the parent for the searches.
			if ( bDestMapProduct || bVenueMapProduct )
			{
				m_ptrDestMapProduct = new DestMapProduct();

				// The reader still sits on the root start tag, so these are the root's attributes;
				// the names are compared ignoring case.
				for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
				{
					//get attribute from the product element
					String strAttributName = ptrXmlParser.getAttributeLocalName( i );
					if ( strAttributName.equalsIgnoreCase( "SchemaVersion" ) )
						m_ptrDestMapProduct.setSchemaVersion( ptrXmlParser.getAttributeValue( i ) );
					else if ( strAttributName.equalsIgnoreCase( "id" ) )
						m_ptrDestMapProduct.setId( ptrXmlParser.getAttributeValue( i ) );
				}

				//<gml:boundedBy> 
				if ( parseToNextStartElement( ptrXmlParser, "boundedBy", ( bDestMapProduct ? "DestMapProduct" : "VenueMapProduct" ) ) )
				{
					// Envelope is searched inside boundedBy; if it is missing, the search consumes
					// up to the end of boundedBy and no corners are set.
					if ( parseToNextStartElement( ptrXmlParser, "Envelope", "boundedBy" ) )
					{
						// -1 marks a missing srsDimension; only the value 2 leads to the corners
						// being read, any other value leaves the bounding box unset.
						int iDimension = -1;
						for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
						{
							//get "srsDimension" attribute from <gml:Envelope> 
							String strAttributName = ptrXmlParser.getAttributeLocalName( i );
							if ( strAttributName.equalsIgnoreCase( "srsDimension" ) )
								iDimension = Integer.parseInt( ptrXmlParser.getAttributeValue( i ) );
						}
						
						//get position from <gml:lowerCorner> 
						if ( iDimension == 2 )
						{
							if ( parseToNextStartElement( ptrXmlParser, "lowerCorner", "Envelope" ) )
							{
								// Moves from the lowerCorner start tag to its text, which
								// coalescing delivers whole; text that does not split on single
								// spaces into exactly two numbers is ignored.
								ptrXmlParser.next();
								String strLowerCorner = ptrXmlParser.getText().trim();
								String[] straPos = strLowerCorner.split( " " );
								if ( straPos.length == 2 )
								{
									double dLatitude = Double.parseDouble( straPos[0] );
									double dLongitude = Double.parseDouble( straPos[1] );
									double daLatLonZ[] = new double[3];
									daLatLonZ[0] = dLatitude;
									daLatLonZ[1] = dLongitude;
									daLatLonZ[2] = 0.0;
									// A corner is stored as a one-point polygon with the layout
									// latitude, longitude, z, and z is fixed at 0.0.
									MapDisplayObject ptrCoord = new MapDisplayObjectPolygon( daLatLonZ, null );
									m_ptrDestMapProduct.setLowerCornerBoundingBox( ptrCoord );
								}
							}

							//get position from <gml:upperCorner> 
							if ( parseToNextStartElement( ptrXmlParser, "upperCorner", "Envelope" ) )
							{
								ptrXmlParser.next();
								String strUpperCorner = ptrXmlParser.getText().trim();
								String[] straPos = strUpperCorner.split( " " );
								if ( straPos.length == 2 )
								{
									double dLatitude = Double.parseDouble( straPos[0] );
									double dLongitude = Double.parseDouble( straPos[1] );
									double daLatLonZ[] = new double[3];
									daLatLonZ[0] = dLatitude;
									daLatLonZ[1] = dLongitude;
									daLatLonZ[2] = 0.0;
									MapDisplayObject ptrCoord = new MapDisplayObjectPolygon( daLatLonZ, null );
									m_ptrDestMapProduct.setUpperCornerBoundingBox( ptrCoord );
								}
							}
						}
					}	
				}

				//<merge:Content> 
				if ( parseToNextStartElement( ptrXmlParser, "Content", ( bDestMapProduct ? "DestMapProduct" : "VenueMapProduct" ) ) )
				{
					// The reader sits on the Content start tag, so parseContent stops its searches
					// at the end tag of this same element.
					DestinationMapContent ptrContent = parseContent( ptrXmlParser, "Content" );
					m_ptrDestMapProduct.setDestMapContent( ptrContent );
				}

				//<merge:Geometry> 
				List<MapDisplayObjectPolygon> listOfOutlines = parseGeometryMultiSurfaceType( ptrXmlParser, ( bDestMapProduct ? "DestMapProduct" : "VenueMapProduct" ) );
				// Each outline is given the product id as its name and turned to run clockwise
				// before it is stored.
				List<MapDisplayObjectPolygon> listOfOutlinesPoly = new ArrayList<MapDisplayObjectPolygon>();
				for ( MapDisplayObjectPolygon ptrOutline : listOfOutlines )
				{
					ptrOutline.name = m_ptrDestMapProduct.getId();
					checkRunDirectionOfPolygon( ptrOutline );
					listOfOutlinesPoly.add( ptrOutline  );
				}
				m_ptrDestMapProduct.setListOfOutlines( listOfOutlinesPoly );

				// Everything after the outlines, including the cross-map processing, is skipped in
				// outline-and-name mode.
				if ( m_bJustParseOutlineAndName == false )
				{
					//<merge:DestinationMaps> or <merge:VenueMaps>
					if ( parseToNextStartElement( ptrXmlParser, ( bDestMapProduct ? "DestinationMaps" : "VenueMaps" ), ( bDestMapProduct ? "DestMapProduct" : "VenueMapProduct" ) ) )
					{
						// Maps are collected first and handed to processConnections only after the
						// loop, because a connector can name a destination in a map that is read
						// later.
						List<DestinationMap> listOfDestinationMaps = new ArrayList<DestinationMap>();
						//get <merge:DestinationMap> or <merge:VenueMap>
						while ( parseToNextStartElement( ptrXmlParser, ( bDestMapProduct ? "DestinationMap" : "VenueMap" ), ( bDestMapProduct ? "DestinationMaps" : "VenueMaps" ) ) )
						{
							// Each iteration starts with the reader on a DestinationMap or
							// VenueMap start tag; its children are searched in the fixed order
							// description, Content, OuterAreas, Connectors, Accessors, Metadata,
							// ExternalPointLocations, and a child that appears out of this order
							// is not read.
							DestinationMap ptrDestinationMap = new DestinationMap();

							//get attributes from <merge:DestinationMap>
							for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
							{
								String strAttributName = ptrXmlParser.getAttributeLocalName( i );
								// Unlike the root attributes, these names are matched
								// case-sensitively, and a MainLevel value that is not an integer
								// throws and ends the whole parse.
								if ( strAttributName.equals( "MainLevel" ) )
									ptrDestinationMap.setMainLevel( Integer.parseInt( ptrXmlParser.getAttributeValue( i ) ) );
								else if ( strAttributName.equals( "TopLevelMap" ) )
									ptrDestinationMap.setTopLevelMap( Boolean.parseBoolean( ptrXmlParser.getAttributeValue( i ) ) );
								else if ( strAttributName.equals( "id" ) )
									ptrDestinationMap.setId( ptrXmlParser.getAttributeValue( i ) );
							}

							//<merge:description>
							if ( parseToNextStartElement( ptrXmlParser, "description", ( bDestMapProduct ? "DestinationMap" : "VenueMap" ) ) )
							{
								// One next() reaches the description text; coalescing delivers it
								// as a single event before it is trimmed.
								ptrXmlParser.next();
								ptrDestinationMap.setDescription( ptrXmlParser.getText().trim() );
							}

							//<merge:Content>
							if ( parseToNextStartElement( ptrXmlParser, "Content", ( bDestMapProduct ? "DestinationMap" : "VenueMap" ) ) )
							{
								DestinationMapContent ptrDestinationMapContent = parseContent( ptrXmlParser, "Content" );
								ptrDestinationMap.setDestinationMapContent( ptrDestinationMapContent );
							}

							//<merge:OuterAreas>
							if ( parseToNextStartElement( ptrXmlParser, "OuterAreas", ( bDestMapProduct ? "DestinationMap" : "VenueMap" ) ) )
							{
								//<merge:OuterArea>
								while ( parseToNextStartElement( ptrXmlParser, "OuterArea", "OuterAreas" ) )
								{
									// The bounding box of an outer area is derived below from its
									// outline polygons instead of being read from the file.
									DestinationMapOuterArea ptrDestMapOuterArea = parseOuterArea( ptrXmlParser, "OuterArea" );

									//get max/min lat and lon of polys in lists
									List<MapDisplayObjectPolygon> listOutlinesConvexPoly = ptrDestMapOuterArea.getListOfOutlinesConvexPoly();
									if ( listOutlinesConvexPoly != null )
									{
										// Each extreme starts at the opposite end of its range so
										// that the first vertex replaces it; with no vertices at
										// all, the lower corner stays at (90, 180) and the upper
										// at (-90, -180).
										double dMaxLat =  -90.0d;
										double dMinLat = 90.0d;
										double dMaxLon =  -180.0d;
										double dMinLon = 180.0d;

										for ( MapDisplayObjectPolygon ptrPoly : listOutlinesConvexPoly )
										{
											// latLonZ holds triples, so vertex i has its latitude
											// at 3i and its longitude at 3i+1. Example: vertices
											// (48.1, 11.5) and (48.2, 11.6) give lower corner
											// (48.1, 11.5) and upper corner (48.2, 11.6).
											for ( int i=0; i<(ptrPoly.latLonZ.length)/3; i++ )
											{
												if ( ptrPoly.latLonZ[i*3] > dMaxLat )
													dMaxLat = ptrPoly.latLonZ[i*3];
												if ( ptrPoly.latLonZ[i*3] < dMinLat )
													dMinLat = ptrPoly.latLonZ[i*3];

												if ( ptrPoly.latLonZ[i*3+1] > dMaxLon )
													dMaxLon = ptrPoly.latLonZ[i*3+1];
												if ( ptrPoly.latLonZ[i*3+1] < dMinLon )
													dMinLon = ptrPoly.latLonZ[i*3+1];
											}
										}

										MapDisplayObject ptrLowerCoord = new MapDisplayObjectPolygon( new double[]{ dMinLat, dMinLon, 0.0d }, null );
										MapDisplayObject ptrUpperCoord = new MapDisplayObjectPolygon( new double[]{ dMaxLat, dMaxLon, 0.0d }, null );
										ptrDestMapOuterArea.setLowerCornerBoundingBox( ptrLowerCoord );
										ptrDestMapOuterArea.setUpperCornerBoundingBox( ptrUpperCoord );
									}

									ptrDestinationMap.addOuterArea( ptrDestMapOuterArea ); 
								}
							}

							//<merge:Connectors>
							if ( parseToNextStartElement( ptrXmlParser, "Connectors", ( bDestMapProduct ? "DestinationMap" : "VenueMap" ) ) )
							{
								//<Connector>
								while ( parseToNextStartElement( ptrXmlParser, "Connector", "Connectors" ) )
								{
									DestinationMapConnector ptrDestMapConnector = parseConnector( ptrXmlParser, "Connector" );
									ptrDestinationMap.addConnector( ptrDestMapConnector ); 
								}
							}

							//<merge:Accessors>
							if ( parseToNextStartElement( ptrXmlParser, "Accessors", ( bDestMapProduct ? "DestinationMap" : "VenueMap" ) ) )
							{
								//<merge:Accessor>
								while ( parseToNextStartElement( ptrXmlParser, "Accessor", "Accessors" ) )
								{
									DestinationMapAccessor ptrAccessor = parseAccessor( ptrXmlParser, "Accessor" );
									ptrDestinationMap.addAccessor( ptrAccessor ); 
								}
							}

							//<merge:Metadata>
							if ( parseToNextStartElement( ptrXmlParser, "Metadata", ( bDestMapProduct ? "DestinationMap" : "VenueMap" ) ) )
							{
								//<merge:Categories>
								if ( parseToNextStartElement( ptrXmlParser, "Categories", "Metadata" ) )
								{
									//<merge:Category>
									while ( parseToNextStartElement( ptrXmlParser, "Category", "Categories" ) )
									{
										DestinationMapCategory ptrCategory = parseCategory( ptrXmlParser, "Category" );
										ptrDestinationMap.addCategory( ptrCategory ); 
									}
								}

								//<merge:Chains>
								if ( parseToNextStartElement( ptrXmlParser, "Chains", "Metadata" ) )
								{
									//chains are currently skipped
								}

								//<merge:CuisineTypes>
								if ( parseToNextStartElement( ptrXmlParser, "CuisineTypes", "Metadata" ) )
								{
									//cuisine types are currently skipped
								}
							}

							//<merge:ExternalPointLocations>
							if ( parseToNextStartElement( ptrXmlParser, "ExternalPointLocations", ( bDestMapProduct ? "DestinationMap" : "VenueMap" ) ) )
							{
								//<merge:PointLocation>
								while ( parseToNextStartElement( ptrXmlParser, "PointLocation", "ExternalPointLocations" ) )
								{
									// External point locations are parsed as destinations at
									// nesting level 0; the "PointLocation" tag makes
									// parseDestination mark them as open point locations.
									DestinationMapObject ptrExternalPointObject = parseDestination( 0, ptrXmlParser, "PointLocation" );
									ptrExternalPointObject.setIsOutdoorPointLocation( true ); //marks point locations which are outside of a building
									ptrDestinationMap.addExternalPointLocation( ptrExternalPointObject );
								}
							}

							// Every point location of this map, nested ones included, gets a
							// generated accessor through processPointLocations, which fills
							// m_listGeneratedAccessors.
							if ( ptrDestinationMap.getOuterAreaList() != null )
							{
								for ( DestinationMapOuterArea ptrOuterArea : ptrDestinationMap.getOuterAreaList() )
								{
									for ( DestinationMapObject ptrDestination : ptrOuterArea.getDestinations() )
									{
										processPointLocations( ptrDestination );
									}
								}
							}
							for ( DestinationMapObject ptrExternalPointLocation : ptrDestinationMap.getExternalPointLocations() )
							{
								processPointLocations( ptrExternalPointLocation );
							}
							// The accessors generated for this map are appended after the
							// accessors read from the file.
							if ( m_listGeneratedAccessors.size() > 0 )
							{
								for ( DestinationMapAccessor ptrAcc : m_listGeneratedAccessors )
									ptrDestinationMap.addAccessor( ptrAcc ); 
							}
							// Cleared here so the next map starts with no generated accessors,
							// while the id counter keeps running.
							m_listGeneratedAccessors.clear();

							listOfDestinationMaps.add( ptrDestinationMap );
						}

						//do final processing after all maps have been created
						processConnections( listOfDestinationMaps ); //process connections now that all DestinationMaps have been created

						// Routing-graph post-processing runs after the maps are attached, because
						// checkForRoutingGraph reads them back from the product.
						m_ptrDestMapProduct.setDestinationMaps( listOfDestinationMaps );

						//see if they use merge:RoutingGraph
						checkForRoutingGraph( m_ptrDestMapProduct );
						// Meshes are built only when at least one destination carries routing
						// nodes; otherwise outer areas get no builtin navigation mesh.
						if ( m_ptrDestMapProduct.getRoutingGraphIncluded() )
							postProcessRoutingGraph( m_ptrDestMapProduct );
					}
				}
			}
			
			// Closing the reader is repeated for neither stream; the file stream is closed in the
			// finally block.
			ptrXmlParser.close();
		}
		catch ( Exception ex )
		{
			// Any failure, such as a non-numeric attribute or unexpected reader state, lands here
			// and is only printed.
			ex.printStackTrace();
		}
		finally
		{
			// Closing the reader does not close the file stream beneath it.
			try
			{
				// Null only if opening the file failed before a stream was created.
				if ( ptrCurrentFileInputStream != null )
					ptrCurrentFileInputStream.close();
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Content children are optional and are expected in the order CategoryID, ChainID, Names.
	 * Searches stop at the end tag of strParentTag, which is the Content element itself.
	 */
	DestinationMapContent parseContent( XMLStreamReader ptrXmlParser, String strParentTag ) throws Exception
	{
		// Called with the reader on a Content start tag; the PVID attribute is read from that tag
		// and must be an integer.
		DestinationMapContent ptrDestMapContent = new DestinationMapContent();

		//get attributes of <merge:Content 
		for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
		{
			//get attribute from <merge:Content> 
			String strAttributName = ptrXmlParser.getAttributeLocalName( i );

			if ( strAttributName.equals( "PVID" ) )
			{
				//get PVID attribute
				int iPVID = Integer.parseInt( ptrXmlParser.getAttributeValue( i ) );
				ptrDestMapContent.setPVID( iPVID );
			}
		}

		// The first child decides the branch: CategoryID may be followed by ChainID or Names,
		// ChainID by Names. The == comparisons below hold because checkForNextAvailableTag returns
		// the very list element, and equal string literals in one class are the same interned
		// object.
		List<String> listNextPossiblities = new ArrayList<String>();
		listNextPossiblities.add( "CategoryID" );
		listNextPossiblities.add( "ChainID" );
		listNextPossiblities.add( "Names" );
		String strThisIsNext = checkForNextAvailableTag( ptrXmlParser, listNextPossiblities, strParentTag );
		if ( strThisIsNext == "CategoryID" )
		{
			//<merge:CategoryID>
			ptrXmlParser.next();
			// The category id text, read whole through coalescing, must parse as an integer or the
			// whole parse fails.
			int iCategoryID = 0;
			iCategoryID = Integer.parseInt( ptrXmlParser.getText().trim() );	
			ptrDestMapContent.setCategoryID( iCategoryID );
			List<String> listNextPossiblities2 = new ArrayList<String>();
			listNextPossiblities2.add( "ChainID" );
			listNextPossiblities2.add( "Names" );
			// The second lookup drops CategoryID from the choices, so a second CategoryID element
			// is skipped as an unknown tag.
			strThisIsNext = checkForNextAvailableTag( ptrXmlParser, listNextPossiblities2, strParentTag );
			// ChainID is only passed over; the search for Names continues inside the same Content
			// element.
			if ( strThisIsNext == "ChainID" )
			{
				//<merge:ChainID> is not parsed
				//<merge:Names> 
				if ( parseToNextStartElement( ptrXmlParser, "Names", strParentTag ) )
				{
					//<merge:Name> 
					while ( parseToNextStartElement( ptrXmlParser, "Name", "Names" ) )
					{
						StringBuilder ptrName = new StringBuilder();
						StringBuilder ptrNameLanguageCode = new StringBuilder();
						DestMapNameType eNameType = parseName( ptrXmlParser, ptrName, ptrNameLanguageCode );
						if ( eNameType == DestMapNameType.BASE )
						{
							ptrDestMapContent.setBaseName( ptrName.toString(), ptrNameLanguageCode.toString() );
						} else if ( eNameType == DestMapNameType.SYNONYM )
						{
							ptrDestMapContent.addSynonymName( ptrName.toString(), ptrNameLanguageCode.toString() );
						}
					}
				}
			} else if ( strThisIsNext == "Names" )
			{
				//<merge:Name> 
				while ( parseToNextStartElement( ptrXmlParser, "Name", "Names" ) )
				{
					StringBuilder ptrName = new StringBuilder();
					StringBuilder ptrNameLanguageCode = new StringBuilder();
					DestMapNameType eNameType = parseName( ptrXmlParser, ptrName, ptrNameLanguageCode );
					if ( eNameType == DestMapNameType.BASE )
					{
						ptrDestMapContent.setBaseName( ptrName.toString(), ptrNameLanguageCode.toString() );
					} else if ( eNameType == DestMapNameType.SYNONYM )
					{
						ptrDestMapContent.addSynonymName( ptrName.toString(), ptrNameLanguageCode.toString() );
					}
				}
			}
		} else if ( strThisIsNext == "ChainID" )
		{
			//<merge:ChainID> is not parsed
			//<merge:Names> 
			if ( parseToNextStartElement( ptrXmlParser, "Names", strParentTag ) )
			{
				//<merge:Name> 
				while ( parseToNextStartElement( ptrXmlParser, "Name", "Names" ) )
				{
					StringBuilder ptrName = new StringBuilder();
					StringBuilder ptrNameLanguageCode = new StringBuilder();
					DestMapNameType eNameType = parseName( ptrXmlParser, ptrName, ptrNameLanguageCode );
					if ( eNameType == DestMapNameType.BASE )
					{
						ptrDestMapContent.setBaseName( ptrName.toString(), ptrNameLanguageCode.toString() );
					} else if ( eNameType == DestMapNameType.SYNONYM )
					{
						ptrDestMapContent.addSynonymName( ptrName.toString(), ptrNameLanguageCode.toString() );
					}
				}
			}
		} else if ( strThisIsNext == "Names" )
		{
			//<merge:Names> 
			//<merge:Name> 
			while ( parseToNextStartElement( ptrXmlParser, "Name", "Names" ) )
			{
				StringBuilder ptrName = new StringBuilder();
				StringBuilder ptrNameLanguageCode = new StringBuilder();
				DestMapNameType eNameType = parseName( ptrXmlParser, ptrName, ptrNameLanguageCode );
				if ( eNameType == DestMapNameType.BASE )
				{
					ptrDestMapContent.setBaseName( ptrName.toString(), ptrNameLanguageCode.toString() );
				} else if ( eNameType == DestMapNameType.SYNONYM )
				{
					ptrDestMapContent.addSynonymName( ptrName.toString(), ptrNameLanguageCode.toString() );
				}
			}
		}
		
		return ptrDestMapContent;
	}
	
	/**
	 * Reads one Name element: the Type attribute picks the returned name type and stays INVALID
	 * when absent, while the LangCode and the trimmed text of the Text child are appended to the
	 * two builders the caller passes in. Callers keep only BASE and SYNONYM names, so an INVALID
	 * name is dropped.
	 */
	DestMapNameType parseName( XMLStreamReader ptrXmlParser, StringBuilder ptrRetName, StringBuilder ptrRetLanguageCode ) throws Exception
	{
		DestMapNameType eRetNameType = DestMapNameType.INVALID;
		for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
		{
			String strAttributName = ptrXmlParser.getAttributeLocalName( i );
			if ( strAttributName.equals( "Type" ) )
			{
				String strType = ptrXmlParser.getAttributeValue( i );
				eRetNameType = DestMapNameType.getType( strType );
			}
		}

		//<merge:Text> 
		if ( parseToNextStartElement( ptrXmlParser, "Text", "Name" ) )
		{
			for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
			{
				String strAttributName = ptrXmlParser.getAttributeLocalName( i );
				if ( strAttributName.equals( "LangCode" ) )
					ptrRetLanguageCode.append( ptrXmlParser.getAttributeValue( i ) );
			}
			
			// The Text element must contain character data, since the event after its start tag is
			// read as text.
			ptrXmlParser.next();
			ptrRetName.append( ptrXmlParser.getText().trim() );
		}
		
		return eRetNameType;
	}

	/**
	 * Collects one polygon per surfaceMember inside the next Geometry element of strParentTag. If
	 * Geometry is missing, the search consumes up to the end of strParentTag and an empty list is
	 * returned. An entry is null when a member has no exterior LinearRing.
	 */
	List<MapDisplayObjectPolygon> parseGeometryMultiSurfaceType( XMLStreamReader ptrXmlParser, String strParentTag ) throws Exception
	{
		List<MapDisplayObjectPolygon> listOfPolygons = new ArrayList<MapDisplayObjectPolygon>();

		//<gml:Geometry> 
		if ( parseToNextStartElement( ptrXmlParser, "Geometry", strParentTag ) )
		{
			//<gml:surfaceMember> 
			while ( parseToNextStartElement( ptrXmlParser, "surfaceMember", "Geometry" ) )
			{
				MapDisplayObjectPolygon ptrOnePolygon = parseGeometryPolygonType( ptrXmlParser, "surfaceMember" );
				listOfPolygons.add( ptrOnePolygon );
				// Skips the rest of this member, such as interior rings, which are not read, so
				// the next search starts after the member.
				parseToNextEndElement( ptrXmlParser, "surfaceMember" );
			}
		}

		return listOfPolygons;
	}

	/**
	 * Builds a polygon from the exterior LinearRing only, one vertex per pos element; returns null
	 * when exterior or LinearRing is not found before the end of strParentTag.
	 */
	MapDisplayObjectPolygon parseGeometryPolygonType( XMLStreamReader ptrXmlParser, String strParentTag ) throws Exception
	{
		MapDisplayObjectPolygon ptrOnePoly = null;

		//<gml:exterior> 
		if ( parseToNextStartElement( ptrXmlParser, "exterior", strParentTag ) )
		{
			//<gml:LinearRing> 
			if ( parseToNextStartElement( ptrXmlParser, "LinearRing", "exterior" ) )
			{
				// Latitudes and longitudes are gathered separately and paired by index when the
				// triple array is built.
				List<Double> listLatCoords = new ArrayList<Double>();
				List<Double> listLonCoords = new ArrayList<Double>();
				
				//get <gml:pos> elements until they do not exist anymore
				while ( parseToNextStartElement( ptrXmlParser, "pos", "LinearRing" ) )
				{
					ptrXmlParser.next();
					String strPos = ptrXmlParser.getText();

					//break each set of <gml:pos> elements into a latt and lon
					if ( ( strPos != null ) && ( strPos.length() > 0 ) )
					{
						// Only text that splits on single spaces into exactly two parts is kept;
						// any other pos is skipped without error, while a non-numeric part throws.
						String[] straPos = strPos.split( " " );
						if ( straPos.length == 2 )
						{
							listLatCoords.add( Double.parseDouble( straPos[0] ) );
							listLonCoords.add( Double.parseDouble( straPos[1] ) );
						}
					}
				}

				// Three slots per vertex, with i+i+i the same as 3i. Example: pos "48.1 11.5" and
				// "48.2 11.6" give {48.1, 11.5, 0.0, 48.2, 11.6, 0.0}.
				double[] dLatLonZ = new double[listLatCoords.size()*3];
				for ( int i=0; i<listLatCoords.size(); i++ )
				{
					dLatLonZ[i+i+i] = listLatCoords.get(i);
					dLatLonZ[i+i+i+1] = listLonCoords.get(i);
					dLatLonZ[i+i+i+2] = 0.0d;
				}
				ptrOnePoly = new MapDisplayObjectPolygon( dLatLonZ, null );
			}
		}
		
		return ptrOnePoly;
	}

	/**
	 * Same pos handling as the polygon reader, applied to a LineString directly inside
	 * strParentTag; returns null when no LineString is found.
	 */
	MapDisplayObjectPolyline parseGeometryCurve( XMLStreamReader ptrXmlParser, String strParentTag ) throws Exception
	{
		MapDisplayObjectPolyline ptrLine = null;

		//<gml:LineString> 
		if ( parseToNextStartElement( ptrXmlParser, "LineString", strParentTag ) )
		{
			List<Double> listLatCoords = new ArrayList<Double>();
			List<Double> listLonCoords = new ArrayList<Double>();
			
			//get <gml:pos> elements until they do not exist anymore
			while ( parseToNextStartElement( ptrXmlParser, "pos", "LineString" ) )
			{
				ptrXmlParser.next();
				String strPos = ptrXmlParser.getText();

				//break it into a latt and lon
				if ( ( strPos != null ) && ( strPos.length() > 0 ) )
				{
					String[] straPos = strPos.split( " " );
					if ( straPos.length == 2 )
					{
						listLatCoords.add( Double.parseDouble( straPos[0] ) );
						listLonCoords.add( Double.parseDouble( straPos[1] ) );
					}
				}
			}

			double[] dLatLonZ = new double[listLatCoords.size()*3];
			for ( int i=0; i<listLatCoords.size(); i++ )
			{
				dLatLonZ[i+i+i] = listLatCoords.get(i);
				dLatLonZ[i+i+i+1] = listLonCoords.get(i);
				dLatLonZ[i+i+i+2] = 0.0d;
			}
			ptrLine = new MapDisplayObjectPolyline( dLatLonZ, null );
		}
		
		return ptrLine;
	}

	/**
	 * Reads a single Point inside strParentTag; returns null when there is no Point element,
	 * otherwise a point that is never null.
	 */
	MapDisplayObjectPoint parseGeometryPointType( XMLStreamReader ptrXmlParser, String strParentTag ) throws Exception
	{
		MapDisplayObjectPoint ptrOnePoint = null;

		//<gml:Point> 
		if ( parseToNextStartElement( ptrXmlParser, "Point", strParentTag ) )
		{
			//<gml:pos> 
			parseToNextStartElement( ptrXmlParser, "pos", "Point" );
			// The result of the pos search is not checked, so the reader moves on to whatever
			// event comes next and reads its text.
			ptrXmlParser.next();
			String strPos = ptrXmlParser.getText();

			//break it into a latt and lon
			double[] dLatLonZ = new double[3];
			// Without exactly two space-separated parts, the array stays at its default of 0.0,
			// 0.0, 0.0 and a point at those coordinates is still created.
			if ( ( strPos != null ) && ( strPos.length() > 0 ) )
			{
				String[] straPos = strPos.split( " " );

				if ( straPos.length == 2 )
				{
					dLatLonZ[0] = Double.parseDouble( straPos[0] );
					dLatLonZ[1] = Double.parseDouble( straPos[1] );
					dLatLonZ[2] = 0.0d;
				}
			}
		
			ptrOnePoint = new MapDisplayObjectPoint( dLatLonZ, null );
		}
		
		return ptrOnePoint;
	}

	/**
	 * Reads one OuterArea in the order attributes, Names, Geometry, Destinations, AccessorRefs;
	 * the reader sits on the OuterArea start tag, and every search stops at its end tag.
	 */
	DestinationMapOuterArea parseOuterArea( XMLStreamReader ptrXmlParser, String strParentTag ) throws Exception
	{
		DestinationMapOuterArea ptrOuterArea = new DestinationMapOuterArea();

		//get attributes of <merge:OuterArea> 
		for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
		{
			String strAttributName = ptrXmlParser.getAttributeLocalName( i );
			if ( strAttributName.equals( "LevelNumber" ) )
			{
				// A LevelNumber that is not an integer throws and ends the whole parse.
				int iLevelNumber = Integer.parseInt( ptrXmlParser.getAttributeValue( i ) );
				ptrOuterArea.setLevelNumber( iLevelNumber );
			}
			else if ( strAttributName.equals( "id" ) )
			{
				//get ID attribute
				String strId = ptrXmlParser.getAttributeValue( i );
				ptrOuterArea.setId( strId );
			}
		}

		//<merge:Names> 
		if ( parseToNextStartElement( ptrXmlParser, "Names", strParentTag ) )
		{
			//<merge:Name> 
			while ( parseToNextStartElement( ptrXmlParser, "Name", "Names" ) )
			{
				StringBuilder ptrOuterAreaName = new StringBuilder();
				StringBuilder ptrOuterAreaLangCode = new StringBuilder();
				DestMapNameType eNameType = parseName( ptrXmlParser, ptrOuterAreaName, ptrOuterAreaLangCode );
				if ( eNameType == DestMapNameType.BASE )
				{
					ptrOuterArea.setBaseName( ptrOuterAreaName.toString(), ptrOuterAreaLangCode.toString() );
				} else if ( eNameType == DestMapNameType.SYNONYM )
				{
					ptrOuterArea.addSynonymName( ptrOuterAreaName.toString(), ptrOuterAreaLangCode.toString() );
				}
			}
		}

		//<merge:Geometry> 
		List<MapDisplayObjectPolygon> listOfOutlines = parseGeometryMultiSurfaceType( ptrXmlParser, strParentTag );
		// Each outline gets the outer area id as its name and is turned to run clockwise.
		List<MapDisplayObjectPolygon> listOfOutlinesPolyTriangles = new ArrayList<MapDisplayObjectPolygon>();
		for ( MapDisplayObjectPolygon ptrOutline : listOfOutlines )
		{
			ptrOutline.name = ptrOuterArea.getId();
			checkRunDirectionOfPolygon( ptrOutline );
			listOfOutlinesPolyTriangles.add( ptrOutline  );
		}
		ptrOuterArea.setListOfOutlinesConvexPoly( listOfOutlinesPolyTriangles );

		// The list is set even when no Destinations element exists, so getDestinations is an empty
		// list rather than null for parsed outer areas.
		List<DestinationMapObject> listDestinationObjects = new ArrayList<DestinationMapObject>();
		//<merge:Destinations> 
		if ( parseToNextStartElement( ptrXmlParser, "Destinations", strParentTag ) )
		{
			//<merge:Destination>
			while ( parseToNextStartElement( ptrXmlParser, "Destination", "Destinations" ) )
			{
				//parse a whole <merge:Destination> (in parseDestination)
				DestinationMapObject ptrDestinationObject = parseDestination( 0, ptrXmlParser, "Destination" );
				
				//put this new destination object in a list
				listDestinationObjects.add( ptrDestinationObject );
			}
		}
		ptrOuterArea.setDestinations( listDestinationObjects );

		//<merge:AccessorRefs> 
		List<DestinationMapAccessorRefs> listAccessorRefs = parseAccessorRefs( ptrXmlParser, strParentTag );
		// parseAccessorRefs returns an empty list when the element is missing, so the outer area
		// never gets null here.
		ptrOuterArea.setAccessorRefs( listAccessorRefs );
		
		return ptrOuterArea;
	}

	/**
	 * Parses a Destination or a PointLocation starting at its start tag, recursing into child
	 * destinations with the nesting level one deeper. The reader is left inside or at the end of
	 * the element, and callers search on from there. A point location only reads attributes,
	 * Content and a Point geometry.
	 */
	DestinationMapObject parseDestination( int iDestinationNesting, XMLStreamReader ptrXmlParser, String strParentTag ) throws Exception
	{
		DestinationMapObject ptrDestinationObject = new DestinationMapObject();

		// Top-level destinations are passed 0, and each ChildDestinations level adds one.
		ptrDestinationObject.setDestinationNesting( iDestinationNesting );
		
		//make the destination object a point location instead of a destination area if necessary
		if ( strParentTag.equals( "PointLocation" ) )
		{
			// The OPEN set here can still be replaced by an OpenArea attribute in the loop below.
			ptrDestinationObject.setIsPointLocation( true );

			//point locations are treated as open areas
			ptrDestinationObject.setOpenAreaType( DestMapOpenAreaType.OPEN );
		}

		//get attributes of the destination element
		for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
		{
			String strAttributName = ptrXmlParser.getAttributeLocalName( i );
			if ( strAttributName.equals( "LevelNumber" ) )
			{
				int iLevelNumber = Integer.parseInt( ptrXmlParser.getAttributeValue( i ) );
				ptrDestinationObject.setLevelNumber( iLevelNumber );
			}
			else if ( strAttributName.equals( "OpenArea" ) )
			{
				String strOpenAreaType = ptrXmlParser.getAttributeValue( i );
				DestMapOpenAreaType eType = DestMapOpenAreaType.convertString( strOpenAreaType );
				ptrDestinationObject.setOpenAreaType( eType );
			}
			else if ( strAttributName.equals( "AreaType" ) )
			{
				String strAreaType = ptrXmlParser.getAttributeValue( i );
				DestMapAreaType eType = DestMapAreaType.convertString( strAreaType );
				ptrDestinationObject.setAreaType( eType );
			}
			else if ( strAttributName.equals( "id" ) )
			{
				//get ID attribute
				String strId = ptrXmlParser.getAttributeValue( i );
				ptrDestinationObject.setId( strId );
			}
		}
		
		// Content is optional and comes before Geometry; whichever appears first decides the
		// branch.
		List<String> listNextPossiblities = new ArrayList<String>();
		listNextPossiblities.add( "Content" );
		listNextPossiblities.add( "Geometry" );
		String strThisIsNext = checkForNextAvailableTag( ptrXmlParser, listNextPossiblities, strParentTag );
		// Identity comparison works because the returned string is the list element itself, the
		// same interned literal.
		if ( strThisIsNext == "Content" )
		{
			//<merge:Content> 
			DestinationMapContent ptrContent = parseContent( ptrXmlParser, "Content" );
			ptrDestinationObject.setDestMapContent( ptrContent );

			//<merge:Geometry> 
			if ( parseToNextStartElement( ptrXmlParser, "Geometry", strParentTag ) )
			{
				// Point locations read a Point, and other destinations read a polygon; the name is
				// the id plus the base name in parentheses when one exists, for example "d12
				// (Cafe)".
				if ( ptrDestinationObject.getIsPointLocation() )
				{
					//is a point location, parse point
					MapDisplayObjectPoint ptrPoint = parseGeometryPointType( ptrXmlParser, "Geometry" );
					ptrPoint.name = ptrDestinationObject.getId() + ( ( ptrContent.getBaseName() != null ) ? ( " (" + ptrContent.getBaseName() + ")" ) : "" );
					ptrDestinationObject.setPoint( ptrPoint );
				}
				else
				{
					MapDisplayObjectPolygon ptrPoly = parseGeometryPolygonType( ptrXmlParser, "Geometry" );
					ptrPoly.name = ptrDestinationObject.getId() + ( ( ptrContent.getBaseName() != null ) ? ( " (" + ptrContent.getBaseName() + ")" ) : "" );
					//set untriangled polygon here
					double[] dLatLonZ = ptrPoly.latLonZ;
					// The polygon's coordinate array is passed on as it is read, before
					// checkRunDirectionOfPolygon may reverse the triangulation polygon; -1 is
					// passed as the road link's first argument.
					MapDisplayObjectRoadLink ptrUnTriangledPoly = new MapDisplayObjectRoadLink( -1, dLatLonZ, null, ptrPoly.name);
					ptrDestinationObject.setPolygon( ptrUnTriangledPoly );
					// Turning the polygon clockwise happens after the untriangulated copy is made.
					checkRunDirectionOfPolygon( ptrPoly );
					ptrDestinationObject.setPolygonTriangles( ptrPoly );
				}
			}
		}
		else
		{
			// Reached when Geometry was found first, so the reader already sits on the Geometry
			// start tag and the geometry readers search inside it.
			if ( ptrDestinationObject.getIsPointLocation() )
			{
				//is a point location, parse point
				MapDisplayObjectPoint ptrPoint = parseGeometryPointType( ptrXmlParser, "Geometry" );
				ptrPoint.name = ptrDestinationObject.getId();
				ptrDestinationObject.setPoint( ptrPoint );
			}
			else
			{
				//no content, but still has geometry
				MapDisplayObjectPolygon ptrPoly = parseGeometryPolygonType( ptrXmlParser, "Geometry" );
				ptrPoly.name = ptrDestinationObject.getId();
				//set untriangled polygon here
				double[] dLatLonZ = ptrPoly.latLonZ;
				MapDisplayObjectRoadLink ptrUnTriangledPoly = new MapDisplayObjectRoadLink( -1, dLatLonZ, null, ptrPoly.name);
				ptrDestinationObject.setPolygon( ptrUnTriangledPoly );
				checkRunDirectionOfPolygon( ptrPoly );
				ptrDestinationObject.setPolygonTriangles( ptrPoly );
			}
		}

		// The remaining parts are searched in the order ChildDestinations, AccessorRefs,
		// RoutingGraph.
		if ( !ptrDestinationObject.getIsPointLocation() ) //point locations have no child destinations, accessor refs or routing graph
		{
			//<merge:ChildDestinations> 
			if ( ptrDestinationObject.getOpenAreaType() == DestMapOpenAreaType.OPEN ) //only open areas have child destinations
			{
				if ( parseToNextStartElement( ptrXmlParser, "ChildDestinations", strParentTag ) )
				{
					//get all the <merge:Destination> elements, or <merge:PointLocation>
					List<DestinationMapObject> listChildDestinationObjects = new ArrayList<DestinationMapObject>();
					// Destination and PointLocation children may be mixed in any order; each is
					// parsed recursively until the ChildDestinations end tag makes
					// checkForNextAvailableTag return null.
					List<String> listNextChildDestPossiblities = new ArrayList<String>();
					listNextChildDestPossiblities.add( "Destination" );
					listNextChildDestPossiblities.add( "PointLocation" );
					boolean bChildDestinationsDone = false;
					while ( !bChildDestinationsDone )
					{
						// A child's own end tags that are still unread are skipped here, because
						// checkForNextAvailableTag passes over end tags other than the parent's.
						String strThisIsNextChild = checkForNextAvailableTag( ptrXmlParser, listNextChildDestPossiblities, "ChildDestinations" );
						if ( strThisIsNextChild == null )
							bChildDestinationsDone = true;

						if ( !bChildDestinationsDone )
						{
							if ( strThisIsNextChild == "Destination" )
							{
								//get a destination <merge:Destination>
								DestinationMapObject ptrChildDestinationObject = parseDestination( iDestinationNesting + 1, ptrXmlParser, "Destination" );
								listChildDestinationObjects.add( ptrChildDestinationObject );
							}
							else if ( strThisIsNextChild == "PointLocation" )
							{
								//get a point location <merge:PointLocation>
								DestinationMapObject ptrChildDestinationObject = parseDestination( iDestinationNesting + 1, ptrXmlParser, "PointLocation" );
								listChildDestinationObjects.add( ptrChildDestinationObject );
							}
						}
					}				
					ptrDestinationObject.setListOfChildDestinations( listChildDestinationObjects );
				}
			}

			//<merge:AccessorRefs> 
			List<DestinationMapAccessorRefs> listAccessorRefs = parseAccessorRefs( ptrXmlParser, strParentTag );
			// Non-point destinations always receive a list, possibly empty.
			ptrDestinationObject.setAccessorRefs( listAccessorRefs );

			//<merge:RoutingGraph>
			if ( parseToNextStartElement( ptrXmlParser, "RoutingGraph", strParentTag ) )
			{
				//get all the <gml:Node> and <merge:Link> elements
				List<String> listNextRouteGraphPossiblities = new ArrayList<String>();
				// Node and Link elements can be interleaved; the loop ends at the RoutingGraph end
				// tag.
				listNextRouteGraphPossiblities.add( "Node" );
				listNextRouteGraphPossiblities.add( "Link" );
				boolean bRouteGraphDone = false;
				while ( !bRouteGraphDone )
				{
					// Each node or link parser stops at its own end tag, so the next lookup starts
					// after the finished element.
					String strThisIsNextChild = checkForNextAvailableTag( ptrXmlParser, listNextRouteGraphPossiblities, "RoutingGraph" );
					if ( strThisIsNextChild == null )
						bRouteGraphDone = true;

					if ( !bRouteGraphDone )
					{
						if ( strThisIsNextChild == "Node" )
						{
							//get a routing node <gml:Node>
							MapDisplayObjectVenueNode ptrNode = parseRoutingNode( ptrXmlParser, "Node" );
							// parseRoutingNode and parseRoutingLink always return an object, so
							// every Node and Link found is added.
							if ( ptrNode != null )
								ptrDestinationObject.addRoutingNode( ptrNode );
						}
						else if ( strThisIsNextChild == "Link" )
						{
							//get a routing link <merge:Link>
							MapDisplayObjectVenueLink ptrLink = parseRoutingLink( ptrXmlParser, "Link" );
							if ( ptrLink != null )
								ptrDestinationObject.addRoutingLink( ptrLink );
						}
					}
				}				
			}
		}

		return ptrDestinationObject;
	}
	
	/**
	 * Reads the AccessorRef elements in the next AccessorRefs element of strParentTag; returns an
	 * empty list when AccessorRefs is missing. A missing search consumes everything up to the end
	 * of strParentTag.
	 */
	List<DestinationMapAccessorRefs> parseAccessorRefs( XMLStreamReader ptrXmlParser, String strParentTag ) throws Exception
	{
		List<DestinationMapAccessorRefs> listAccessorRefs = new ArrayList<DestinationMapAccessorRefs>();

		//<merge:AccessorRefs> 
		if ( parseToNextStartElement( ptrXmlParser, "AccessorRefs", strParentTag ) )
		{
			//<merge:AccessorRef> 
			while ( parseToNextStartElement( ptrXmlParser, "AccessorRef", "AccessorRefs" ) )
			{
				DestinationMapAccessorRefs ptrAccessorRef = new DestinationMapAccessorRefs();

				for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
				{
					//get reference to the accessor
					String strAttributName = ptrXmlParser.getAttributeLocalName( i );
					// The href value is stored as written, for example "#acc1", the same form
					// processPointLocations uses for its generated "#acct" references.
					if ( strAttributName.equals( "href" ) )
					{
						String strLinkId = ptrXmlParser.getAttributeValue( i );
						ptrAccessorRef.setAccessorRefLinkId( strLinkId );
					}
					//get direction attribute from <merge:AccessorRef>
					else if ( strAttributName.equals( "Direction" ) )
					{
						String strDirection = ptrXmlParser.getAttributeValue( i );
						DestMapDirectionType eDirection = DestMapDirectionType.convertString( strDirection );
						ptrAccessorRef.setDirection( eDirection );
					}
				}

				// A ref is added even when it has neither href nor Direction.
				listAccessorRefs.add( ptrAccessorRef );
			}
		}

		return listAccessorRefs;
	}
	
	/**
	 * Reads a Connector's class and the ids of its two ends; the ids are resolved to destinations
	 * only later, in processConnections, after all maps exist.
	 */
	DestinationMapConnector parseConnector( XMLStreamReader ptrXmlParser, String strParentTag ) throws Exception
	{
		DestinationMapConnector ptrConnector = new DestinationMapConnector();

		//get attributes of <merge:Connector> 
		for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
		{			
			//get attribute from <merge:Connector>
			String strAttributName = ptrXmlParser.getAttributeLocalName( i );
			// A Connector without ConnectorClass keeps whatever type DestinationMapConnector
			// starts with.
			if ( strAttributName.equals( "ConnectorClass" ) )
			{
				String strConnClass = ptrXmlParser.getAttributeValue( i );
				DestMapConnectorType eConnType = DestMapConnectorType.convertFromString( strConnClass );
				ptrConnector.setConnectorType( eConnType );
			}
		}

		//<merge:Destination1 
		//get attributes of <merge:Destination1>
		if ( parseToNextStartElement( ptrXmlParser, "Destination1", strParentTag ) )
		{
			// Takes the first attribute of Destination1, whatever its name, as the linked id,
			// trimmed of surrounding spaces.
			String strLinkId = ptrXmlParser.getAttributeValue( 0 ).trim();
			ptrConnector.setDest1LinkId( strLinkId );
		}

		//<merge:Destination2 
		//get attributes of <merge:Destination2>
		if ( parseToNextStartElement( ptrXmlParser, "Destination2", strParentTag ) )
		{
			// Same as Destination1: the first attribute of Destination2, trimmed.
			String strLinkId = ptrXmlParser.getAttributeValue( 0 ).trim();
			ptrConnector.setDest2LinkId( strLinkId );
		}

		return ptrConnector;
	}

	/**
	 * Reads an accessor in the order attributes, curveProperty geometry, Names; searches stop at
	 * the end of the Accessor element.
	 */
	DestinationMapAccessor parseAccessor( XMLStreamReader ptrXmlParser, String strParentTag ) throws Exception
	{
		DestinationMapAccessor ptrAccessor = new DestinationMapAccessor();

		for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
		{
			//get attribute from <merge:Accessor>
			String strAttributName = ptrXmlParser.getAttributeLocalName( i );
			if ( strAttributName.equals( "RestrictedAccess" ) )
			{
				// Boolean.parseBoolean yields true only for "true" in any letter case; any other
				// value, such as "yes", gives false.
				boolean bRestrictedAccess = Boolean.parseBoolean( ptrXmlParser.getAttributeValue( i ) );
				ptrAccessor.setRestrictedAccess( bRestrictedAccess );
			}
			else if ( strAttributName.equals( "id" ) )
			{
				//get ID attribute
				String strAccessorId = ptrXmlParser.getAttributeValue( i );
				ptrAccessor.setAccessorId( strAccessorId );
			}
		}

		//<gml:curveProperty> 
		if ( parseToNextStartElement( ptrXmlParser, "curveProperty", strParentTag ) )
		{
			//<gml:LineString> 
			if ( parseToNextStartElement( ptrXmlParser, "LineString", "curveProperty" ) )
			{
				List<Double> listLatCoords = new ArrayList<Double>();
				List<Double> listLonCoords = new ArrayList<Double>();
				
				//get <gml:pos> elements until they do not exist anymore
				while ( parseToNextStartElement( ptrXmlParser, "pos", "LineString" ) )
				{
					ptrXmlParser.next();
					String strPos = ptrXmlParser.getText();

					//break it into a latt and lon
					if ( ( strPos != null ) && ( strPos.length() > 0 ) )
					{
						String[] straPos = strPos.split( " " );
						if ( straPos.length == 2 )
						{
							listLatCoords.add( Double.parseDouble( straPos[0] ) );
							listLonCoords.add( Double.parseDouble( straPos[1] ) );
						}
					}
				}

				// Same triple layout as the polygon reader; the LineString is read inside
				// curveProperty only.
				double[] dLatLonZ = new double[listLatCoords.size()*3];
				for ( int i=0; i<listLatCoords.size(); i++ )
				{
					dLatLonZ[i+i+i] = listLatCoords.get(i);
					dLatLonZ[i+i+i+1] = listLonCoords.get(i);
					dLatLonZ[i+i+i+2] = 0.0d;
				}
				// The geometry is a road link with 0 as its reference id and no name.
				MapDisplayObjectRoadLink ptrGeometry = new MapDisplayObjectRoadLink( 0, dLatLonZ, null, null ); //use this road link class with 0 for the REF ID
				ptrAccessor.setGeometry( ptrGeometry );
			}
		}

		//<merge:Names> 
		if ( parseToNextStartElement( ptrXmlParser, "Names", strParentTag ) )
		{
			//<merge:Name> 
			while ( parseToNextStartElement( ptrXmlParser, "Name", "Names" ) )
			{
				StringBuilder ptrAccessorName = new StringBuilder();
				StringBuilder ptrAccessorLangCode = new StringBuilder();
				DestMapNameType eNameType = parseName( ptrXmlParser, ptrAccessorName, ptrAccessorLangCode );
				if ( eNameType == DestMapNameType.BASE )
				{
					ptrAccessor.setBaseName( ptrAccessorName.toString(), ptrAccessorLangCode.toString() );
				} else if ( eNameType == DestMapNameType.SYNONYM )
				{
					ptrAccessor.addSynonymName( ptrAccessorName.toString(), ptrAccessorLangCode.toString() );
				}
			}
		}
		
		return ptrAccessor;
	}

	/**
	 * Reads one Category: Type and id attributes, then every CategoryName until the Category end
	 * tag.
	 */
	DestinationMapCategory parseCategory( XMLStreamReader ptrXmlParser, String strParentTag ) throws Exception
	{
		DestinationMapCategory ptrCategory = new DestinationMapCategory();

		//get attributes of <merge:Category> 
		for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
		{
			String strAttributName = ptrXmlParser.getAttributeLocalName( i );
			if ( strAttributName.equals( "Type" ) )
			{
				String strType = ptrXmlParser.getAttributeValue( i );
				ptrCategory.setType( strType );
			} else if ( strAttributName.equalsIgnoreCase( "id" ) )
			{
				// The id attribute name is matched ignoring case and its value must be an integer.
				int iCategoryID = Integer.parseInt( ptrXmlParser.getAttributeValue( i ) );
				ptrCategory.setCategoryID( iCategoryID );
			}
		}

		//<merge:CategoryName>
		//get value within each tag
		while ( parseToNextStartElement( ptrXmlParser, "CategoryName", strParentTag ) )
		{
			// Stays null when a CategoryName has no LangCode attribute, and the name is then added
			// with a null code.
			String strLangCode = null;
			
			String strAttributName = null;
			int i = 0;
			for ( i=0; i < ptrXmlParser.getAttributeCount(); i++ )
			{
				strAttributName = ptrXmlParser.getAttributeLocalName( i );
				if ( strAttributName.equals( "LangCode" ) )
					strLangCode = ptrXmlParser.getAttributeValue( i );
			}
			
			// Coalescing delivers the whole name text in this one event.
			ptrXmlParser.next();
			String strCategoryName = ptrXmlParser.getText().trim();
			
			ptrCategory.addCategoryName( strCategoryName, strLangCode );
		}
		
		return ptrCategory;
	}

	//goes to the next intended start element, will skip and ignore all others to do so
	//returns false when the end tag of the parent is reached first
	private static boolean parseToNextStartElement( XMLStreamReader ptrXmlParser, String strTagToFind, String strParentTag ) throws Exception
	{
		// Searches forward for a start tag with local name strTagToFind at any depth, ignoring
		// namespace prefixes. Returns false at the end tag of strParentTag or at the end of the
		// document. A missing element consumes everything up to that end tag, so later searches in
		// the same parent find nothing; children must therefore be searched in document order.
		boolean bRet = false;

		// hasNext turns false after END_DOCUMENT, so an exhausted reader simply returns false.
		while ( ptrXmlParser.hasNext() ) //keep searching for a start element until end of xml before we leave the function
		{
			int iRet = ptrXmlParser.next();

			switch ( iRet )
			{
				// The skipped events have no local name, so they must not reach getLocalName().
				case XMLStreamConstants.CHARACTERS:
				case XMLStreamConstants.COMMENT:
				case XMLStreamConstants.END_DOCUMENT:
				case XMLStreamConstants.CDATA:
					//not our mission
					continue;

				default:
					String strTagName = ptrXmlParser.getLocalName();
					// A nested element with the same local name as the parent, opened and closed
					// inside it, would also stop the search at its end tag.
					if ( ( iRet == XMLStreamConstants.END_ELEMENT ) && strTagName.equals( strParentTag ) )
					{
						//we have gone into our parent's end tag, get out of function
						return bRet;
					}

					// End tags of other elements and start tags with other names are passed over.
					if ( ( iRet == XMLStreamConstants.END_ELEMENT ) || !strTagName.equals( strTagToFind ) )
					{
						//keep on searching for a start tag with our tag
						continue;
					}

					//we found the tag, great
					bRet = true;
					// The reader is left on the found start tag, so its attributes are readable by
					// the caller.
					return bRet;
			}
		}
		
		return bRet;
	}
	
	//goes to the next intended end tag, will skip and ignore all others to do so
	private static boolean parseToNextEndElement( XMLStreamReader ptrXmlParser, String strTagToFind ) throws Exception
	{
		// Moves forward to the next end tag named strTagToFind; with no parent limit it may run to
		// the end of the document, and then returns false.
		boolean bRet = false;

		while ( ptrXmlParser.hasNext() ) //keep searching for the end element until end of xml before we leave the function
		{
			int iRet = ptrXmlParser.next();

			switch ( iRet )
			{
				case XMLStreamConstants.CHARACTERS:
				case XMLStreamConstants.COMMENT:
				case XMLStreamConstants.END_DOCUMENT:
				case XMLStreamConstants.CDATA:
					//not our mission
					continue;

				default:
					String strTagName = ptrXmlParser.getLocalName();
					// Start tags and other end tags on the way are passed over.
					if ( ( iRet == XMLStreamConstants.END_ELEMENT ) && strTagName.equals( strTagToFind ) )
					{
						//we found the end tag, get out of function
						bRet = true;
						return bRet;
					}
					
					//any other tag, keep on searching
					break;
			}
		}
		
		return bRet;
	}

	//like parseToNextStartElement, except it switches on a choice of next tags to see what one is available first
	//returns null when the end tag of the parent is reached first
	private static String checkForNextAvailableTag( XMLStreamReader ptrXmlParser, List<String> listNextPossiblities, String strParentTag ) throws Exception
	{				
		// Like parseToNextStartElement, but accepts any name from the list and returns the
		// matching list element, or null at the parent's end tag or end of document. Start tags
		// not in the list are skipped, so the loop carries on past them.
		String strThisTagIsAvailable = null;

		// The loop also ends as soon as a listed tag was found.
		while ( ptrXmlParser.hasNext() && ( strThisTagIsAvailable == null ) ) //keep searching for a start element until end of xml or found a tag from the list
		{
			int iRet = ptrXmlParser.next();
			switch ( iRet )
			{
				case XMLStreamConstants.CHARACTERS:
				case XMLStreamConstants.COMMENT:
				case XMLStreamConstants.END_DOCUMENT:
				case XMLStreamConstants.CDATA:
					//not our mission
					continue;

				default:
					String strTagName = ptrXmlParser.getLocalName();
					if ( ( iRet == XMLStreamConstants.END_ELEMENT ) && strTagName.equals( strParentTag ) )
					{
						//we found the end tag of the parent, but not a start tag that we are looking for
						return strThisTagIsAvailable;
					}

					if ( iRet == XMLStreamConstants.END_ELEMENT )
					{
						//another end tag inside the parent, keep on searching
						break;
					}

					//check the list of next possible tags to see the one we found 
					for ( int i=0; i<listNextPossiblities.size(); i++ )
					{
						// The first list entry equal to the tag name is returned, so list order
						// matters only for duplicate entries.
						if ( strTagName.equals( listNextPossiblities.get(i) ) )
						{
							strThisTagIsAvailable = listNextPossiblities.get(i);
							break;
						}
					}					
					break;
			}
		}
				
		return strThisTagIsAvailable;
	}
		
	/**
	 * Resolves each connector's two ids across all maps and gives each found destination its own
	 * connector, with that destination as Dest1 and the other end as Dest2. Example: a connector
	 * from A to B adds A→B to A and B→A to B. An end that is not found is reported on standard
	 * output, and the other end still gets its connector.
	 */
	private static void processConnections( List<DestinationMap> listOfDestinationMaps )
	{	
		if ( listOfDestinationMaps == null )
			return;

		if ( listOfDestinationMaps.size() <= 0 )
			return;
		
		//go through each DestinationMap 
		for ( DestinationMap ptrDestinationMap : listOfDestinationMaps )
		{
			//go through each connector in this destination map
			List<DestinationMapConnector> listWithAllConnectors = ptrDestinationMap.getConnectorList();
			if ( listWithAllConnectors == null )
				continue;

			if ( listWithAllConnectors.size() <= 0 )
				continue;
			
			//go through each connector in the destination map
			for ( DestinationMapConnector ptrCurrentConnector : listWithAllConnectors )
			{
				String strDest1 = ptrCurrentConnector.getDest1LinkId();
				String strDest2 = ptrCurrentConnector.getDest2LinkId();
				DestMapConnectorType eConnectorType = ptrCurrentConnector.getConnectorType();
				
				// Ids are looked up in every map, so a connector may join destinations of
				// different maps.
				DestinationMapObject ptrDest1 = DestinationMapUtils.getDestinationMapObjectById( strDest1, listOfDestinationMaps );
				DestinationMapObject ptrDest2 = DestinationMapUtils.getDestinationMapObjectById( strDest2, listOfDestinationMaps );

				// The outer areas are looked up only to copy their ids into the far end of each
				// connector.
				DestinationMapOuterArea ptrOuter1 = DestinationMapUtils.getOuterAreaOfDestinationMapObjectById( strDest1, listOfDestinationMaps );
				DestinationMapOuterArea ptrOuter2 = DestinationMapUtils.getOuterAreaOfDestinationMapObjectById( strDest2, listOfDestinationMaps );
				
				//connection method 1:
				if ( ptrDest1 != null )
				{
					//find center of polygon of Destination 1
					MapDisplayObjectPoint ptrCenterCoordDest1 = DestinationMapUtils.findCenterOfPolygon( ptrDest1.getPolygonTriangles() );
					// The center is computed from the destination's triangulation polygon, the
					// clockwise copy made in parseDestination.
					ptrCenterCoordDest1.name = ptrDest1.getId() + " (Connection)";

					//create a DestinationMapConnector for Destination1.connects
					DestinationMapConnector ptrCon1 = new DestinationMapConnector();
					ptrCon1.setConnectorType( eConnectorType );
					ptrCon1.setDest1LinkId( strDest1 );
					ptrCon1.setDest1CenterCoord( ptrCenterCoordDest1 );
					ptrCon1.setDest2LinkId( strDest2 );

					// Level, outer area id and center of the far end are filled only when both its
					// destination and its outer area were found.
					if ( ( ptrDest2 != null ) && ( ptrOuter2 != null ) )
					{
						//find center of polygon of Destination 2
						MapDisplayObjectPoint ptrCenterCoordDest2 = DestinationMapUtils.findCenterOfPolygon( ptrDest2.getPolygonTriangles() );
						ptrCenterCoordDest2.name = ptrDest2.getId() + " (Connection)";

						ptrCon1.setDest2LevelNumber( ptrDest2.getLevelNumber() );
						ptrCon1.setDest2OuterAreaId( ptrOuter2.getId() );
						ptrCon1.setDest2CenterCoord( ptrCenterCoordDest2 );
					}

					//add the connector to the Destination 1 object
					ptrDest1.addThisDestinationIsConnectedTo( ptrCon1 );
				}
				else
				{
					System.out.println( "ERROR DestMapParser: could not find destination which is referenced in connector1: " + strDest1 );
				}
				
				//connection method 2:
				if ( ptrDest2 != null )
				{
					//find center of polygon of Destination 2
					MapDisplayObjectPoint ptrCenterCoordDest2 = DestinationMapUtils.findCenterOfPolygon( ptrDest2.getPolygonTriangles() );
					ptrCenterCoordDest2.name = ptrDest2.getId() + " (Connection)";

					//create a DestinationMapConnector for Destination2.connects
					DestinationMapConnector ptrCon2 = new DestinationMapConnector();
					ptrCon2.setConnectorType( eConnectorType );
					// Ends are swapped, so destination 2 sees itself as Dest1.
					ptrCon2.setDest1LinkId( strDest2 );
					ptrCon2.setDest1CenterCoord( ptrCenterCoordDest2 );
					ptrCon2.setDest2LinkId( strDest1 );

					if ( ( ptrDest1 != null ) && ( ptrOuter1 != null ) )
					{
						//find center of polygon of Destination 1
						MapDisplayObjectPoint ptrCenterCoordDest1 = DestinationMapUtils.findCenterOfPolygon( ptrDest1.getPolygonTriangles() );
						ptrCenterCoordDest1.name = ptrDest1.getId() + " (Connection)";

						ptrCon2.setDest2LevelNumber( ptrDest1.getLevelNumber() );
						ptrCon2.setDest2OuterAreaId( ptrOuter1.getId() );
						ptrCon2.setDest2CenterCoord( ptrCenterCoordDest1 );
					}

					//add the connector to the Destination 2 object
					ptrDest2.addThisDestinationIsConnectedTo( ptrCon2 );
				}
				else
				{
					System.out.println( "ERROR DestMapParser: could not find destination which is referenced in connector2: " + strDest2 );
				}
			}
		}

	}
	
	//creates a virtual accessor for each point location, including nested ones
	private void processPointLocations( DestinationMapObject ptrDestination )
	{	
		// Walks a destination tree depth-first: for each point location it adds a reference
		// "#acct" + n to the destination and a matching accessor "acct" + n to
		// m_listGeneratedAccessors, then recurses into children. Example: the first two point
		// locations of a file get "#acct0"/"acct0" and "#acct1"/"acct1".
		if ( ptrDestination == null )
			return;

		if ( ptrDestination.getIsPointLocation() )
		{
			DestinationMapAccessorRefs ptrAccessorRef = new DestinationMapAccessorRefs();
			// The reference carries a leading "#" while the accessor id does not, matching the
			// form of href values read from the file.
			ptrAccessorRef.setAccessorRefLinkId( "#acct" + m_iVirtualAccessorRefNumber );
			ptrAccessorRef.setDirection( DestMapDirectionType.ENTER_EXIT );
			
			//make sure something in the accessor refs
			if ( ptrDestination.getAccessorRefs() == null )
				ptrDestination.setAccessorRefs( new ArrayList<DestinationMapAccessorRefs>() );
			// The generated reference is added after any accessor refs read from the file.
			ptrDestination.getAccessorRefs().add( ptrAccessorRef );

			DestinationMapAccessor ptrAccessor = new DestinationMapAccessor();
			ptrAccessor.setAccessorId( "acct" + m_iVirtualAccessorRefNumber );
			if ( ptrDestination.getIsPointLocation() )
			{
				// The accessor geometry is a one-point road link built from the point location's
				// coordinates, layer and name, with -1 as its reference id; the point must exist,
				// which parseDestination guarantees for point locations.
				MapDisplayObjectRoadLink ptrRoadLink = new MapDisplayObjectRoadLink( -1, ptrDestination.getPoint().latLonZ, ptrDestination.getPoint().layer, ptrDestination.getPoint().name );
				ptrAccessor.setGeometry( ptrRoadLink );
			} else
				ptrAccessor.setGeometry( ptrDestination.getPolygon() );
			ptrAccessor.setRestrictedAccess( false );
			ptrAccessor.setBaseName( "#acct" + m_iVirtualAccessorRefNumber, "ENG" );
			m_listGeneratedAccessors.add( ptrAccessor );
			
			// Incremented once per point location, never reset, so ids stay unique across maps.
			m_iVirtualAccessorRefNumber++;
		}
		
		// Children are visited whether or not this destination is a point location.
		if ( ptrDestination.getHasChildDestinations() )
		{
			for ( DestinationMapObject ptrChildDestination: ptrDestination.getListOfChildDestinations() )
			{
				processPointLocations( ptrChildDestination );
			}
		}
	}
	
	/**
	 * Sets the routing-graph flag on the product when any destination in the destination hash map
	 * of any DestinationMap has at least one routing node; links alone do not set it. The search
	 * stops at the first hit.
	 */
	private static void checkForRoutingGraph( DestMapProduct ptrDestMapProduct )
	{
		if ( ptrDestMapProduct != null )
		{
			//walk the dest object tree structure for routing nodes
			boolean bRoutingGraphFound = false;
			for ( DestinationMap ptrDestinationMap : ptrDestMapProduct.getDestinationMaps() )
			{
				HashMap<String,DestinationMapObject> hashDestinations = ptrDestinationMap.getHashMapWithDestinations();

				Set<String> setDestinations = hashDestinations.keySet();
				for ( String strId : setDestinations )
				{
					DestinationMapObject ptrDestination = hashDestinations.get( strId );
					
					// A null node list is treated like an empty one.
					if ( ( ptrDestination.getRoutingNodes() != null ) && ( ptrDestination.getRoutingNodes().size() > 0 ) )
					{
						ptrDestMapProduct.setRoutingGraphIncluded( true );
						bRoutingGraphFound = true;
						break;
					}
				}
				
				if ( bRoutingGraphFound )
					break;
			}
		}
	}
		
	/**
	 * Reads one Node: id and href attributes, then any mix of pointProperty, AccessorRef and
	 * PointLocationRef until the Node end tag. The position stays null when no pointProperty
	 * appears; a node with an href is resolved to another node's data in postProcessRoutingGraph.
	 */
	MapDisplayObjectVenueNode parseRoutingNode( XMLStreamReader ptrXmlParser, String strParentTag ) throws Exception
	{
		MapDisplayObjectVenueNode ptrNode = null;		
		// A Node without an id attribute gets the empty string as its id.
		String strId = "";
		String strReferenceToOtherRouteNode = null;
		String strAccessorRef = null;
		String strPointLocationRef = null;
		double[] dLatLonZ = null;
	
		for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
		{
			String strAttributName = ptrXmlParser.getAttributeLocalName( i );
			if ( strAttributName.equals( "id" ) )
			{
				strId = ptrXmlParser.getAttributeValue( i );
			}
			else if ( strAttributName.equals( "href" ) )
			{
				// The href keeps its "#" here; postProcessRoutingGraph strips it before the
				// lookup.
				strReferenceToOtherRouteNode = ptrXmlParser.getAttributeValue( i ); //this will be the ID of the other Node this one is a reference of
			}
		}

		//get the point, accessor ref and point location ref of the node
		List<String> listNextRouteGraphPossiblities = new ArrayList<String>();
		listNextRouteGraphPossiblities.add( "pointProperty" );
		listNextRouteGraphPossiblities.add( "AccessorRef" );
		listNextRouteGraphPossiblities.add( "PointLocationRef" );
		boolean bRouteNodeDone = false;
		while ( !bRouteNodeDone )
		{
			// Searches stop at the end of this Node, so every child element is read before the
			// node is built.
			String strThisIsNextChild = checkForNextAvailableTag( ptrXmlParser, listNextRouteGraphPossiblities, strParentTag );			
			if ( strThisIsNextChild == null )
				bRouteNodeDone = true;

			if ( !bRouteNodeDone )
			{
				// A later pointProperty replaces the position of an earlier one, and the same
				// holds for repeated AccessorRef and PointLocationRef hrefs.
				if ( strThisIsNextChild == "pointProperty" )
				{
					MapDisplayObjectPoint ptrPoint = parseGeometryPointType( ptrXmlParser, "pointProperty" );
					dLatLonZ = ptrPoint.latLonZ;
				}
				else if ( strThisIsNextChild == "AccessorRef" )
				{
					for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
					{
						String strAttributName = ptrXmlParser.getAttributeLocalName( i );
						if ( strAttributName.equals( "href" ) )
						{
							strAccessorRef = ptrXmlParser.getAttributeValue( i );
						}
					}
				}
				else if ( strThisIsNextChild == "PointLocationRef" )
				{
					for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
					{
						String strAttributName = ptrXmlParser.getAttributeLocalName( i );
						if ( strAttributName.equals( "href" ) )
						{
							strPointLocationRef = ptrXmlParser.getAttributeValue( i );
						}
					}
				}
			}
		}				
		
		// All three refs may be null; the node is built in any case.
		ptrNode = new MapDisplayObjectVenueNode( dLatLonZ, strId, strAccessorRef, strPointLocationRef, strReferenceToOtherRouteNode );
		
		return ptrNode;
	}
	
	/**
	 * Reads one Link: id and Direction attributes, then curveProperty, FromNode and ToNode in any
	 * order until the Link end tag. The link gets the next running id, and its geometry stays null
	 * when no curveProperty is present.
	 */
	MapDisplayObjectVenueLink parseRoutingLink( XMLStreamReader ptrXmlParser, String strParentTag ) throws Exception
	{
		MapDisplayObjectVenueLink ptrLink = null;		
		String strId = "";
		String strFromRefNode = null;
		String strToRefNode = null;
		double[] dLatLonZ = null;
		// Both directions are allowed unless a Direction attribute restricts them.
		boolean bDriveFromRef = true;
		boolean bDriveToRef = true;
	
		for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
		{
			String strAttributName = ptrXmlParser.getAttributeLocalName( i );
			if ( strAttributName.equals( "id" ) )
			{
				strId = ptrXmlParser.getAttributeValue( i );
			}
			else if ( strAttributName.equals( "Direction" ) )
			{
				String strDirection = ptrXmlParser.getAttributeValue( i );
				// "Positive", in any letter case, allows travel only from the from-node to the
				// to-node; any other Direction value allows only the reverse.
				if ( strDirection.equalsIgnoreCase( "Positive" ) )
					bDriveToRef = false; //one way from fromRefNode to toRefNode
				else
					bDriveFromRef = false;
			}
		}

		//get the geometry and the from and to nodes of the link
		List<String> listNextRouteGraphPossiblities = new ArrayList<String>();
		listNextRouteGraphPossiblities.add( "curveProperty" );
		listNextRouteGraphPossiblities.add( "FromNode" );
		listNextRouteGraphPossiblities.add( "ToNode" );
		boolean bRouteLinkDone = false;
		while ( !bRouteLinkDone )
		{
			// Searches stop at the end of this Link.
			String strThisIsNextChild = checkForNextAvailableTag( ptrXmlParser, listNextRouteGraphPossiblities, strParentTag );			
			if ( strThisIsNextChild == null )
				bRouteLinkDone = true;

			if ( !bRouteLinkDone )
			{
				if ( strThisIsNextChild == "curveProperty" )
				{
					MapDisplayObjectPolyline ptrLine = parseGeometryCurve( ptrXmlParser, "curveProperty" );
					if ( ptrLine != null )
						dLatLonZ = ptrLine.latLonZ;
				}
				else if ( strThisIsNextChild == "FromNode" )
				{
					for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
					{
						String strAttributName = ptrXmlParser.getAttributeLocalName( i );
						if ( strAttributName.equals( "href" ) )
						{
							strFromRefNode = ptrXmlParser.getAttributeValue( i );
							// Every "#" is removed, so "#n5" becomes "n5", the form used as keys
							// for the nodes in postProcessRoutingGraph.
							strFromRefNode = strFromRefNode.replace( "#", "" );
						}
					}
				} 
				else if ( strThisIsNextChild == "ToNode" )
				{
					for ( int i=0; i < ptrXmlParser.getAttributeCount(); i++ )
					{
						String strAttributName = ptrXmlParser.getAttributeLocalName( i );
						if ( strAttributName.equals( "href" ) )
						{
							strToRefNode = ptrXmlParser.getAttributeValue( i );
							strToRefNode = strToRefNode.replace( "#", "" );
						}
					}
				}
			}
		}				
		
		// The link gets the running id; the id attribute is passed as a separate value.
		ptrLink = new MapDisplayObjectVenueLink( getNextFakeLinkId(), strId, dLatLonZ , strFromRefNode, strToRefNode, bDriveFromRef, bDriveToRef );		
		// The counter advances for every link, so ids are unique within one parse.
		setNextFakeLinkId( getNextFakeLinkId() + 1 );
		
		return ptrLink;
	}

	/**
	 * Only called from the constructor and parseRoutingLink.
	 */
	private void setNextFakeLinkId( int iNextFakeLinkId )
	{
		m_iNextFakeLinkId = iNextFakeLinkId;
	}
	
	private int getNextFakeLinkId()
	{
		return m_iNextFakeLinkId;
	}
	
	//builds the navigation mesh of each outer area, resolves nodes that reference other nodes
	//and sets the level number as z value of all links and nodes
	private static void postProcessRoutingGraph( DestMapProduct ptrDestMapProduct )
	{
		// Runs in two passes over all outer areas of all maps. The first builds a mesh per area
		// from its links and non-reference nodes and resolves reference nodes; the second gives
		// links without geometry a straight line and sets every z value to the area's level
		// number.
		List<DestinationMap> listDestinationMap = ptrDestMapProduct.getDestinationMaps();
		// Both collections grow across all outer areas. A reference can be resolved only to a
		// non-reference node already collected from this outer area or an earlier one; until then,
		// or for an unknown id, it is left as it is.
		List<MapDisplayObjectVenueNode> listNodesThatAreReferences = new ArrayList<MapDisplayObjectVenueNode>();
		HashMap<String,MapDisplayObjectVenueNode> hashAllNodes = new HashMap<String,MapDisplayObjectVenueNode>();
		if ( listDestinationMap != null )
		{
			for ( DestinationMap ptrDestinationMap : listDestinationMap )
			{
				List<DestinationMapOuterArea> listOuterAreas = ptrDestinationMap.getOuterAreaList();
				if ( listOuterAreas != null )
				{
					for ( DestinationMapOuterArea ptrOuterArea : listOuterAreas )
					{
						// Holds only this area's non-reference nodes, which are the nodes that go
						// into its mesh; reference nodes are never added to a mesh.
						HashMap<String,MapDisplayObjectVenueNode> hashThisLevelNodes = new HashMap<String,MapDisplayObjectVenueNode>();

						// The mesh is keyed by the area's level number and id.
						DestMapBuiltinMesh ptrMesh = new DestMapBuiltinMesh( ptrOuterArea.getLevelNumber(), ptrOuterArea.getId() );
						for ( DestinationMapObject ptrDestination : ptrOuterArea.getDestinations() )
						{
							List<MapDisplayObjectVenueNode> listNodes = DestinationMapUtils.getRoutingNodes( ptrDestination );
							if ( listNodes != null )
							{
								for ( MapDisplayObjectVenueNode ptrNode : listNodes )
								{
									// A node with an href is collected for resolution; any other
									// node is stored by id, and a later node with the same id
									// replaces the earlier one in both maps.
									String strRef = ptrNode.getReferenceToOtherRouteNode();
									if ( strRef != null )
									{
										listNodesThatAreReferences.add( ptrNode );
									}
									else
									{
										hashAllNodes.put( ptrNode.getId(), ptrNode ); //we are putting the node into the hash of all nodes
										hashThisLevelNodes.put( ptrNode.getId(), ptrNode );
									}
								}
							}
							List<MapDisplayObjectVenueLink> listLinks = DestinationMapUtils.getRoutingLinks( ptrDestination );
							if ( listLinks != null )
							{
								for ( MapDisplayObjectVenueLink ptrLink : listLinks )
								{
									ptrMesh.addRoutingLink( ptrLink );
								}
							}
						}
										
						if ( listNodesThatAreReferences.size() > 0 )
						{
							// The whole list is walked again for each outer area, so a reference
							// is resolved as soon as its target has been collected, and an already
							// resolved node is simply copied again.
							for ( MapDisplayObjectVenueNode ptrNode : listNodesThatAreReferences )
							{											
								String strRef = ptrNode.getReferenceToOtherRouteNode();
								
								// Every "#" is stripped, so "#n5" is looked up as "n5".
								strRef = strRef.replace( "#", "" ); //get the id
								// The name and position array are copied by assignment, so the
								// reference node shares the target's latLonZ array and a later z
								// change on one shows on both.
								MapDisplayObjectVenueNode ptrReferencedNode = hashAllNodes.get( strRef );
								if ( ptrReferencedNode == null )
									continue;
								
								//take name, the same name as the node we are referencing
								ptrNode.name = ptrReferencedNode.name;
								
								//take lat lon, the same lat lon as the node we are referencing
								ptrNode.latLonZ = ptrReferencedNode.latLonZ;
								
								//take accessor ref, the same accessor ref as the node we are referencing
								ptrNode.setAccessorRef( ptrReferencedNode.getAccessorRef() );
								
								//take point location ref, the same point location ref as the node we are referencing
								ptrNode.setPointLocationRef( ptrReferencedNode.getPointLocationRef() );
							}
						}
						
						// Nodes are fetched from hashAllNodes by id, which returns the last node
						// stored under that id.
						Set<String> setNodeId = hashThisLevelNodes.keySet();
						for ( String strId : setNodeId )
							ptrMesh.addRoutingNode( hashAllNodes.get( strId ) );
						
						// Every outer area gets a mesh here, so the second pass can call
						// getBuiltinNavigationMesh without a null check.
						ptrOuterArea.setBuiltinNavigationMesh( ptrMesh );
					}
				}
			}			
			
			// Runs only after all areas are processed, so node positions used for straight links
			// are final.
			for ( DestinationMap ptrDestinationMap : listDestinationMap )
			{
				List<DestinationMapOuterArea> listOuterAreas = ptrDestinationMap.getOuterAreaList();
				if ( listOuterAreas != null )
				{
					for ( DestinationMapOuterArea ptrOuterArea : listOuterAreas )
					{
						//for each link in the routing graph
						for ( MapDisplayObjectRoadLink ptrLink : ptrOuterArea.getBuiltinNavigationMesh().getAllLinks() )
						{
							//links without geometry get a straight line between their nodes
							if ( ptrLink.latLonZ == null )
							{
								// The cast relies on every link added to a mesh being a
								// MapDisplayObjectVenueLink from parseRoutingLink; the from and to
								// ids were stripped of "#" when the link was parsed.
								MapDisplayObjectVenueNode ptrFromNode = hashAllNodes.get( ((MapDisplayObjectVenueLink)ptrLink).getFromRefNodeId() );
								MapDisplayObjectVenueNode ptrToNode = hashAllNodes.get( ((MapDisplayObjectVenueLink)ptrLink).getToRefNodeId() );

								if ( ( ptrFromNode != null ) && ( ptrToNode != null ) )
								{
									// Two vertices as triples, from-node first. Example: nodes at
									// (48.1, 11.5) and (48.2, 11.6) give {48.1, 11.5, z, 48.2,
									// 11.6, z}, with both z overwritten below.
									double[] dLatLonZ = new double[6];
									dLatLonZ[0] = ptrFromNode.latLonZ[0];
									dLatLonZ[1] = ptrFromNode.latLonZ[1];
									dLatLonZ[2] = ptrFromNode.latLonZ[2];
									dLatLonZ[3] = ptrToNode.latLonZ[0];
									dLatLonZ[4] = ptrToNode.latLonZ[1];
									dLatLonZ[5] = ptrToNode.latLonZ[2];
									ptrLink.latLonZ = dLatLonZ;
								}
							}
							// no geometry and an end node not found: nothing to set
							if ( ptrLink.latLonZ == null )
								continue;

							//set the z values to the level number
							for ( int i=2; i<ptrLink.latLonZ.length; i+=3 )
							{
								// Every third slot starting at index 2 is a z value. Example: at
								// level 3, a two-vertex link has indices 2 and 5 set to 3.0.
								ptrLink.latLonZ[i] = ptrOuterArea.getLevelNumber();
							}
						}
						
						//for each node in the routing graph
						for ( DestinationMapObject ptrDest : ptrOuterArea.getDestinations() )
						{
							// Reference nodes get their z set too; since they share arrays with
							// their targets, this writes into the target node's array as well.
							List<MapDisplayObjectVenueNode> listNodes = DestinationMapUtils.getRoutingNodes( ptrDest );
							for ( MapDisplayObjectVenueNode ptrNode : listNodes )
							{
								// an unresolved reference node may have no position
								if ( ptrNode.latLonZ != null )
									ptrNode.latLonZ[2] = ptrOuterArea.getLevelNumber();
							}
						}						
					}
				}
			}
		}
	}
	

	/**
	 * Also used by the constructor to start with no product.
	 */
	public void setDestMapProduct( DestMapProduct ptrDestMapProduct )
	{
		m_ptrDestMapProduct = ptrDestMapProduct;
	}
	
	/**
	 * Returns null until a product root is found and, after an asynchronous start, may return a
	 * partly built product until the parse thread ends.
	 */
	public DestMapProduct getDestMapProduct()
	{
		return m_ptrDestMapProduct;
	}

    //makes sure the polygon runs clockwise, reverses the coordinates if it runs counterclockwise
    private static void checkRunDirectionOfPolygon( MapDisplayObjectPolygon ptrInputCoordList )
    {
    	// Null input, such as a surfaceMember without an exterior ring, is ignored.
    	if ( ptrInputCoordList == null )
    		return;
    	
        // The code treats -1 as counterclockwise and 0 as a failed check; any other value is taken
        // as clockwise and left unchanged.
        int ipolyRunsClockwise = Tesselator.polygonRunsClockwise( ptrInputCoordList.latLonZ );
		if ( ( ipolyRunsClockwise == 0 ) )
		{
			System.out.println( "DestMapParser: Something went wrong with checking polygon run direction (clockwise/counterclockwise ID " + ptrInputCoordList.name );
		}
		if ( ( ipolyRunsClockwise == -1 ) ) //counterclockwise, set to clockwise
		{
			// Reverses the vertex order in place, then checks again and only prints a message if
			// the result is still not clockwise.
			ptrInputCoordList.reverseCoordList();
			ipolyRunsClockwise = Tesselator.polygonRunsClockwise( ptrInputCoordList.latLonZ );
			if ( ipolyRunsClockwise == -1 )
			{
				System.out.println( "DestMapParser: Something went wrong with switching polygon from counterclockwise to clockwise ID " + ptrInputCoordList.name );
			}
			else if ( ipolyRunsClockwise == 0 )
			{
				System.out.println( "DestMapParser: Something went wrong with checking polygon run direction (clockwise/counterclockwise ID " + ptrInputCoordList.name );
			} 
		}
    }

}
