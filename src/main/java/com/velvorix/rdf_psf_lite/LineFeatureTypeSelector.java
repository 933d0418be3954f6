package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

/**
 * Selects the line feature types of the layers only.
 */
public class LineFeatureTypeSelector extends DefaultFeatureTypeSelector {

	public LineFeatureTypeSelector(LayerTileLoader[] layers) {
		super(layers, false);
	}

	@Override
	protected boolean isOfGeometry(FeatureType ft) {
		return ft.geometry == FeatureType.Geometry.LINE;
	}
}
