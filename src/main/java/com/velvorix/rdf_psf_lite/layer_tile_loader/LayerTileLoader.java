package com.velvorix.rdf_psf_lite.layer_tile_loader;

/**
 * A layer table of the map and its compile state.
 */
public class LayerTileLoader {

	public String tableName;
	/** Set when the layer's compiler has run; stored in RDFPL_LAYERS */
	public boolean compiled;
	/** Set when the layer's table held no rows after compiling; stored in RDFPL_LAYERS */
	public boolean empty;
	/** Tile size in degrees */
	public double tileSize;

	public LayerTileLoader(String tableName, double tileSize) {
		this.tableName = tableName;
		this.tileSize = tileSize;
	}
}
