/*
 * Builds two map-display layers holding four feature types, one per geometry kind, and checks
 * which type each selector returns for a category number. The POI, area, line and 3D selectors
 * return only types of their own geometry and null otherwise. DefaultFeatureTypeSelector returns
 * any kind; built with true, it maps an unknown category to station, the first type added to the
 * first layer. getNumSkipped counts the calls that returned null.
 */
package com.velvorix.rdf_psf_lite_compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.velvorix.rdf_psf_lite.AreaFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.DefaultFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.LineFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.PoiFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.ThreeDObjectFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

/**
 * The rules by which the compilers' selectors map a category to a feature type of their layers.
 */
public class FeatureTypeSelectorTest {

	private final FeatureType station = new FeatureType(4013, "Train station", FeatureType.Geometry.POINT);
	private final FeatureType lake = new FeatureType(500412, "Lake", FeatureType.Geometry.AREA);
	private final FeatureType river = new FeatureType(500400, "River", FeatureType.Geometry.LINE);
	private final FeatureType monument = new FeatureType(5999, "Monument", FeatureType.Geometry.OBJECT_3D);

	/**
	 * A new pair of layers for every selector, so no two selectors share a loader.
	 */
	private LayerTileLoader[] layers() {
		LayerTileLoaderMapDisplay first = new LayerTileLoaderMapDisplay("RDFPL_A", 0.1, 1);
		first.featureTypes.add(station);
		first.featureTypes.add(lake);
		LayerTileLoaderMapDisplay second = new LayerTileLoaderMapDisplay("RDFPL_B", 0.1, 2);
		second.featureTypes.add(river);
		second.featureTypes.add(monument);
		return new LayerTileLoader[] {first, second};
	}

	@Test
	public void geometrySelectorsTakeTheirKindOnlyAndCountWhatTheySkip() {
		DefaultFeatureTypeSelector poi = new PoiFeatureTypeSelector(layers());
		assertSame(station, poi.selectFeatureType(4013));
		assertNull(poi.selectFeatureType(500412));
		assertNull(poi.selectFeatureType(1234567));
		// Two skips are counted: 500412 is a known category of area geometry, and 1234567 is
		// unknown to both layers.
		assertEquals(2, poi.getNumSkipped());

		DefaultFeatureTypeSelector area = new AreaFeatureTypeSelector(layers());
		assertSame(lake, area.selectFeatureType(500412));
		assertNull(area.selectFeatureType(4013));
		DefaultFeatureTypeSelector line = new LineFeatureTypeSelector(layers());
		assertSame(river, line.selectFeatureType(500400));
		assertNull(line.selectFeatureType(5999));
		DefaultFeatureTypeSelector object3d = new ThreeDObjectFeatureTypeSelector(layers());
		assertSame(monument, object3d.selectFeatureType(5999));
		assertNull(object3d.selectFeatureType(500400));
	}

	@Test
	public void defaultSelectorTakesAnyKindAndPutsUndefinedIntoTheFirstLayerWhenAllowed() {
		DefaultFeatureTypeSelector strict = new DefaultFeatureTypeSelector(layers(), false);
		assertSame(monument, strict.selectFeatureType(5999));
		assertNull(strict.selectFeatureType(1234567));
		// Only the unknown category counts. The 3D type is accepted here, unlike with the geometry
		// selectors.
		assertEquals(1, strict.getNumSkipped());

		DefaultFeatureTypeSelector lenient = new DefaultFeatureTypeSelector(layers(), true);
		assertSame(river, lenient.selectFeatureType(500400));
		assertSame(station, lenient.selectFeatureType(1234567));
		// With true, an unknown category is not counted as skipped.
		assertEquals(0, lenient.getNumSkipped());
	}
}
