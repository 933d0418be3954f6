package com.velvorix.rdf_psf_lite.layer_tile_loader;

/**
 * An attribute layer: a table keyed by the TILED_KEY of a map display layer, compiled entirely in
 * compilePrepare().
 */
public class LayerTileLoaderAttribute extends LayerTileLoader {

	public LayerTileLoaderAttribute(String tableName, double tileSize) {
		super(tableName, tileSize);
	}
}
