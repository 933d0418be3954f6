package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

/**
 * Selects the point (POI) feature types of the layers only.
 */
public class PoiFeatureTypeSelector extends DefaultFeatureTypeSelector {

	public PoiFeatureTypeSelector(LayerTileLoader[] layers) {
		super(layers, false);
	}

	@Override
	protected boolean isOfGeometry(FeatureType ft) {
		return ft.geometry == FeatureType.Geometry.POINT;
	}
}
