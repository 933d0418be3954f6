/*
 * Rasterises a destination map area into a grid of tiles and turns it into a routing network.
 * Outlines, destinations and accessors are painted into sparse per-tile layers, and a
 * wall-distance cost and its local maxima are derived from the walkable layer. Links are then
 * created between neighbouring tiles. Every layer maps row y to a map of column x, so a missing
 * entry reads as false, -1 or no object. Points become tiles through getTileAddressOfPoint and
 * tiles become points through getCenterOfTile. Each derived step reads the one before: local
 * maxima need the costs, the nearest-maximum values need both, and routing queries map link
 * endpoints back to tiles to read costs, nesting levels, accessor normals and direction types.
 */
package com.velvorix.rdf_psf_lite_compiler.destination_map;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapObjectRouteBasicAttr;
import com.velvorix.rdf_psf_lite.util.Tesselator;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Grid navigation mesh in which tile (x, y) lies x resolution steps east and y steps south of the
 * upper-left corner; all state belongs to the instance and is built up by the fill and calculate
 * methods.
 */
public class DestMapGridMesh extends DestMapNavigationMesh {
	/**
	 * Size of one tile in the same degree units as the coordinates, used both to round points to
	 * tiles and to place tile centres.
	 */
	private double m_dResolution;
	/**
	 * Column and row counts; containsTile, both image methods and every full-grid loop use these
	 * as bounds.
	 */
	protected int m_iLengthX;
	protected int m_iLengthY;
	/**
	 * Longitude (X) and latitude (Y) of tile (0,0), the origin for every tile address.
	 */
	private double m_dUpperLeftX;
	private double m_dUpperLeftY;
	/**
	 * Shared value stored in the set-like layers; only the presence of a key is ever tested, never
	 * this object.
	 */
	protected static final Object PRESENT = new Object();
	/**
	 * Walkable tiles; a tile is walkable exactly when its column key is present in its row map.
	 */
	private HashMap<Integer,HashMap<Integer, Object>> m_hashWalkableMesh;
	/**
	 * Wall-distance cost per walkable tile, written by calculateCostMesh; tiles without an entry
	 * read as -1.
	 */
	private HashMap<Integer,HashMap<Integer, Integer>> m_hashCostMesh;
	/**
	 * Tiles that are local maxima of the cost, using the same presence-only encoding as the
	 * walkable layer.
	 */
	private HashMap<Integer,HashMap<Integer, Object>> m_hashLocalMaximumMesh;
	/**
	 * For each walkable tile, the cost of the local maximum chosen by
	 * populateLocalMaximumValueToNeighbours.
	 */
	private HashMap<Integer,HashMap<Integer, Integer>> m_hashNearestLocalMaximumMesh;
	/**
	 * Accessor reference per tile; a tile counts as an accessor when it has an entry here,
	 * independently of the walkable layer.
	 */
	private HashMap<Integer,HashMap<Integer, DestinationMapAccessorRefs>> m_hashAccessorMesh;
	/**
	 * Highest destination nesting level painted onto each tile; tiles without an entry read as -1.
	 */
	private HashMap<Integer,HashMap<Integer, Integer>> m_hashDestinationNestingMesh;
	/**
	 * Normal vector of each accessor tile, keyed by the string "x:y" and kept apart from the
	 * reference map.
	 */
	private HashMap<String,double[]> m_hashAccessorNormalVector;
	private String m_strIdOfOuterAreaThisMeshIsFor;
	/**
	 * Display layer that gives link geometry its layer and tiled key; it may be null, which
	 * getCenterOfTile handles.
	 */
	private LayerTileLoaderMapDisplay m_ptrDisplayLayer;
	/**
	 * Image built by createNavigationMeshImage; null until that method runs.
	 */
	protected BufferedImage m_ptrMeshImage;
	/**
	 * Per-tile link bundles; a link between two neighbours is stored on both tiles, while external
	 * links are stored only on their own tile.
	 */
	protected HashMap<Integer,HashMap<Integer, DestMapMeshLinks>> m_hashDestMapTileLinks;
	
	/**
	 * Stores the grid origin, resolution, size and display layer, then starts with every layer
	 * empty, so no tile is walkable until a fill method runs.
	 */
	public DestMapGridMesh(double dUpperLeftX, double dUpperLeftY, double dResolution, int iLengthX, int iLengthY, boolean bInitializeWalkingValue, int iLevel, String strIdOfOuterAreaThisMeshIsFor, LayerTileLoaderMapDisplay ptrDisplayLayer, int iNextLinkId) {
		super(iLevel, strIdOfOuterAreaThisMeshIsFor, iNextLinkId);
		m_dResolution = dResolution;
		m_iLengthX = iLengthX;
		m_iLengthY = iLengthY;
		m_dUpperLeftX = dUpperLeftX;
		m_dUpperLeftY = dUpperLeftY;
		m_ptrDisplayLayer = ptrDisplayLayer;
		initializeMesh(bInitializeWalkingValue);
	}
	
	/**
	 * Creates all layers empty and marks the link id range as unset with -1, the same value
	 * createLinks uses when it creates no links.
	 */
	private void initializeMesh(boolean bInitializeWalkingValue) {
		m_hashWalkableMesh = new HashMap<Integer,HashMap<Integer, Object>>();
		m_hashAccessorMesh = new HashMap<Integer,HashMap<Integer, DestinationMapAccessorRefs>>();
		m_hashCostMesh = new HashMap<Integer,HashMap<Integer, Integer>>();
		m_hashLocalMaximumMesh = new HashMap<Integer,HashMap<Integer, Object>>();
		m_hashNearestLocalMaximumMesh = new HashMap<Integer,HashMap<Integer, Integer>>();
		m_hashDestMapTileLinks = new HashMap<Integer,HashMap<Integer, DestMapMeshLinks>>();
		m_hashAccessorNormalVector = new HashMap<String,double[]>();
		m_hashDestinationNestingMesh = new HashMap<Integer,HashMap<Integer, Integer>>();
		m_iStartLinkId = -1;
		m_iEndLinkId = -1;
		m_ptrMeshImage = null;
		setNavigationMeshType(DestMapNavigationType.DEST_MAP_NAVIGATION_GRID);
	}
	
	public final boolean containsTile(DestMapTileAddress ptrTileAddress) {
		return containsTile(ptrTileAddress.x, ptrTileAddress.y);
	}
	/**
	 * True only for 0 <= x < lengthX and 0 <= y < lengthY; with lengthX 10, for example, x = 10 is
	 * outside.
	 */
	public final boolean containsTile(int x, int y) {
		if((x<m_iLengthX) && (y<m_iLengthY) && (x>=0) && (y>=0)) {
			return true;
		}
		return false;
	}
	/**
	 * Rounds the distance from the origin, in tiles, to the nearest integer by adding 0.5 before
	 * truncating. Example: origin latitude 48.0, resolution 0.0001 and latitude 47.9997 give about
	 * 3.0 + 0.5, so y = 3, and getCenterOfTile maps tile 3 back to 47.9997. The distance is taken
	 * as an absolute value, so with a positive resolution the address is never negative. Nothing
	 * here limits it to the grid size.
	 */
	public final DestMapTileAddress getTileAddressOfPoint(double dWGSCoordLat, double dWGSCoordLon) {
		DestMapTileAddress ptrReturnAdd = new DestMapTileAddress();
		ptrReturnAdd.y = (int)(((m_dUpperLeftY>dWGSCoordLat ? m_dUpperLeftY - dWGSCoordLat : dWGSCoordLat - m_dUpperLeftY) / m_dResolution) + 0.5);
		ptrReturnAdd.x = (int)(((m_dUpperLeftX>dWGSCoordLon ? m_dUpperLeftX - dWGSCoordLon : dWGSCoordLon - m_dUpperLeftX) / m_dResolution) + 0.5);
		return ptrReturnAdd;
	}
	/**
	 * Converts each complete (lat, lon, z) triple to a tile, in order and keeping duplicates; a
	 * trailing partial triple is ignored because the count is length / 3.
	 */
	public final List<DestMapTileAddress> getTileAddressOfCoordList(MapDisplayObject ptrCoordList) {
		List<DestMapTileAddress> listTileAddresses = new ArrayList<DestMapTileAddress>();
		for(int i=0;i<(ptrCoordList.latLonZ.length/3);i++) {
			DestMapTileAddress ptrReturnAdd = getTileAddressOfPoint(ptrCoordList.latLonZ[i*3], ptrCoordList.latLonZ[(i*3)+1]);
			listTileAddresses.add(ptrReturnAdd);
		}
		return listTileAddresses;
	}
	/**
	 * Rasterises the whole polyline and picks the middle entry, so 7 tiles give index 3. Joint
	 * tiles between segments appear twice in that list, which shifts the middle. A single-point
	 * geometry rasterises to an empty list and yields null, as does a null input.
	 */
	public DestMapTileAddress getAccessorTileAddressOfCoordList(MapDisplayObject ptrCoordList) {
		DestMapTileAddress ptrOneTile = null;
		if(ptrCoordList != null) {
			List<DestMapTileAddress> listTileAddressesOfLine = useBresenhamLineRasterAlgorithmToCreateLineOutOfPoints(getTileAddressOfCoordList(ptrCoordList));
			
			//calculate a middle tile for given line
			if(listTileAddressesOfLine.size()>0) {
				ptrOneTile = listTileAddressesOfLine.get(listTileAddressesOfLine.size()/2);
			}
		}
		return ptrOneTile;
	}
	public final MapDisplayObject getCenterOfTile(DestMapTileAddress ptrTileAddress) {
		return getCenterOfTile(ptrTileAddress.x, ptrTileAddress.y);
	}
	/**
	 * Turns a tile back into a point: latitude falls and longitude rises with the tile index, and
	 * z is the mesh level. The result is never null. With a display layer it also gets a tiled key
	 * for the display tile at that point; if the key lookup throws, the object is still returned
	 * with only its layer set.
	 */
	public final MapDisplayObject getCenterOfTile(int x, int y) {
		MapDisplayObject ptrRet = null;
		double[] dLatLonZ = new double[3];
		dLatLonZ[0] = m_dUpperLeftY - (y*m_dResolution);
		dLatLonZ[1] = m_dUpperLeftX + (x*m_dResolution);
		dLatLonZ[2] = getLevel();
		if(m_ptrDisplayLayer != null) {
			// The display layer's tile id at this position is needed to request the next tiled
			// key.
			long lTileId = this.m_ptrDisplayLayer.getTileId(dLatLonZ[0], dLatLonZ[1]);
			long lTiledKey = 0;
			try {
				lTiledKey = m_ptrDisplayLayer.getNextTiledKey(lTileId, m_ptrDisplayLayer.displayOrder);
				ptrRet = new MapDisplayObjectPolygon(dLatLonZ, null);
				ptrRet.tiledKey = lTiledKey;
				ptrRet.layer = m_ptrDisplayLayer;
			}
			catch(Exception e) {
				// A failed key lookup still yields a usable point, without a tiled key assigned by
				// this method.
				ptrRet = new MapDisplayObjectPolygon(dLatLonZ, null);
				ptrRet.layer = m_ptrDisplayLayer;
			}
		}
		else {
			ptrRet = new MapDisplayObjectPolygon(dLatLonZ, null);
			ptrRet.layer = m_ptrDisplayLayer;
		}
		return ptrRet;
	}

	/**
	 * Writes a bitmap with one pixel per tile, where pixel (x, y) is tile (x, y), so north is at
	 * the top. Walkable and non-walkable tiles each get a fixed colour, and accessor tiles get a
	 * third colour that overrides both. Write failures are printed and not passed to the caller.
	 */
	public final void saveNavigationMeshImageToBmpFile(String strPath) {
		BufferedImage ptrImage = new BufferedImage(m_iLengthX, m_iLengthY, BufferedImage.TYPE_INT_RGB);
		int iRGB = 0;
		for(int x=0;x<m_iLengthX;x++) {
			for(int y=0;y<m_iLengthY;y++) {
				iRGB = getIsWalkable(x,y) ? 9619858 : 13210258;
				if(getIsAccessor(x, y)) {
					iRGB = 16776960;
				}
				ptrImage.setRGB(x,y, iRGB);
			}
		}
		File ptrOutputFile = new File(strPath);
		try {
			ImageIO.write(ptrImage, "bmp", ptrOutputFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gives every walkable tile a cost in two passes; tiles that are not walkable get no cost and
	 * read as -1 later. The first pass counts free tiles in each straight direction, up to 50
	 * steps, and keeps the smallest count. The second pass relaxes these counts against the
	 * neighbouring costs. It has to run after the walkable layer is complete, because
	 * calculateLocalMaximumMesh, the image and the link penalties read these costs.
	 */
	public void calculateCostMesh() {
		// Counters start at 1 and the step u starts at 0, which tests the tile itself, so a
		// walkable tile boxed in on all sides ends with 2 in every direction.
		int iMaxToTop = 1;
		int iMaxToBottom = 1;
		int iMaxToLeft = 1;
		int iMaxToRight = 1;
		boolean bMaxTopReached = false;
		boolean bMaxBottomReached = false;
		boolean bMaxLeftReached = false;
		boolean bMaxRightReached = false;
		//brute force without optimisation
		for(int y=0;y<m_iLengthY;y++) {
			for(int x=0;x<m_iLengthX;x++) {
				if(getIsWalkable(x,y)) {
					// Each direction stops at its first tile without a walkable entry; negative
					// coordinates never have one, so they act as walls. A direction that stays
					// free for all 50 steps ends at 51, the largest cost the first pass can give.
					for(int u=0;u<50;u++) {
						//Check to top
						if(!bMaxTopReached) {
							if(getIsWalkable(x,(y-u))) {
								iMaxToTop++;
							}
							else {
								bMaxTopReached = true;
							}
						}
						//Check to bottom
						if(!bMaxBottomReached) {
							if(getIsWalkable(x,(y+u))) {
								iMaxToBottom++;
							}
							else {
								bMaxBottomReached = true;
							}
						}
						//Check to left
						if(!bMaxLeftReached) {
							if(getIsWalkable((x-u),y)) {
								iMaxToLeft++;
							}
							else {
								bMaxLeftReached = true;
							}
						}
						//Check to right
						if(!bMaxRightReached) {
							if(getIsWalkable((x+u),y)) {
								iMaxToRight++;
							}
							else {
								bMaxRightReached = true;
							}
						}
						// Leaves the step loop early once all four directions have reached a wall.
						if(bMaxTopReached && bMaxBottomReached && bMaxLeftReached && bMaxRightReached) {
							break;
						}
					}
					//cost is the smallest free distance of all four directions
					setCostValue(x, y, Math.min(Math.min(iMaxToTop, iMaxToBottom), Math.min(iMaxToLeft, iMaxToRight)));
						//reset counters for next cell
						iMaxToTop = 1;
						iMaxToBottom = 1;
						iMaxToLeft = 1;
						iMaxToRight = 1;
						 bMaxTopReached = false;
						 bMaxBottomReached = false;
						 bMaxLeftReached = false;
						 bMaxRightReached = false;
				}
			}
		}
		
		// Each sweep lowers a tile to one more than its smallest neighbour cost whenever the tile
		// is higher. A non-walkable neighbour reads -1, so a tile next to a wall drops to 0, the
		// next ring to 1, and so on; a side beyond the grid edge counts as 1. Values only fall and
		// never go below 0, so the loop ends after a sweep that changes nothing.
		boolean bNeedMoreAdaption = true;
		// Counts the sweeps plus one; the count is used only for the log line.
		int iCountFragmentReduction = 1;
		//method below is for fragmentation reduction
		int iValueNextCellTop = 1;
		int iValueNextCellBottom = 1;
		int iValueNextCellLeft = 1;
		int iValueNextCellRight = 1;
		while(bNeedMoreAdaption) {
			bNeedMoreAdaption = false;
			for(int y=0;y<m_iLengthY;y++) {
				for(int x=0;x<m_iLengthX;x++) {
					// Only tiles that received a first-pass cost take part; the others keep
					// reading -1.
					if(getCostValue(x,y) != -1) {
						if(y>0) {
							iValueNextCellTop = getCostValue(x,y-1);	
						}
						if(y<(m_iLengthY-1)) {
							iValueNextCellBottom = getCostValue(x,y+1);	
						}
						if(x>0) {
							iValueNextCellLeft = getCostValue(x-1,y);
						}
						if(x<(m_iLengthX-1)) {
							iValueNextCellRight = getCostValue(x+1,y);
						}
						// Example: own cost 5 with neighbours 3, 4, -1 and 2 gives a minimum of
						// -1, so the tile becomes 0; with neighbours 3, 4, 6 and 2 it becomes 3.
						if(getCostValue(x,y) > (Math.min(Math.min(iValueNextCellTop, iValueNextCellBottom), Math.min(iValueNextCellLeft, iValueNextCellRight)) + 1)) {
							setCostValue(x,y, (Math.min(Math.min(iValueNextCellTop, iValueNextCellBottom), Math.min(iValueNextCellLeft, iValueNextCellRight))+1) );
							bNeedMoreAdaption = true;
						}
						iValueNextCellTop = 1;
						iValueNextCellBottom = 1;
						iValueNextCellLeft = 1;
						iValueNextCellRight = 1;
					}
				}	
			}
			iCountFragmentReduction++;
		}
		System.out.println("Count CostMesh FragmentReduction: "+iCountFragmentReduction);
	}
	/**
	 * Marks a walkable, non-accessor tile as a local maximum when no walkable four-way neighbour
	 * has a strictly higher cost, so every tile of an equal-cost plateau is a maximum. It reads
	 * the costs, so calculateCostMesh must run first. Accessor tiles are never marked, but when
	 * they are walkable they can still stop a neighbour from being a maximum.
	 */
	public void calculateLocalMaximumMesh() {
		boolean bIsLocalMaximum = true;
		for(int y=0;y<m_iLengthY;y++) {
			for(int x=0;x<m_iLengthX;x++) {
				if(getIsWalkable(x,y) && !getIsAccessor(x, y)) {
					// Each side is skipped at the grid edge or when the neighbour is not walkable;
					// once one side has disproved the maximum, the remaining checks short-circuit
					// on the flag.
					if( ((x-1)>=0) && (getIsWalkable(x,y) && getIsWalkable(x-1,y)) && (getCostValue(x-1,y) > getCostValue(x,y)) ) {
						bIsLocalMaximum = false;
					}
					if( ((y-1)>=0) && bIsLocalMaximum && (getIsWalkable(x,y) && getIsWalkable(x,y-1)) && (getCostValue(x,y-1) > getCostValue(x,y)) ) {
						bIsLocalMaximum = false;
					}
					if( ((x+1)<m_iLengthX) && bIsLocalMaximum && (getIsWalkable(x,y) && getIsWalkable(x+1,y)) && (getCostValue(x+1,y) > getCostValue(x,y)) ) {
						bIsLocalMaximum = false;
					}
					if( ((y+1)<m_iLengthY) && bIsLocalMaximum && (getIsWalkable(x,y) && getIsWalkable(x,y+1)) && (getCostValue(x,y+1) > getCostValue(x,y)) ) {
						bIsLocalMaximum = false;
					}
					// Writing false removes any mark left from an earlier run, so repeating this
					// method reflects the current costs for tiles that are still walkable and not
					// accessors.
					setIsLocalMaximum(x,y, bIsLocalMaximum);
					bIsLocalMaximum = true;
				}
			}
		}
		
	}
	/**
	 * For every walkable tile, stores the cost of a nearby local maximum. A maximum stores its own
	 * cost. Any other tile searches straight left, up, right and down through walkable tiles and
	 * takes the nearest maximum found. This needs calculateLocalMaximumMesh first. If all four
	 * searches hit a wall before a maximum, every step count stays -1, none equals the
	 * Integer.MAX_VALUE minimum, and nothing is stored for that tile.
	 */
	public void populateLocalMaximumValueToNeighbours() {
		int iMaxCostNeighborLeft = -1;
		int iStepsToLeft = -1;
		
		int iMaxCostNeighborUp = -1;
		int iStepsToUp = -1;
		
		int iMaxCostNeighborRight = -1;
		int iStepsToRight = -1;
		
		int iMaxCostNeighborDown = -1;
		int iStepsToDown = -1;
		for(int y=0;y<m_iLengthY;y++) {
			for(int x=0;x<m_iLengthX;x++) {
				if(getIsWalkable(x,y)) {
					if(!getIsLocalMaximum(x, y)) {
						// Each scan starts at the tile itself, which is not a maximum, and stops
						// at the first non-walkable tile or the grid edge, so maxima behind a wall
						// are never seen; a maximum three tiles to the left, for example, gives 3
						// steps.
						for(int iStep=x; (iStep>=0 && getIsWalkable(iStep,y)); iStep--) {
							if(getIsLocalMaximum(iStep,y)) {
								iMaxCostNeighborLeft = getCostValue(iStep,y);
								iStepsToLeft = x-iStep;
								break;
							}
						}
						for(int iStep=y; (iStep>=0 && getIsWalkable(x,iStep)); iStep--) {
							if(getIsLocalMaximum(x, iStep)) {
								iMaxCostNeighborUp = getCostValue(x,iStep);
								iStepsToUp = y-iStep;
								break;
							}
						}
						for(int iStep=x; (iStep<m_iLengthX && getIsWalkable(iStep,y)); iStep++) {
							if(getIsLocalMaximum(iStep, y)) {
								iMaxCostNeighborRight = getCostValue(iStep,y);
								iStepsToRight = iStep-x;
								break;
							}
						}
						for(int iStep=y; (iStep<m_iLengthY && getIsWalkable(x,iStep)); iStep++) {
							if(getIsLocalMaximum(x, iStep)) {
								iMaxCostNeighborDown = getCostValue(x,iStep);
								iStepsToDown = iStep-y;
								break;
							}
						}
						// When several directions are equally near, the highest maximum cost among
						// them is kept. A stored value is only replaced by a larger one, and -1
						// means nothing has been stored yet. A direction without a maximum (-1 steps)
						// takes no part in the minimum.
						int iLowestStep = Math.min(Math.min(iStepsToLeft<0 ? Integer.MAX_VALUE : iStepsToLeft, iStepsToUp<0 ? Integer.MAX_VALUE : iStepsToUp), Math.min(iStepsToRight<0 ? Integer.MAX_VALUE : iStepsToRight, iStepsToDown<0 ? Integer.MAX_VALUE : iStepsToDown));
						// Example: a maximum of cost 5 two tiles left and one of cost 7 two tiles
						// up, with nothing found right or down, give a lowest step of 2. Left
						// stores 5 over the -1, then up replaces it with 7.
						if(iStepsToLeft==iLowestStep) {
							if(iMaxCostNeighborLeft > getNearestLocalMaximumCostValue(x,y)) {
								setNearestLocalMaximumValue(x,y,iMaxCostNeighborLeft);
							}
						}
						if(iStepsToUp==iLowestStep) {
							if(iMaxCostNeighborUp > getNearestLocalMaximumCostValue(x,y)) {
								setNearestLocalMaximumValue(x,y,iMaxCostNeighborUp);
							}
						}
						if(iStepsToRight==iLowestStep) {
							if(iMaxCostNeighborRight > getNearestLocalMaximumCostValue(x,y)) {
								setNearestLocalMaximumValue(x,y,iMaxCostNeighborRight);
							}
						}
						if(iStepsToDown==iLowestStep) {
							if(iMaxCostNeighborDown > getNearestLocalMaximumCostValue(x,y)) {
								setNearestLocalMaximumValue(x,y,iMaxCostNeighborDown);
							}
						}
						
						//reset search area
						iMaxCostNeighborLeft = -1;
						iStepsToLeft = -1;
						
						iMaxCostNeighborUp = -1;
						iStepsToUp = -1;
						
						iMaxCostNeighborRight = -1;
						iStepsToRight = -1;
						
						iMaxCostNeighborDown = -1;
						iStepsToDown = -1;
					}
					else {
						//localMaximum cost is local cost value
						setNearestLocalMaximumValue(x,y,getCostValue(x,y));
					}
				}
			}
		}
	}
	
	/**
	 * Links every walkable tile to each of its four neighbours that is walkable or an accessor,
	 * and gives an accessor tile with no walkable neighbour a link to itself. Each link is one
	 * object stored on both tiles, so checkIfLinkAlreadyExists looks in both directions before
	 * creating one, and each new link takes the next consecutive id. Afterwards the mesh's id
	 * range runs from the start id to the last id used, or is -1 to -1 when no link was created.
	 */
	@Override
	public void createLinks() {
		// Records where this mesh's ids begin; createLinkForRouting advances m_iNextLinkId once
		// for each link it builds.
		m_iStartLinkId = m_iNextLinkId;
		m_iEndLinkId = m_iNextLinkId;
		
		//create links to all four neighbours
		for(int y=0;y<m_iLengthY;y++) {
			for(int x=0;x<m_iLengthX;x++) {
				//left neighbour need three conditions
				//1st middle is walkable
				//2nd left neighbour is walkable or an accessor
				//3rd no link to left neighbour already exists, because links are bidirectional and always existant in both directions
				if( ((x-1)>=0) && ((getIsWalkable(x,y) && getIsWalkable(x-1,y)) || (getIsWalkable(x,y) && getIsAccessor(x-1, y))) ) {
					// Left and up links normally already exist from the earlier tile's right and
					// bottom pass; they are created here only when that neighbour could not start
					// a link itself, such as a non-walkable accessor.
					boolean bLinkExists = checkIfLinkAlreadyExists((x-1),y,x,y);
					if(!bLinkExists) {
						MapDisplayObjectRoadLink ptrLink = createLinkForRouting((x-1),y,x,y);
						if(ptrLink != null) {
							// The same link object goes onto both tiles, each keyed by the
							// opposite tile, so a lookup from either end finds it.
							DestMapMeshLinks ptrTile1 = getDestMapTileLinkCreateNewIfNotExists(x,y);
							ptrTile1.addLinkToTile((x-1),y, ptrLink);
							setDestMapTileLink(x,y,ptrTile1);
							
							DestMapMeshLinks ptrTile2 = getDestMapTileLinkCreateNewIfNotExists((x-1),y);
							ptrTile2.addLinkToTile(x,y, ptrLink);
							setDestMapTileLink((x-1),y,ptrTile2);
						}
					}
				}
				//up neighbour
				if( ((y-1)>=0) && ((getIsWalkable(x,y) && getIsWalkable(x,y-1)) || (getIsWalkable(x,y) && getIsAccessor(x, y-1))) ) {
					boolean bLinkExists = checkIfLinkAlreadyExists(x,(y-1),x,y);
					if(!bLinkExists) {
						MapDisplayObjectRoadLink ptrLink = createLinkForRouting(x,(y-1),x,y);
						if(ptrLink != null) {
							DestMapMeshLinks ptrTile1 = getDestMapTileLinkCreateNewIfNotExists(x,y);
							ptrTile1.addLinkToTile(x,(y-1), ptrLink);
							setDestMapTileLink(x,y,ptrTile1);
							
							DestMapMeshLinks ptrTile2 = getDestMapTileLinkCreateNewIfNotExists(x,(y-1));
							ptrTile2.addLinkToTile(x,y, ptrLink);
							setDestMapTileLink(x,(y-1),ptrTile2);
						}
					}
				}
				//right neighbour
				if( ((x+1)<m_iLengthX) && ((getIsWalkable(x,y) && getIsWalkable(x+1,y)) || (getIsWalkable(x,y) && getIsAccessor(x+1, y))) ) {
					boolean bLinkExists = checkIfLinkAlreadyExists(x,y,(x+1),y);
					if(!bLinkExists) {
						MapDisplayObjectRoadLink ptrLink = createLinkForRouting(x,y,(x+1),y);
						if(ptrLink != null) {
							DestMapMeshLinks ptrTile1 = getDestMapTileLinkCreateNewIfNotExists(x,y);
							ptrTile1.addLinkToTile((x+1),y, ptrLink);
							setDestMapTileLink(x,y,ptrTile1);
							
							DestMapMeshLinks ptrTile2 = getDestMapTileLinkCreateNewIfNotExists((x+1),y);
							ptrTile2.addLinkToTile(x,y, ptrLink);
							setDestMapTileLink((x+1),y,ptrTile2);
						}
					}
				}
				//bottom neighbour
				if( ((y+1)<m_iLengthY) && ((getIsWalkable(x,y) && getIsWalkable(x,y+1)) || (getIsWalkable(x,y) && getIsAccessor(x, y+1))) ) {
					// The argument order does not matter, because createLinkForRouting orders the
					// two endpoints itself.
					boolean bLinkExists = checkIfLinkAlreadyExists(x,(y+1),x,y);
					if(!bLinkExists) {
						MapDisplayObjectRoadLink ptrLink = createLinkForRouting(x,(y+1),x,y);
						if(ptrLink != null) {
							DestMapMeshLinks ptrTile1 = getDestMapTileLinkCreateNewIfNotExists(x,y);
							ptrTile1.addLinkToTile(x,(y+1), ptrLink);
							setDestMapTileLink(x,y,ptrTile1);
							
							DestMapMeshLinks ptrTile2 = getDestMapTileLinkCreateNewIfNotExists(x,(y+1));
							ptrTile2.addLinkToTile(x,y, ptrLink);
							setDestMapTileLink(x,(y+1),ptrTile2);
						}
					}
				}
				//create self-loop link for accessor tiles
				if(getIsAccessor(x, y)) {
					boolean bNeighbourWalkable = false;
					if((x-1)>=0) {
						bNeighbourWalkable = bNeighbourWalkable || getIsWalkable(x-1,y);
					}
					if((y-1)>=0) {
						bNeighbourWalkable = bNeighbourWalkable || getIsWalkable(x,y-1);
					}
					if((x+1)<m_iLengthX) {
						bNeighbourWalkable = bNeighbourWalkable || getIsWalkable(x+1,y);
					}
					if((y+1)<m_iLengthY) {
						bNeighbourWalkable = bNeighbourWalkable || getIsWalkable(x,y+1);
					}
					//just make self loop to accessor if it has no walkable neighbour
					if(!bNeighbourWalkable) {
						boolean bLinkExists = checkIfLinkAlreadyExists(x,y,x,y);
						if(!bLinkExists) {
							MapDisplayObjectRoadLink ptrLink = createLinkForRouting(x,y,x,y);
							if(ptrLink != null) {
								DestMapMeshLinks ptrTile = getDestMapTileLinkCreateNewIfNotExists(x,y);
								ptrTile.addLinkToTile(x,y, ptrLink);
								setDestMapTileLink(x,y,ptrTile);
							}
						}
					}
				}
			}
		}
		//if no links are generated with meshes, then reset ids for restriction management
		if(m_iStartLinkId==m_iNextLinkId) {
			m_iStartLinkId = -1;
			m_iEndLinkId = -1;
		}
		else {
			// The end id is inclusive: if the next id is 100 before the loops and 112 after them,
			// the range is 100 to 111.
			m_iEndLinkId = m_iNextLinkId-1;
		}
	}
	/**
	 * True when either tile already lists the other, so a pair is found in whichever order it is
	 * passed; for a self-loop the tile is checked for listing itself.
	 */
	protected boolean checkIfLinkAlreadyExists(int iFromX, int iFromY, int iToX, int iToY) {
		boolean bRet = false;
		if( (getDestMapTileLink(iFromX, iFromY)!=null && getDestMapTileLink(iFromX, iFromY).getContainLinkToTile(iToX,iToY)) || (getDestMapTileLink(iToX, iToY)!=null && getDestMapTileLink(iToX, iToY).getContainLinkToTile(iFromX,iFromY)) ) {
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * Builds the ARGB overview image returned by getNavigationMeshImage, with one pixel per tile.
	 * Walkable tiles are shaded by cost, accessors and then local maxima are painted over in fixed
	 * colours, and all other tiles get one fixed colour.
	 */
	public void createNavigationMeshImage() {
		m_ptrMeshImage = new BufferedImage(m_iLengthX, m_iLengthY, BufferedImage.TYPE_INT_ARGB);
		int iRGB = 0;
		for(int x=0;x<m_iLengthX;x++) {
			for(int y=0;y<m_iLengthY;y++) {
				iRGB = getIsWalkable(x,y) ? -929904238 : 13210258;
				if(getIsWalkable(x,y)) {
					//process gradient from lightblue (costvalue 0) to darkblue (max costvalue)
					int iBlue = 146;
					int iGreen = 201;
					// Each cost step adds 10 to blue and removes 10 from green, until blue passes
					// 245 or green drops below 10. Cost 3 gives green 171 and blue 176, and high
					// costs settle at green 1 and blue 246. A cost of 0 or -1 keeps the starting
					// colour.
					for(int i=0;i<getCostValue(x, y);i++) {
						iBlue = (iBlue>245) ? iBlue : iBlue+10;
						iGreen = (iGreen<10) ? iGreen : iGreen-10;
					}
					// An alpha of 200 out of 255 leaves walkable tiles slightly transparent.
					Color ptrColor = new Color(146, iGreen, iBlue, 200);
					iRGB = ptrColor.getRGB();
				}
				if(getIsAccessor(x, y)) {
					iRGB = 2030042880;
				}
				if(getIsLocalMaximum(x, y)) {
					iRGB = 2016432895;
				}						
				m_ptrMeshImage.setRGB(x,y, iRGB);
			}
		}
	}
	/**
	 * Returns null until createNavigationMeshImage has run.
	 */
	@Override
	public BufferedImage getNavigationMeshImage() {
		return m_ptrMeshImage;
	}
	
	public int getLengthX() {
		return m_iLengthX;
	}
	public int getLengthY() {
		return m_iLengthY;
	}
	public double getUpperLeftX() {
		return m_dUpperLeftX;
	}
	public double getUpperLeftY() {
		return m_dUpperLeftY;
	}
	public double getResolution() {
		return m_dResolution;
	}
	
	/**
	 * For each accessor reference of the destination, finds the accessor's tile and returns the
	 * first link stored there, in the order of the references. A line accessor uses the middle
	 * tile of its raster and a point accessor uses its own tile. References with an unknown
	 * accessor, or whose tile has no links, add nothing, so the list can be shorter than the
	 * references or empty.
	 */
	@Override
	public List<MapDisplayObjectRoadLink> getAccessorLinksForRouting(DestinationMapObject ptrDestination) {
		List<MapDisplayObjectRoadLink> listRet = new ArrayList<MapDisplayObjectRoadLink>();
		if(ptrDestination != null) {
			if(ptrDestination.getAccessorRefs() != null && ptrDestination.getAccessorRefs().size()>0) {
				for(DestinationMapAccessorRefs ptrAccessorRef : ptrDestination.getAccessorRefs()) {
					String strAccessorRefId = ptrAccessorRef.getAccessorRefLinkId();
					//strip the '#' from the reference id
					strAccessorRefId = strAccessorRefId.replace("#", "");
					DestinationMapAccessor ptrAccessor = getAccessorById(strAccessorRefId);
					//skip references without an accessor, as the fill does
					if(ptrAccessor == null) {
						continue;
					}
					DestMapTileAddress ptrTileAddress = null;
					//check if accessor is point-geometry or line-geometry to determine tile with the link
					if(ptrAccessor.getGeometry().latLonZ.length>3) {
						ptrTileAddress = getAccessorTileAddressOfCoordList(ptrAccessor.getGeometry());
					}
					else {
						ptrTileAddress = getTileAddressOfPoint(ptrAccessor.getGeometry().latLonZ[0],ptrAccessor.getGeometry().latLonZ[1]);
					}
					// A tile with no link bundle, including one beyond the grid, adds nothing.
					DestMapMeshLinks ptrTile = getDestMapTileLink(ptrTileAddress.x, ptrTileAddress.y);
					if(ptrTile != null) {
						List<String> listTileIsConnectedTo = ptrTile.getIsConnectedToThisTiles();
						if(listTileIsConnectedTo != null && listTileIsConnectedTo.size()>0) {
							// Which link is returned depends on the order of the tile's connection
							// list; only its first entry is used.
							String strKey = listTileIsConnectedTo.get(0);
							MapDisplayObjectRoadLink ptrRetObj = ptrTile.getLinkToThisTile(strKey);
							if(ptrRetObj != null) {
								listRet.add(ptrRetObj);
							}
						}
					}
				}
			}
		}
		return listRet;
	}
	/**
	 * method takes first link around point
	 */
	@Override
	public MapDisplayObjectRoadLink getNearbyLinkForRouting(MapDisplayObjectPoint ptrPoint) {
		// Looks only at the single tile the point rounds to, and returns null for a null point, a
		// tile without links or an empty connection list.
		MapDisplayObjectRoadLink ptrRetObj = null;
		if(ptrPoint != null) {
			DestMapTileAddress ptrTileAddress = getTileAddressOfPoint(ptrPoint.latLonZ[0],ptrPoint.latLonZ[1]);
			DestMapMeshLinks ptrTile = getDestMapTileLink(ptrTileAddress.x, ptrTileAddress.y);
			if(ptrTile != null) {
				List<String> listTileIsConnectedTo = ptrTile.getIsConnectedToThisTiles();
				if(listTileIsConnectedTo != null && listTileIsConnectedTo.size()>0) {
					String strKey = listTileIsConnectedTo.get(0);
					ptrRetObj = ptrTile.getLinkToThisTile(strKey);
				}
			}
		}
		return ptrRetObj;
	}
	/**
	 * Attaches a link built outside this mesh to the tile containing the given point, keyed by
	 * that same tile. It therefore appears in the tile's connection list and in getAllLinks, but
	 * not on any neighbour, and its id is not checked against this mesh's range. A null link is
	 * ignored.
	 */
	@Override
	public void addExternalRoutingLink(double dLat, double dLon, MapDisplayObjectRoadLink ptrLink) {
		if(ptrLink != null) {
			DestMapTileAddress ptrTile = getTileAddressOfPoint(dLat, dLon);
			DestMapMeshLinks ptrMeshPos1 = getDestMapTileLinkCreateNewIfNotExists(ptrTile.x, ptrTile.y);
			ptrMeshPos1.addLinkToTile(ptrTile.x, ptrTile.y, ptrLink);
			setDestMapTileLink(ptrTile.x, ptrTile.y, ptrMeshPos1);
		}
	}
	/**
	 * Builds a two-point link between the centres of two tiles. The tile with the larger x always
	 * comes first, or with equal x the one with the larger y, so a pair gives the same geometry
	 * whichever end is passed first; (3,5) and (4,5) both start at (4,5). Each link built uses up
	 * one id, which createLinks relies on for its consecutive range.
	 */
	protected MapDisplayObjectRoadLink createLinkForRouting(int iFromXTile, int iFromYTile, int iToXTile, int iToYTile) {
		MapDisplayObjectRoadLink ptrReturn = null;
		MapDisplayObject ptrLowerLeft = null;
		MapDisplayObject ptrUpperRight = null;
		int iLowerLeftXTile = -1;
		int iLowerLeftYTile = -1;
		int iUpperRightXTile = -1;
		int iUpperRightYTile = -1;
		
		//evaluate lower left and upper right position
		if(iFromXTile > iToXTile) {
			iLowerLeftXTile = iFromXTile;
			iLowerLeftYTile = iFromYTile;
			iUpperRightXTile = iToXTile;
			iUpperRightYTile = iToYTile;
		}
		else if(iFromXTile == iToXTile) {
			if(iFromYTile>=iToYTile) {
				iLowerLeftXTile = iFromXTile;
				iLowerLeftYTile = iFromYTile;
				iUpperRightXTile = iToXTile;
				iUpperRightYTile = iToYTile;
			}
			else {
				iLowerLeftXTile = iToXTile;
				iLowerLeftYTile = iToYTile;
				iUpperRightXTile = iFromXTile;
				iUpperRightYTile = iFromYTile;
			}
		}
		else {
			iLowerLeftXTile = iToXTile;
			iLowerLeftYTile = iToYTile;
			iUpperRightXTile = iFromXTile;
			iUpperRightYTile = iFromYTile;
		}
		ptrLowerLeft = getCenterOfTile(iLowerLeftXTile, iLowerLeftYTile);
		ptrUpperRight = getCenterOfTile(iUpperRightXTile, iUpperRightYTile);
		
		if(ptrLowerLeft != null && ptrUpperRight != null) {
			// The id is read and then incremented, so this link gets the current value and the
			// next link gets the one after it.
			ptrReturn = new MapDisplayObjectRoadLink(m_iNextLinkId++, new double[]{ptrLowerLeft.latLonZ[0], ptrLowerLeft.latLonZ[1], getLevel(), ptrUpperRight.latLonZ[0], ptrUpperRight.latLonZ[1], getLevel()}, m_ptrDisplayLayer, Integer.toString(m_iNextLinkId));
		}
		ptrLowerLeft = null;
		ptrUpperRight = null;
		return ptrReturn;
	}
	
	/**
	 * Collects each link once: a neighbour link sits on both of its tiles, so links are
	 * deduplicated by linkId. The order follows hash map iteration, not grid order. Self-loops and
	 * links added by addExternalRoutingLink are included.
	 */
	@Override
	public List<MapDisplayObjectRoadLink> getAllLinks() {
		List<MapDisplayObjectRoadLink> listAllKnownLinks = new ArrayList<MapDisplayObjectRoadLink>();
		HashMap<Integer, Boolean> hashAlreadyCollectedLinks = new HashMap<Integer,Boolean>();
		//iterate over all tiles
		Set<Integer> setLatKeys = m_hashDestMapTileLinks.keySet();
		for(Integer latKey : setLatKeys) {
			int iY = latKey.intValue();
			Set<Integer> setLonKeys = m_hashDestMapTileLinks.get(iY).keySet();
			for(Integer lonKey : setLonKeys) {
				int iX = lonKey.intValue();
				DestMapMeshLinks ptrTile = m_hashDestMapTileLinks.get(iY).get(iX);
				List<String> listIsConnectedTo = ptrTile.getIsConnectedToThisTiles();
				//iterate over all linked neighbours
				for(String strConnectedTo : listIsConnectedTo) {
					MapDisplayObjectRoadLink ptrLink = ptrTile.getLinkToThisTile(strConnectedTo);
					if(!hashAlreadyCollectedLinks.containsKey(ptrLink.linkId)) {
						hashAlreadyCollectedLinks.put(ptrLink.linkId, true);
						listAllKnownLinks.add(ptrLink);
					}
				}
			}
		}
		return listAllKnownLinks;
	}
	
	/**
	 * returns all routing attributes for all links in this mesh
	 */
	@Override
	public List<MapObjectRouteBasicAttr> getAllRouteAttributesToLinks() {
		// Builds one attribute object per link, all from the same fixed constructor values, so the
		// list has the size of getAllLinks and every entry is alike.
		List<MapObjectRouteBasicAttr> listRouteAttributesToKnownLinks = new ArrayList<MapObjectRouteBasicAttr>();
		List<MapDisplayObjectRoadLink> listAllKnownLinks = getAllLinks();
		for(int i=0;i<listAllKnownLinks.size();i++) {
			MapObjectRouteBasicAttr ptrRouteAttr = new MapObjectRouteBasicAttr(0L, null, 6, 8, 'B', null, 16, 0);
			listRouteAttributesToKnownLinks.add(ptrRouteAttr);
		}
		return listRouteAttributesToKnownLinks;
	}
	
	/**
	 * After createLinks this is one past the last id it used.
	 */
	@Override
	public int getNextLinkIdFromThisMesh() {
		return m_iNextLinkId;
	}
	
	/**
	 * Adds the cost of the tile at the first endpoint to half the cost at the second, with integer
	 * division; costs 4 and 3 give 4 + 1 = 5. A null link returns -1. An endpoint on a tile
	 * without cost counts as -1, or as 0 when halved.
	 */
	public int getCostOfLink(MapDisplayObject ptrLink) {
		int iReturn = -1;
		if(ptrLink != null) {
			DestMapTileAddress ptrFirst =getTileAddressOfPoint(ptrLink.latLonZ[0],ptrLink.latLonZ[1]);
			DestMapTileAddress ptrSecond = getTileAddressOfPoint(ptrLink.latLonZ[3],ptrLink.latLonZ[4]);
			int iCostFirst = getCostValue(ptrFirst.x, ptrFirst.y);
			int iCostSecond = getCostValue(ptrSecond.x, ptrSecond.y);
			iReturn = iCostFirst + (iCostSecond / 2);
		}
		return iReturn;
	}
	/**
	 * Uses the same weighting as getCostOfLink with the nearest local maximum values, so 6 and 6
	 * give 6 + 3 = 9.
	 */
	public int getLocalMaximumCostOfLink(MapDisplayObject ptrLink) {
		int iReturn = -1;
		if(ptrLink != null) {
			DestMapTileAddress ptrFirst =getTileAddressOfPoint(ptrLink.latLonZ[0],ptrLink.latLonZ[1]);
			DestMapTileAddress ptrSecond = getTileAddressOfPoint(ptrLink.latLonZ[3],ptrLink.latLonZ[4]);
			int iCostFirst = getNearestLocalMaximumCostValue(ptrFirst.x, ptrFirst.y);
			int iCostSecond = getNearestLocalMaximumCostValue(ptrSecond.x, ptrSecond.y);
			iReturn = iCostFirst + (iCostSecond / 2);
		}
		return iReturn;
	}
	
	/**
	 * Scales how far the link's cost falls below that of its nearby maxima. With the examples
	 * above, 9 - 5 = 4 at a rate of 0.5 gives 2.0, and a link whose tiles are maxima themselves
	 * gets 0.
	 */
	@Override
	public double getNearWallPenaltyOfLink(MapDisplayObjectRoadLink ptrLink, double dNextToWallPeneltyInMeterPerSec) {
		int iLocalMaximumCostOfLink = getLocalMaximumCostOfLink(ptrLink);
		int iCostOfLink = getCostOfLink(ptrLink);
		//penalty calculation for route; start minimum penalty (most walkable or farest away from wall), end heavy penalty (least walkable or nearest to wall)
		double dPenaltyOfThisLink = dNextToWallPeneltyInMeterPerSec * (iLocalMaximumCostOfLink - iCostOfLink);
		return dPenaltyOfThisLink;
	}
	
	/**
	 * Multiplies the nesting level of the link's start tile, or its end tile when bDrivingFromRef
	 * is true, by the rate; level 2 at 3.0 gives 6.0. A tile without a nesting entry (-1) gives 0.
	 */
	@Override
	public double getDestinationNestingPenaltyForLink(MapDisplayObjectRoadLink ptrLink, boolean bDrivingFromRef, double dNestingPeneltyInMeterPerSec) {
		int iNestingFactor = getDestinationNestingForLink(ptrLink, bDrivingFromRef);
		double dPenaltyOfThisLink = 0;
		if(iNestingFactor != -1) {
			dPenaltyOfThisLink = dNestingPeneltyInMeterPerSec * iNestingFactor;
		}
		return dPenaltyOfThisLink;
	}
	
	/**
	 * Rasterises a straight line from the first point of the first link to the first point of the
	 * second link, and requires every tile on it to be walkable or an accessor; other points of
	 * the links are ignored. Each link needs at least one complete coordinate triple.
	 */
	@Override
	public boolean getIsAreaBetweenTwoLinksWalkable(MapDisplayObjectRoadLink ptrLink1, MapDisplayObjectRoadLink ptrLink2) {
		List<DestMapTileAddress> listTileIdsFirst = getTileAddressOfCoordList(ptrLink1);
		List<DestMapTileAddress> listTileIdsSecond = getTileAddressOfCoordList(ptrLink2);
		List<DestMapTileAddress> listTileIdsOfLine = new ArrayList<DestMapTileAddress>();
		listTileIdsOfLine.add(listTileIdsFirst.get(0));//first point of first link
		listTileIdsOfLine.add(listTileIdsSecond.get(0)); //first point of second link
		List<DestMapTileAddress> listLineFromFirstToSecond = useBresenhamLineRasterAlgorithmToCreateLineOutOfPoints(listTileIdsOfLine);
		
		return getIsEveryTileOfThisLineWalkable(listLineFromFirstToSecond);
	}
	
	/**
	 * Walks the same straight line as getIsAreaBetweenTwoLinksWalkable and tests each accessor
	 * tile on it against the line's direction, returning true at the first one that blocks. The
	 * direction is the tile step between the first two tiles of the line, such as (1, 0) or (1,
	 * 1). A one-tile line, where both points share a tile, never blocks.
	 */
	@Override
	public boolean getIfAccessorBlocksTravel(MapDisplayObjectRoadLink ptrLink1, MapDisplayObjectRoadLink ptrLink2) {
		boolean bRet = false;
		List<DestMapTileAddress> listTileIdsFirst = getTileAddressOfCoordList(ptrLink1);
		List<DestMapTileAddress> listTileIdsSecond = getTileAddressOfCoordList(ptrLink2);
		List<DestMapTileAddress> listTileIdsOfLine = new ArrayList<DestMapTileAddress>();
		listTileIdsOfLine.add(listTileIdsFirst.get(0));//first point of first link
		listTileIdsOfLine.add(listTileIdsSecond.get(0)); //first point of second link
		List<DestMapTileAddress> listLineFromFirstToSecond = useBresenhamLineRasterAlgorithmToCreateLineOutOfPoints(listTileIdsOfLine);
		//check if there's an accessor in the line from link1 to link2 and check for blocking
		if(listLineFromFirstToSecond.size()>1) {
			double[] dVectorOfLink = new double[2];
			dVectorOfLink[0] = listLineFromFirstToSecond.get(1).x - listLineFromFirstToSecond.get(0).x;
			dVectorOfLink[1] = listLineFromFirstToSecond.get(1).y - listLineFromFirstToSecond.get(0).y;
			for(DestMapTileAddress ptrTile : listLineFromFirstToSecond) {
				boolean bIsAccessor = getIsAccessor(ptrTile.x,ptrTile.y);
				if(bIsAccessor) {
					DestinationMapAccessorRefs ptrAccessorRef = getAccessorFromTile(ptrTile);
					double[] dNormalVectorOfAccessor = getNormalVectorOfAccessor(ptrTile);
					bRet = checkSkalarProductOfVectorsForBlocking(dVectorOfLink,dNormalVectorOfAccessor,ptrAccessorRef);
					if(bRet == true) {
						return bRet;
					}
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Uses the accessor at the link's first point, or at its second point when bDrivingFromRev is
	 * true, and returns false when that tile has none. The travel vector runs from the other end
	 * toward the accessor's tile and is written longitude first, the same order as the stored
	 * normals.
	 */
	@Override
	public boolean getIfAccessorBlocksTravel(MapDisplayObjectRoadLink ptrLink, boolean bDrivingFromRev) {
		boolean bRet = false;
		DestinationMapAccessorRefs ptrAccessorRef = getAccessorFromLink(ptrLink, bDrivingFromRev);
		if(ptrAccessorRef != null) {
			double[] dNormalVectorOfAccessor = getNormalVectorOfAccessor(ptrLink, bDrivingFromRev);
			double[] dVectorOfLink = new double[2];
			if(bDrivingFromRev) {
				//use lon y reversed for driving direction algorithm
				dVectorOfLink[0] = ptrLink.latLonZ[4] - ptrLink.latLonZ[1];
				dVectorOfLink[1] = ptrLink.latLonZ[3] - ptrLink.latLonZ[0];
			}
			else {
				//use lon y reversed for driving direction algorithm
				dVectorOfLink[0] = ptrLink.latLonZ[1] - ptrLink.latLonZ[4];
				dVectorOfLink[1] = ptrLink.latLonZ[0] - ptrLink.latLonZ[3];
			}
			bRet = checkSkalarProductOfVectorsForBlocking(dVectorOfLink,dNormalVectorOfAccessor,ptrAccessorRef);
		}
		return bRet;
	}
	
	/**
	 * Decides blocking from the dot product of the travel vector and the accessor normal, together
	 * with the reference's direction type. An accessor with restricted access blocks in every
	 * direction. Otherwise a positive product blocks ENTER_ONLY and NO_ENTRY, a negative one
	 * blocks EXIT_ONLY and NO_ENTRY, and zero blocks only NO_ENTRY. Point accessors store the
	 * normal {0,0}, so for them only NO_ENTRY blocks; a travel vector (0,1) against a normal (0,2)
	 * gives 2, so ENTER_ONLY blocks.
	 */
	private boolean checkSkalarProductOfVectorsForBlocking(double[] dVectorOfLink, double[] dNormalVectorOfAccessor, DestinationMapAccessorRefs ptrAccessorRef) {
		boolean bRet = false;
		double dSkalar = (dVectorOfLink[0]*dNormalVectorOfAccessor[0]) + (dVectorOfLink[1]*dNormalVectorOfAccessor[1]);
		String strAccessorRefIdWithoutHash = ptrAccessorRef.getAccessorRefLinkId();
		// Drops the first character of the reference id, the '#' that the other lookups remove
		// with replace, before looking the accessor up by id.
		strAccessorRefIdWithoutHash = strAccessorRefIdWithoutHash.substring(1, strAccessorRefIdWithoutHash.length());
		DestinationMapAccessor ptrAccessor = getAccessorById(strAccessorRefIdWithoutHash);
		if(ptrAccessor != null) {
			if(ptrAccessor.getRestrictedAccess()) {
				bRet = true;
			}
		}
		if(!bRet) {
			if(dSkalar < 0) {
				if(ptrAccessorRef.getDirection() == DestMapDirectionType.EXIT_ONLY || ptrAccessorRef.getDirection() == DestMapDirectionType.NO_ENTRY) {
					bRet = true;
				}
			}
			else if(dSkalar == 0) {
				if(ptrAccessorRef.getDirection() == DestMapDirectionType.NO_ENTRY) {
					bRet = true;
				}
			}
			else {
				if(ptrAccessorRef.getDirection() == DestMapDirectionType.ENTER_ONLY || ptrAccessorRef.getDirection() == DestMapDirectionType.NO_ENTRY) {
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Inclusive range test on the ids from createLinks; before it runs, or when it created none,
	 * both bounds are -1 and only -1 falls in range.
	 */
	@Override
	public boolean getDoesThisLinkIdBelongToThisMesh(int iLinkId) {
		boolean bRet = false;
		if(m_iStartLinkId<=iLinkId && iLinkId<=m_iEndLinkId) {
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * 
	 * @param listTileAddressesEndPoints is the list with the points where the line have to be connected between
	 * @return list of coordinates, that raster the line between the given points
	 * */
	public List<DestMapTileAddress> useBresenhamLineRasterAlgorithmToCreateLineOutOfPoints(List<DestMapTileAddress> listTileAddressesEndPoints) {
		// Joins consecutive points pairwise, so each joint tile appears twice, once as the end of
		// one segment and once as the start of the next. The last point is not joined back to the
		// first, and fewer than two points give an empty list.
		List<DestMapTileAddress> listWithTileAddressesThatArePartOfLine = new ArrayList<DestMapTileAddress>();
		for(int i=0;((i+1)<listTileAddressesEndPoints.size());i++) {
			DestMapTileAddress ptrTileAddress1 = listTileAddressesEndPoints.get(i);
			DestMapTileAddress ptrTileAddress2 = listTileAddressesEndPoints.get(i+1);
			listWithTileAddressesThatArePartOfLine.addAll(useBresenhamLineRasterAlgorithmToCreateLineOutOfPoints(ptrTileAddress1, ptrTileAddress2));
		}
		return listWithTileAddressesThatArePartOfLine;
	}
	/**
	 * Integer Bresenham line between two tiles, including both ends; the result has max(|dx|,
	 * |dy|) + 1 tiles, one per step along the longer axis. For example, (0,0) to (4,2) gives
	 * (0,0), (1,1), (2,1), (3,2), (4,2), and two equal points give that single tile.
	 */
	public List<DestMapTileAddress> useBresenhamLineRasterAlgorithmToCreateLineOutOfPoints(DestMapTileAddress ptrTileAddress1, DestMapTileAddress ptrTileAddress2) {
		List<DestMapTileAddress> listWithTileAddressesThatArePartOfLine = new ArrayList<DestMapTileAddress>();
		int x0 = ptrTileAddress1.x;
		int y0 = ptrTileAddress1.y;
		int x1 = ptrTileAddress2.x;
		int y1 = ptrTileAddress2.y;
		
		int dy = y1 - y0;
		int dx = x1 - x0;
		int stepx, stepy;

		if (dy < 0) { dy = -dy;  stepy = -1; } else { stepy = 1; }
		if (dx < 0) { dx = -dx;  stepx = -1; } else { stepx = 1; }
		// Doubling keeps the error term an integer, so no half steps are needed.
		dy <<= 1;        // dy is now 2*dy
		dx <<= 1;        // dx is now 2*dx
		DestMapTileAddress ptrTile1 = new DestMapTileAddress(x0, y0);
		listWithTileAddressesThatArePartOfLine.add(ptrTile1);
		int fraction = 0;
		// Steps along the axis that changes more and moves the other axis whenever the error term
		// is non-negative; when |dx| = |dy| the y-major branch is taken.
		if (dx > dy) {
			fraction = dy - (dx >> 1);  // same as 2*dy - dx
			while (x0 != x1) {
				if (fraction >= 0) {
					y0 += stepy;
					fraction -= dx;     // same as fraction -= 2*dx
				}
				x0 += stepx;
				fraction += dy;       // same as fraction += 2*dy
				DestMapTileAddress ptrTile2 = new DestMapTileAddress(x0, y0);
				listWithTileAddressesThatArePartOfLine.add(ptrTile2);
			}
		} else {
			fraction = dx - (dy >> 1);
			while (y0 != y1) {
				if (fraction >= 0) {
					x0 += stepx;
					fraction -= dy;
				}
				y0 += stepy;
				fraction += dx;
				DestMapTileAddress ptrTile3 = new DestMapTileAddress(x0, y0);
				listWithTileAddressesThatArePartOfLine.add(ptrTile3);
			}
		}
		return listWithTileAddressesThatArePartOfLine;
	}
	
	/**
	 * An empty line counts as passable. Otherwise every tile must be walkable or an accessor, and
	 * all tiles are still visited after one fails.
	 */
	public boolean getIsEveryTileOfThisLineWalkable(List<DestMapTileAddress> listTilesOfLine) {
		boolean bRet = true;
		if(listTilesOfLine.size()>0) {
			for(DestMapTileAddress ptrTile : listTilesOfLine) {
				bRet = bRet && (getIsWalkable(ptrTile.x,ptrTile.y) || getIsAccessor(ptrTile.x,ptrTile.y));
			}
		}
		return bRet;
	}
	
	/**
	 * The presence of the column key is the whole test; tiles that were never set are not
	 * walkable.
	 */
	public boolean getIsWalkable(int iX, int iY) {
		if((m_hashWalkableMesh.get(iY) != null) && m_hashWalkableMesh.get(iY).containsKey(iX)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Adding creates the row map on demand; removing leaves an emptied row map in place, which
	 * getIsWalkable treats the same as a missing one.
	 */
	public void setWalkable(int iX, int iY, boolean bValue) {
		//Add value
		if(bValue) {
			if(m_hashWalkableMesh.get(iY)==null) {
				HashMap<Integer, Object> hashNewX = new HashMap<Integer, Object>();
				hashNewX.put(iX, PRESENT);
				m_hashWalkableMesh.put(iY, hashNewX);
			}
			else {
				m_hashWalkableMesh.get(iY).put(iX, PRESENT);
			}	
		}
		//Remove value
		else {
			if((m_hashWalkableMesh.get(iY)!=null) && m_hashWalkableMesh.get(iY).get(iX)!=null) {
				m_hashWalkableMesh.get(iY).remove(iX);	
			}
		}
	}
	

	/**
	 * The accessor mark does not depend on the walkable layer, so a tile can be an accessor
	 * without being walkable.
	 */
	public boolean getIsAccessor(int iX, int iY) {
		if((m_hashAccessorMesh.get(iY) != null) && m_hashAccessorMesh.get(iY).containsKey(iX)) {
			return true;
		}
		return false;
	}
	/**
	 * Stores the accessor reference of a tile and, on first set, its normal vector
	 */
	public void setIsAccessor(int iX, int iY, boolean bValue, double[] dNormalVectorPointsOutOfDestination,
			DestinationMapAccessorRefs ptrAccessorRef) {
		//Add value
		if(bValue) {
			if(m_hashAccessorMesh.get(iY)==null) {
				HashMap<Integer, DestinationMapAccessorRefs> hashNewX = new HashMap<Integer, DestinationMapAccessorRefs>();
				hashNewX.put(iX, ptrAccessorRef);
				m_hashAccessorMesh.put(iY, hashNewX);
			}
			else {
				// A later reference for the same tile replaces the earlier one.
				m_hashAccessorMesh.get(iY).put(iX, ptrAccessorRef);
			}	
		}
		//Remove value
		else {
			if((m_hashAccessorMesh.get(iY)!=null) && m_hashAccessorMesh.get(iY).get(iX)!=null) {
				m_hashAccessorMesh.get(iY).remove(iX);	
			}
		}
		// Only the first non-null normal for a tile is kept; later calls replace the reference but
		// not the normal. Clearing the mark leaves the normal stored, where the getters ignore it
		// until the tile becomes an accessor again and then return it.
		if( bValue && (dNormalVectorPointsOutOfDestination != null) && m_hashAccessorNormalVector.get(iX+":"+iY) == null) {
			m_hashAccessorNormalVector.put((iX+":"+iY), dNormalVectorPointsOutOfDestination);
		}
	}
	
	/**
	 * Returns the stored normal for the accessor at the link's first point, or at its second when
	 * bDrivingFromRev is true, the same end that getAccessorFromLink picks. Returns null when that
	 * tile is not an accessor or the link is null.
	 */
	public double[] getNormalVectorOfAccessor(MapDisplayObject ptrLink, boolean bDrivingFromRev) {
		if(ptrLink != null) {
			DestMapTileAddress ptrFirst =getTileAddressOfPoint(ptrLink.latLonZ[0],ptrLink.latLonZ[1]);
			DestMapTileAddress ptrSecond = getTileAddressOfPoint(ptrLink.latLonZ[3],ptrLink.latLonZ[4]);
			if(bDrivingFromRev) {
				if(m_hashAccessorMesh.get(ptrSecond.y) != null && (m_hashAccessorMesh.get(ptrSecond.y).get(ptrSecond.x) != null)) {
					return m_hashAccessorNormalVector.get((ptrSecond.x+":"+ptrSecond.y));
				}
			}
			else {
				if(m_hashAccessorMesh.get(ptrFirst.y) != null && (m_hashAccessorMesh.get(ptrFirst.y).get(ptrFirst.x) != null)) {
					return m_hashAccessorNormalVector.get((ptrFirst.x+":"+ptrFirst.y));
				}	
			}	
		}
		return null;
	}
	/**
	 * Null unless the tile is currently an accessor.
	 */
	public double[] getNormalVectorOfAccessor(DestMapTileAddress ptrTile) {
		if( (ptrTile != null) && (m_hashAccessorMesh.get(ptrTile.y) != null) && (m_hashAccessorMesh.get(ptrTile.y).get(ptrTile.x) != null)) {
			return m_hashAccessorNormalVector.get((ptrTile.x+":"+ptrTile.y));
		}
		return null;
	}
	/**
	 * Picks the accessor reference at the link's first point, or at its second point when
	 * bDrivingFromRev is true; null if that tile carries none.
	 */
	private DestinationMapAccessorRefs getAccessorFromLink(MapDisplayObject ptrLink, boolean bDrivingFromRev) {
		DestinationMapAccessorRefs ptrAccessorRef = null;
		if(ptrLink != null) {
			DestMapTileAddress ptrFirst =getTileAddressOfPoint(ptrLink.latLonZ[0],ptrLink.latLonZ[1]);
			DestMapTileAddress ptrSecond = getTileAddressOfPoint(ptrLink.latLonZ[3],ptrLink.latLonZ[4]);
			if(bDrivingFromRev) {
				if(m_hashAccessorMesh.get(ptrSecond.y) != null && (m_hashAccessorMesh.get(ptrSecond.y).get(ptrSecond.x) != null)) {
					ptrAccessorRef = m_hashAccessorMesh.get(ptrSecond.y).get(ptrSecond.x);
				}
			}
			else {
				if(m_hashAccessorMesh.get(ptrFirst.y) != null && (m_hashAccessorMesh.get(ptrFirst.y).get(ptrFirst.x) != null)) {
					ptrAccessorRef = m_hashAccessorMesh.get(ptrFirst.y).get(ptrFirst.x);
				}	
			}	
		}
		return ptrAccessorRef;
	}
	/**
	 * Null for a null address or for a tile with no accessor reference.
	 */
	public DestinationMapAccessorRefs getAccessorFromTile(DestMapTileAddress ptrTile) {
		DestinationMapAccessorRefs ptrAccessor = null;
		if( (ptrTile != null) && (m_hashAccessorMesh.get(ptrTile.y) != null) && (m_hashAccessorMesh.get(ptrTile.y).get(ptrTile.x) != null)) {
			ptrAccessor = m_hashAccessorMesh.get(ptrTile.y).get(ptrTile.x);
		}
		return ptrAccessor;
	}
	
	
	private boolean getIsLocalMaximum(int iX, int iY) {
		if((m_hashLocalMaximumMesh.get(iY) != null) && m_hashLocalMaximumMesh.get(iY).containsKey(iX)) {
			//there's no need to check value, because values are never false in this structure; as for all layers in this implementation
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the same presence-only encoding as setWalkable: true adds the key and false removes it.
	 */
	private void setIsLocalMaximum(int iX, int iY, boolean bValue) {
		//Add value
		if(bValue) {
			if(m_hashLocalMaximumMesh.get(iY)==null) {
				HashMap<Integer, Object> hashNewX = new HashMap<Integer, Object>();
				hashNewX.put(iX, PRESENT);
				m_hashLocalMaximumMesh.put(iY, hashNewX);
			}
			else {
				m_hashLocalMaximumMesh.get(iY).put(iX, PRESENT);
			}	
		}
		//Remove value
		else {
			if((m_hashLocalMaximumMesh.get(iY)!=null) && m_hashLocalMaximumMesh.get(iY).get(iX)!=null) {
				m_hashLocalMaximumMesh.get(iY).remove(iX);	
			}
		}
	}
	
	/**
	 * -1 means no cost: either the tile was not walkable when calculateCostMesh ran, or that
	 * method has not run.
	 */
	private int getCostValue(int iX, int iY) {
		if((m_hashCostMesh.get(iY) != null) && m_hashCostMesh.get(iY).containsKey(iX)) {
			return m_hashCostMesh.get(iY).get(iX).intValue();
		}
		return -1;
	}
	
	/**
	 * Overwrites any earlier value; the second pass of calculateCostMesh relies on this to lower
	 * costs in place.
	 */
	private void setCostValue(int iX, int iY, int iValue) {
		//Add value
		if(m_hashCostMesh.get(iY)==null) {
			HashMap<Integer, Integer> hashNewX = new HashMap<Integer, Integer>();
			hashNewX.put(iX, iValue);
			m_hashCostMesh.put(iY, hashNewX);
		}
		else {
			m_hashCostMesh.get(iY).put(iX,iValue);
		}
	
	}
	
	/**
	 * -1 when populateLocalMaximumValueToNeighbours stored nothing for the tile; its
	 * keep-the-larger rule works because -1 is below any relaxed cost.
	 */
	private int getNearestLocalMaximumCostValue(int iX, int iY) {
		if((m_hashNearestLocalMaximumMesh.get(iY) != null) && m_hashNearestLocalMaximumMesh.get(iY).containsKey(iX)) {
			return m_hashNearestLocalMaximumMesh.get(iY).get(iX).intValue();
		}
		return -1;
	}
	
	/**
	 * Writes without any check; the caller enforces the keep-the-larger rule.
	 */
	private void setNearestLocalMaximumValue(int iX, int iY, int iValue) {
		//Add value
		if(m_hashNearestLocalMaximumMesh.get(iY)==null) {
			HashMap<Integer, Integer> hashNewX = new HashMap<Integer, Integer>();
			hashNewX.put(iX, iValue);
			m_hashNearestLocalMaximumMesh.put(iY, hashNewX);
		}
		else {
			m_hashNearestLocalMaximumMesh.get(iY).put(iX,iValue);
		}
	}
	
	/**
	 * -1 when no destination has painted the tile, so any level of 0 or more replaces it.
	 */
	public int getDestinationNesting(int iX, int iY) {
		if((m_hashDestinationNestingMesh.get(iY) != null) && m_hashDestinationNestingMesh.get(iY).containsKey(iX)) {
			return m_hashDestinationNestingMesh.get(iY).get(iX).intValue();
		}
		return -1;
	}
	
	/**
	 * Writes without any check; the fill methods call it only when the new level is higher.
	 */
	public void setDestinationNesting(int iX, int iY, int iValue) {
		//Add value
		if(m_hashDestinationNestingMesh.get(iY)==null) {
			HashMap<Integer, Integer> hashNewX = new HashMap<Integer, Integer>();
			hashNewX.put(iX, iValue);
			m_hashDestinationNestingMesh.put(iY, hashNewX);
		}
		else {
			m_hashDestinationNestingMesh.get(iY).put(iX,iValue);
		}
	}
	
	/**
	 * Reads the nesting level of the tile under the link's first point, or its second point when
	 * bDrivingFromRev is true; -1 for a null link or an unpainted tile.
	 */
	public int getDestinationNestingForLink(MapDisplayObject ptrLink, boolean bDrivingFromRev) {
		int iNestingFactor = -1;
		if(ptrLink != null) {
			DestMapTileAddress ptrFirst =getTileAddressOfPoint(ptrLink.latLonZ[0],ptrLink.latLonZ[1]);
			DestMapTileAddress ptrSecond = getTileAddressOfPoint(ptrLink.latLonZ[3],ptrLink.latLonZ[4]);
			if(bDrivingFromRev) {
				if(m_hashDestinationNestingMesh.get(ptrSecond.y) != null && (m_hashDestinationNestingMesh.get(ptrSecond.y).get(ptrSecond.x) != null)) {
					iNestingFactor = m_hashDestinationNestingMesh.get(ptrSecond.y).get(ptrSecond.x).intValue();
				}
			}
			else {
				if(m_hashDestinationNestingMesh.get(ptrFirst.y) != null && (m_hashDestinationNestingMesh.get(ptrFirst.y).get(ptrFirst.x) != null)) {
					iNestingFactor = m_hashDestinationNestingMesh.get(ptrFirst.y).get(ptrFirst.x).intValue();
				}	
			}	
		}
		return iNestingFactor;
	}
	
	/**
	 * Null when the tile has no link bundle.
	 */
	private DestMapMeshLinks getDestMapTileLink(int iX, int iY) {
		DestMapMeshLinks ptrReturnLink = null;
		if((m_hashDestMapTileLinks.get(iY) != null) && m_hashDestMapTileLinks.get(iY).containsKey(iX) ) {
			ptrReturnLink = m_hashDestMapTileLinks.get(iY).get(iX);
		}
		return ptrReturnLink;
	}
	
	/**
	 * For an empty tile, creates and stores a bundle and then looks it up again, so the returned
	 * object is always the one held in the map; the recursion goes only one level deep because the
	 * second lookup finds it.
	 */
	private DestMapMeshLinks getDestMapTileLinkCreateNewIfNotExists(int iX, int iY) {
		DestMapMeshLinks ptrReturn = getDestMapTileLink(iX, iY);
		if(ptrReturn == null) {
			DestMapMeshLinks ptrPos = new DestMapMeshLinks();
			// Gives the bundle its own column and row.
			ptrPos.setLatLon(iX, iY);
			setDestMapTileLink(iX, iY, ptrPos);
			ptrReturn = getDestMapTileLinkCreateNewIfNotExists(iX, iY);
		}
		return ptrReturn;
	}
	/**
	 * A null bundle is ignored rather than stored.
	 */
	private void setDestMapTileLink(int iX, int iY, DestMapMeshLinks ptrLink) {
		//Add value
		if(ptrLink != null) {
			if(m_hashDestMapTileLinks.get(iY)!=null) {
				m_hashDestMapTileLinks.get(iY).put(iX, ptrLink);
			}
			else {
				HashMap<Integer, DestMapMeshLinks> hashNewX = new HashMap<Integer, DestMapMeshLinks>();
				hashNewX.put(iX, ptrLink);
				m_hashDestMapTileLinks.put(iY, hashNewX);
			}
		}
	}
	
	
	/**
	 * Marks the outer area walkable. Each outline is split into convex polygons, their edges are
	 * rasterised and marked, and each row is then filled from its leftmost to its rightmost marked
	 * tile. Splitting first matters because a convex polygon meets every row in a single span, so
	 * the min-to-max fill cannot spill across a concave notch. Outlines for which Tesselator
	 * returns null are skipped.
	 */
	public void fillMeshWithOutline(DestinationMapOuterArea ptrOuterArea) {
		
		List<MapDisplayObjectPolygon> listOfOutlines = ptrOuterArea.getListOfOutlinesConvexPoly(); 
		for(MapDisplayObjectPolygon ptrOneOutline : listOfOutlines) {
			List<MapDisplayObjectPolygon> listWithConvexPolyOfOneOutline = Tesselator.createConvexPolygon(ptrOneOutline);
			if(listWithConvexPolyOfOneOutline != null) {
				for(MapDisplayObjectPolygon ptrCoordInList : listWithConvexPolyOfOneOutline) {
					//transform WGS coordinates to tile address coordinates
					List<DestMapTileAddress> listTileAddressEndPoints = getTileAddressOfCoordList(ptrCoordInList);
					//use Bresenham Line raster algorithm for creating the line
					List<DestMapTileAddress> listTileAddressesOfLine = useBresenhamLineRasterAlgorithmToCreateLineOutOfPoints(listTileAddressEndPoints);
					HashMap<Integer,List<Integer>> hashLatWithLonPointsThatAreMarked = setMeshPointsWalkable(listTileAddressesOfLine, true);
					// The lists are cleared only after setMeshPointsWalkable has copied their
					// tiles into the row map.
					listTileAddressEndPoints.clear();
					listTileAddressesOfLine.clear();
					// fillWalkableMeshArea empties the row map as it finishes, so the clear that
					// follows finds nothing left.
					fillWalkableMeshArea(hashLatWithLonPointsThatAreMarked, true);
					hashLatWithLonPointsThatAreMarked.clear();
				}
			}
		}
	}
	//sets the walkable state of the given tiles and collects their x values per row
	private HashMap<Integer,List<Integer>> setMeshPointsWalkable(List<DestMapTileAddress> listWithTileAddressesThatArePartOfLine, boolean bSetWalkable) {
		// A tile listed twice, such as a segment joint, adds its x twice; this does no harm
		// because only the smallest and largest x per row are used later.
		HashMap<Integer,List<Integer>> hashLatWithLonPointsThatAreMarked = new HashMap<Integer,List<Integer>>();
		for(DestMapTileAddress ptrTile : listWithTileAddressesThatArePartOfLine) {
			setWalkable(ptrTile.x, ptrTile.y, bSetWalkable);
			List<Integer> listWithLonPoints = hashLatWithLonPointsThatAreMarked.get(ptrTile.y);
			if(listWithLonPoints == null) {
				listWithLonPoints = new ArrayList<Integer>();
			}
			listWithLonPoints.add(ptrTile.x);
			hashLatWithLonPointsThatAreMarked.put(ptrTile.y, listWithLonPoints);
		}
		return hashLatWithLonPointsThatAreMarked;
	}
	
	/**
	 * Gives every tile the same reference and normal; setIsAccessor keeps the earlier normal of
	 * any tile that already had one.
	 */
	private void setMeshPointsIsAccessor(List<DestMapTileAddress> listWithTileAddressesThatArePartOfLine, boolean bIsAccessor,
			double[] dNormalVectorPointsOutOfDestination, DestinationMapAccessorRefs ptrAccessorRef) {
		for(DestMapTileAddress ptrTile : listWithTileAddressesThatArePartOfLine) {
			setIsAccessor(ptrTile.x, ptrTile.y, bIsAccessor, dNormalVectorPointsOutOfDestination, ptrAccessorRef);
		}
	}
	
	/**
	 * Sets the walkable state of every tile from the smallest to the largest marked x in each row.
	 * Marks at x 7, 3 and 5 fill 3 to 6, and 7 was already set with the outline. Rows with a
	 * single mark are left alone. The given map and its lists end up empty, because clearing a key
	 * set removes those entries from the map.
	 */
	private void fillWalkableMeshArea(HashMap<Integer,List<Integer>> hashLatWithLonPointsThatAreMarked, boolean bSetWalkable) {
		//fill area between horizontal marked tiles
		Set<Integer> setKeys = hashLatWithLonPointsThatAreMarked.keySet();
		for(Integer latKey : setKeys) {
			int iLat = latKey.intValue();
			List<Integer> listWithLonPoints = hashLatWithLonPointsThatAreMarked.get(iLat);
			if(listWithLonPoints.size()>=2) {
				//search for highest und lowest selected lonPoint
				int iFirstPoint = -1;
				int iSecondPoint = -1;
				for(int j=0;j<listWithLonPoints.size();j++) {
					int iTmpPoint = listWithLonPoints.get(j).intValue();
					// -1 works as the unset marker because tile x values from
					// getTileAddressOfPoint are never negative.
					if(iFirstPoint == -1 && iSecondPoint == -1) {
						iFirstPoint = iTmpPoint;
						iSecondPoint = iTmpPoint;
					}
					if(iTmpPoint < iFirstPoint) {
						iFirstPoint = iTmpPoint;
					}
					if(iTmpPoint > iSecondPoint) {
						iSecondPoint = iTmpPoint;
					}
				}
				//in case first and second value is replaced in special cases from reversed order, re-correct that
				int iStartLon = (iFirstPoint<=iSecondPoint) ? iFirstPoint : iSecondPoint;
				int iEndLon = (iFirstPoint>=iSecondPoint) ? iFirstPoint : iSecondPoint; 
				// The end is exclusive; that last tile already belongs to the marked outline.
				for(int iLon=(iStartLon);(iLon<iEndLon);iLon++) {
					setWalkable(iLon, iLat, bSetWalkable);
				}	
			}
			listWithLonPoints.clear();
		}
		setKeys.clear();
	}
	/**
	 * Uses the same row spans as fillWalkableMeshArea but raises the nesting level instead of
	 * walkability, and only where the tile's current level is lower; it also empties the given
	 * map.
	 */
	private void fillWalkableMeshAreawithDestinationNesting(HashMap<Integer,List<Integer>> hashLatWithLonPointsThatAreMarked, int iNestingFactor) {
		//fill area between horizontal marked tiles
		Set<Integer> setKeys = hashLatWithLonPointsThatAreMarked.keySet();
		for(Integer latKey : setKeys) {
			int iLat = latKey.intValue();
			List<Integer> listWithLonPoints = hashLatWithLonPointsThatAreMarked.get(iLat);
			if(listWithLonPoints.size()>=2) {
				//search for highest und lowest selected lonPoint
				int iFirstPoint = -1;
				int iSecondPoint = -1;
				for(int j=0;j<listWithLonPoints.size();j++) {
					int iTmpPoint = listWithLonPoints.get(j).intValue();
					if(iFirstPoint == -1 && iSecondPoint == -1) {
						iFirstPoint = iTmpPoint;
						iSecondPoint = iTmpPoint;
					}
					if(iTmpPoint < iFirstPoint) {
						iFirstPoint = iTmpPoint;
					}
					if(iTmpPoint > iSecondPoint) {
						iSecondPoint = iTmpPoint;
					}
				}
				//in case first and second value is replaced in special cases from reversed order, re-correct that
				int iStartLon = (iFirstPoint<=iSecondPoint) ? iFirstPoint : iSecondPoint;
				int iEndLon = (iFirstPoint>=iSecondPoint) ? iFirstPoint : iSecondPoint; 
				for(int iLon=(iStartLon);(iLon<iEndLon);iLon++) {
					if(getDestinationNesting(iLon, iLat) < iNestingFactor) {
						setDestinationNesting(iLon, iLat, iNestingFactor);	
					}
				}	
			}
			listWithLonPoints.clear();
		}
		setKeys.clear();
	}
	/**
	 * Raises the nesting level of the given tiles themselves, which covers the outline column that
	 * the span fill leaves out of each row.
	 */
	private void fillWalkableMeshAreawithDestinationNesting(List<DestMapTileAddress> listTiles, int iNestingFactor) {
		for(DestMapTileAddress ptrTileAddress : listTiles) {
			if(getDestinationNesting(ptrTileAddress.x, ptrTileAddress.y) < iNestingFactor) {
				setDestinationNesting(ptrTileAddress.x, ptrTileAddress.y, iNestingFactor);	
			}
		}
	}
	
	/**
	 * Registers the accessor table with the base class and paints accessor tiles in three stages:
	 * the outer area's references against its outlines, then each destination's references against
	 * its own polygon, then every child level recursively. A tile painted later replaces the
	 * reference of one painted earlier.
	 */
	public void fillMeshWithAccessors(DestinationMapOuterArea ptrOuterArea, HashMap<String, DestinationMapAccessor> hashAccessors) {
		
		setAccessors(hashAccessors);
		//Process OuterArea first
		List<DestinationMapAccessorRefs> listAccessorRefs = ptrOuterArea.getAccessorRefs();
		
		fillMeshWithThisAccessorRefList(listAccessorRefs, ptrOuterArea.getListOfOutlinesConvexPoly(), hashAccessors);
		
		//Process first level destinations of OuterArea
		List<DestinationMapObject> listDestinations = ptrOuterArea.getDestinations();
		for(DestinationMapObject ptrDestination : listDestinations) {
			listAccessorRefs = ptrDestination.getAccessorRefs();
			fillMeshWithThisAccessorRefList(listAccessorRefs, ptrDestination.getPolygonTriangles(), hashAccessors);
			//Process child destination and child of child destinations
			if(ptrDestination.getHasChildDestinations()) {
				helperMethodProcessChildAccessors(ptrDestination.getListOfChildDestinations(), hashAccessors);
			}
		}
	}	
	/**
	 * Goes depth first through the children, so a child's accessors are painted right after its
	 * parent's.
	 */
	private void helperMethodProcessChildAccessors(List<DestinationMapObject> listChildDestination, HashMap<String, DestinationMapAccessor> hashAccessors) {
		//Process child destination and child of child destinations
		for(DestinationMapObject ptrChildDestination : listChildDestination) {
			List<DestinationMapAccessorRefs> listAccessorRefs = ptrChildDestination.getAccessorRefs();
			fillMeshWithThisAccessorRefList(listAccessorRefs, ptrChildDestination.getPolygonTriangles(), hashAccessors);
			if(ptrChildDestination.getHasChildDestinations()) {
				helperMethodProcessChildAccessors(ptrChildDestination.getListOfChildDestinations(), hashAccessors);
			}
		}
	}
	/**
	 * Applies the references to each polygon separately, so a wall is matched only within its own
	 * polygon.
	 */
	private void fillMeshWithThisAccessorRefList(List<DestinationMapAccessorRefs> listAccessorRefs, List<MapDisplayObjectPolygon> listDestinationGeometry, HashMap<String, DestinationMapAccessor> hashAccessors) {
		for(MapDisplayObject ptrGeometry : listDestinationGeometry) {
			fillMeshWithThisAccessorRefList(listAccessorRefs, ptrGeometry, hashAccessors);
		}
	}

	/**
	 * Marks where each referenced accessor meets the destination's walls. A line accessor is
	 * rasterised, trimmed and compared tile by tile with each wall segment; the matching tiles
	 * become walkable accessor tiles with a normal taken from that wall. A point accessor marks
	 * its single tile with normal {0,0}. References missing from hashAccessors are skipped.
	 */
	protected void fillMeshWithThisAccessorRefList(List<DestinationMapAccessorRefs> listAccessorRefs, MapDisplayObject ptrDestinationGeometry, HashMap<String, DestinationMapAccessor> hashAccessors) {
		//insert reference (geometry and direction) of accessors into destination map
		if(listAccessorRefs != null && listAccessorRefs.size()>0) {
			for(DestinationMapAccessorRefs ptrAccessorRef : listAccessorRefs) {
				String strAccessorId = ptrAccessorRef.getAccessorRefLinkId();
				String strAccessorIdWithoutHash = strAccessorId.replace("#", "");
				//look up the accessor from the given map; skip references without an entry
				DestinationMapAccessor ptrAccessorInList = hashAccessors.get(strAccessorIdWithoutHash);
				if(ptrAccessorInList != null) {
					MapDisplayObject ptrAccessorGeometry = ptrAccessorInList.getGeometry();
					//check if accessor is line-geometry or point-geometry 
					if(ptrAccessorGeometry.latLonZ.length>3) {
						//Start-End-Tile later needs to be compared with destination geometry tiles to differentiate between matching two walls of a destination
						List<DestMapTileAddress> listTileAddressesWholeAccessor = useBresenhamLineRasterAlgorithmToCreateLineOutOfPoints(getTileAddressOfCoordList(ptrAccessorGeometry));
						//reduce quantity of accessor end points by cutting 2 tiles from start and end of tiles, because this can fulfill geometrical match of two walls
						if(listTileAddressesWholeAccessor.size()>4) {
							listTileAddressesWholeAccessor.remove(0);
							listTileAddressesWholeAccessor.remove(0);
							listTileAddressesWholeAccessor.remove(listTileAddressesWholeAccessor.size()-1);
							listTileAddressesWholeAccessor.remove(listTileAddressesWholeAccessor.size()-1);
						}
						//create tiles of each destination wall and compare tiles of accessor with tiles of destination walls for a full match
						List<DestMapTileAddress> listTileAddressesOneDestWall = new ArrayList<DestMapTileAddress>();
						// Wall segments join consecutive coordinate triples: 12 values (4 points)
						// give segments 0-1, 1-2 and 2-3, with no segment from the last point back
						// to the first.
						for(int j=0;j<ptrDestinationGeometry.latLonZ.length-3;j+=3) {
							double[] dLatLonZ = new double[6];
							dLatLonZ[0] = ptrDestinationGeometry.latLonZ[j];
							dLatLonZ[1] = ptrDestinationGeometry.latLonZ[j+1];
							dLatLonZ[2] = ptrDestinationGeometry.latLonZ[j+2];
							dLatLonZ[3] = ptrDestinationGeometry.latLonZ[j+3];
							dLatLonZ[4] = ptrDestinationGeometry.latLonZ[j+4];
							dLatLonZ[5] = ptrDestinationGeometry.latLonZ[j+5];
							listTileAddressesOneDestWall = useBresenhamLineRasterAlgorithmToCreateLineOutOfPoints(getTileAddressOfCoordList(new MapDisplayObjectPolygon(dLatLonZ, null)));
							List<DestMapTileAddress> listWithMatchingTileAddresses = new ArrayList<DestMapTileAddress>();
							// A tile is kept once for each wall tile it equals, so duplicates in
							// either raster appear more than once; marking them again changes
							// nothing.
							for(DestMapTileAddress ptrTileAddressAccessor : listTileAddressesWholeAccessor) {
								for(DestMapTileAddress ptrTileAddressWall : listTileAddressesOneDestWall) {
									if(ptrTileAddressAccessor.x == ptrTileAddressWall.x && ptrTileAddressAccessor.y == ptrTileAddressWall.y) {
										//if a matching tile is found, then store it to a list to fill accessor
										listWithMatchingTileAddresses.add(ptrTileAddressWall);
									}
								}
							}
							listTileAddressesOneDestWall.clear();
							if(listWithMatchingTileAddresses.size()>0) {
								setMeshPointsWalkable(listWithMatchingTileAddresses,true);
								// The normal is the wall direction written longitude first, (Δlon,
								// Δlat), turned a quarter turn to (−Δlat, Δlon); a wall from lat
								// 0, lon 0 to lat 0, lon 1 gives (0, 1). Only the tiles matched on
								// this segment receive this segment's normal.
								double[] dLatLonZWall = new double[6];
								dLatLonZWall[0] = ptrDestinationGeometry.latLonZ[j];
								dLatLonZWall[1] = ptrDestinationGeometry.latLonZ[j+1];
								dLatLonZWall[2] = ptrDestinationGeometry.latLonZ[j+2];
								dLatLonZWall[3] = ptrDestinationGeometry.latLonZ[j+3];
								dLatLonZWall[4] = ptrDestinationGeometry.latLonZ[j+4];
								dLatLonZWall[5] = ptrDestinationGeometry.latLonZ[j+5];
								//change direction of normal vector to point out of destination
								double[] dNormalVectorPointsOutOfDestination = {-(dLatLonZWall[3]-dLatLonZWall[0]),dLatLonZWall[4]-dLatLonZWall[1]};
								setMeshPointsIsAccessor(listWithMatchingTileAddresses,true,dNormalVectorPointsOutOfDestination,ptrAccessorRef);
							}
							listWithMatchingTileAddresses.clear();
						}
						listTileAddressesWholeAccessor.clear();
					}
					else {
						DestMapTileAddress ptrTileAddress = getTileAddressOfPoint(ptrAccessorGeometry.latLonZ[0],ptrAccessorGeometry.latLonZ[1]);
						// A point accessor is made walkable and marked whether or not it lies on a
						// wall.
						setWalkable(ptrTileAddress.x, ptrTileAddress.y, true);
						double[] dNormalVectorPointsOutOfDestination = {0,0};
						setIsAccessor(ptrTileAddress.x, ptrTileAddress.y,true,dNormalVectorPointsOutOfDestination,ptrAccessorRef);
					}	
				}
			}
		}
	}
	
	/**
	 * Paints each destination and then its children, recursively, so a child's walkability
	 * overrides its parent's on shared tiles. Open and virtual-open destinations are filled
	 * walkable and raise the nesting level of their tiles. Closed ones are filled non-walkable,
	 * which cuts them out of the walkable area. A null or empty list ends the recursion.
	 */
	public void fillMeshWithDestinations(List<DestinationMapObject> listDestinations) {
		//fill all walkable destinations
		if(listDestinations != null && listDestinations.size()>0) {
			for(DestinationMapObject ptrDestination : listDestinations) {
				boolean bDestinationIsWalkable = false;
				DestMapOpenAreaType eAreaType = ptrDestination.getOpenAreaType();
				switch(eAreaType) {
					case CLOSED:
						bDestinationIsWalkable = false;
						break;
					case OPEN:
						bDestinationIsWalkable = true;
						break;
					case VIRTUAL_OPEN:
						bDestinationIsWalkable = true;
						break;
					// Any other area type is treated as not walkable.
					default:
						bDestinationIsWalkable = false;
						break;
				}
				// A point destination sets only its own tile and raises that tile's nesting level.
				if(ptrDestination.getIsPointLocation()) {
					DestMapTileAddress ptrTileAddress = getTileAddressOfPoint(ptrDestination.getPoint().latLonZ[0],ptrDestination.getPoint().latLonZ[1]);
					setWalkable(ptrTileAddress.x, ptrTileAddress.y, bDestinationIsWalkable);
					if(getDestinationNesting(ptrTileAddress.x, ptrTileAddress.y)<ptrDestination.getDestinationNesting()) {
						setDestinationNesting(ptrTileAddress.x, ptrTileAddress.y, ptrDestination.getDestinationNesting());	
					}
				}
				else {
					// Areas of type VIRTUAL paint nothing here; only their children are processed.
					if(ptrDestination.getAreaType() != DestMapAreaType.VIRTUAL) {
						//create convex polygons out of outline to prevent triangles to have concave in one direction, for filling to not leave out triangles
						MapDisplayObjectPolygon ptrPolyOutline = ptrDestination.getPolygonTriangles();
						List<MapDisplayObjectPolygon> listWithConvexPolyOfOneOutline = Tesselator.createConvexPolygon(ptrPolyOutline);
						if(listWithConvexPolyOfOneOutline != null) {
							for(MapDisplayObjectPolygon ptrCoordInList : listWithConvexPolyOfOneOutline) {
								//transform WGS coordinates to tile address coordinates
								List<DestMapTileAddress> listTileAddressEndPoints = getTileAddressOfCoordList(ptrCoordInList);
								//use Bresenham Line raster algorithm for creating the line
								List<DestMapTileAddress> listTileAddressesOfLine = useBresenhamLineRasterAlgorithmToCreateLineOutOfPoints(listTileAddressEndPoints);
								HashMap<Integer,List<Integer>> hashLatWithLonPointsThatAreMarked = setMeshPointsWalkable(listTileAddressesOfLine, bDestinationIsWalkable);
								// The end-point list is no longer needed, but the line list has to
								// stay intact until the nesting fills below have used it.
								listTileAddressEndPoints.clear();
								fillWalkableMeshArea(hashLatWithLonPointsThatAreMarked, bDestinationIsWalkable);
								if(bDestinationIsWalkable) {
									int iNestingFactor = ptrDestination.getDestinationNesting();
									// Raises nesting on the outline tiles themselves, since the
									// span fill that follows leaves out each row's last column.
									fillWalkableMeshAreawithDestinationNesting(listTileAddressesOfLine,iNestingFactor);
									//the area fill above emptied the row map, so the outline rows are collected again
									fillWalkableMeshAreawithDestinationNesting(setMeshPointsWalkable(listTileAddressesOfLine, bDestinationIsWalkable),iNestingFactor);
								}
								listTileAddressesOfLine.clear();
								hashLatWithLonPointsThatAreMarked.clear();
							}
						}						
						//place false walkables like buildings
						List<DestMapTileAddress> listTileAddressesOfWalls = useBresenhamLineRasterAlgorithmToCreateLineOutOfPoints(getTileAddressOfCoordList(ptrPolyOutline));
						setMeshPointsWalkable(listTileAddressesOfWalls, false);
						listTileAddressesOfWalls.clear();
					}
				}
				//Process child destination and child of child destinations
				fillMeshWithDestinations(ptrDestination.getListOfChildDestinations());
			}
		}
	}
}
