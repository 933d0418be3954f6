package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A map display layer: objects of its feature types, one row per object and tile, keyed by TILED_KEY.
 * Tiles form a grid of tileSize degrees from (-90, -180).
 */
public class LayerTileLoaderMapDisplay extends LayerTileLoader {

	/** Bits of a TILED_KEY below the tile id */
	private static final int KEY_BITS_PER_TILE = 24;

	public List<FeatureType> featureTypes = new ArrayList<FeatureType>();
	public int displayOrder;

	private final HashMap<Long, Long> lastKeyOfTile = new HashMap<Long, Long>();

	public LayerTileLoaderMapDisplay(String tableName, double tileSize, int displayOrder) {
		super(tableName, tileSize);
		this.displayOrder = displayOrder;
	}

	/**
	 * @param lat latitude in degrees
	 * @param lon longitude in degrees
	 * @return the id of the tile holding the position, growing with latitude row, then longitude column
	 */
	public long getTileId(double lat, double lon) {
		long columns = (long) Math.ceil(360.0 / tileSize);
		long row = (long) Math.floor((Math.min(lat, 90.0) + 90.0) / tileSize);
		long col = (long) Math.floor((Math.min(lon, 180.0) + 180.0) / tileSize);
		return row * columns + Math.min(col, columns - 1);
	}

	/**
	 * Returns the next key in a tile. Keys are unique in the layer, grow within a tile and sort by tile
	 * first, so ordering by TILED_KEY orders the rows spatially.
	 * @param tileId tile from getTileId()
	 * @param displayOrder display order of the layer (the same for every key of one layer)
	 */
	public synchronized long getNextTiledKey(long tileId, int displayOrder) throws Exception {
		Long last = lastKeyOfTile.get(tileId);
		long next = (last == null) ? tileId << KEY_BITS_PER_TILE : last + 1;
		if (next >>> KEY_BITS_PER_TILE != tileId)
			throw new Exception("Too many objects in tile " + tileId + " of layer " + tableName);
		lastKeyOfTile.put(tileId, next);
		return next;
	}

	/**
	 * Starts numbering anew, for a table that is created afresh.
	 */
	public synchronized void resetTiledKeys() {
		lastKeyOfTile.clear();
	}
}
