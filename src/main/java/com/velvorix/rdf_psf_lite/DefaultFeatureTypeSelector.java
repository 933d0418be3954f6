package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

/**
 * Maps the FEATURE_TYPE value of a query row to a feature type of the layers. A value that none of the
 * layers has goes into the first layer when undefined feature types are allowed, else its object is
 * skipped and counted.
 */
public class DefaultFeatureTypeSelector {

	protected final LayerTileLoader[] layers;
	private final boolean allowUndefinedFeatureTypes;
	private int numSkipped;

	public DefaultFeatureTypeSelector(LayerTileLoader[] layers, boolean allowUndefinedFeatureTypes) {
		this.layers = layers;
		this.allowUndefinedFeatureTypes = allowUndefinedFeatureTypes;
	}

	/**
	 * @return the feature type whose layer gets the object, or null to skip it
	 */
	public FeatureType selectFeatureType(int featureTypeNum) {
		for (LayerTileLoader l : layers)
			if (l instanceof LayerTileLoaderMapDisplay)
				for (FeatureType ft : ((LayerTileLoaderMapDisplay) l).featureTypes)
					if (ft.featureTypeNum == featureTypeNum && isOfGeometry(ft))
						return ft;
		if (allowUndefinedFeatureTypes && layers[0] instanceof LayerTileLoaderMapDisplay
				&& !((LayerTileLoaderMapDisplay) layers[0]).featureTypes.isEmpty())
			return ((LayerTileLoaderMapDisplay) layers[0]).featureTypes.get(0);
		numSkipped++;
		return null;
	}

	/**
	 * @return true if objects of the feature type are selected; a subclass selects one geometry only
	 */
	protected boolean isOfGeometry(FeatureType ft) {
		return true;
	}

	/**
	 * @return number of values that selected no feature type
	 */
	public int getNumSkipped() {
		return numSkipped;
	}
}
