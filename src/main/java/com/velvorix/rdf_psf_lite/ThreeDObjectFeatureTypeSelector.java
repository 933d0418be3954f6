package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

/**
 * Selects the 3D object feature types of the layers only.
 */
public class ThreeDObjectFeatureTypeSelector extends DefaultFeatureTypeSelector {

	public ThreeDObjectFeatureTypeSelector(LayerTileLoader[] layers) {
		super(layers, false);
	}

	@Override
	protected boolean isOfGeometry(FeatureType ft) {
		return ft.geometry == FeatureType.Geometry.OBJECT_3D;
	}
}
