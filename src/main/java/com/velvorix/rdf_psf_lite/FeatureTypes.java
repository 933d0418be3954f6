package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The feature types of DefaultFeatureTypes.xml: elements
 * {@code <FeatureType num="n" [to="m"] name="..." geometry="point|line|area|3d"/>}, where "to" defines the
 * numbers n to m under one name. A file of that name in the working directory is read instead of the one
 * shipped.
 */
public class FeatureTypes {

	public static final String FILE_NAME = "DefaultFeatureTypes.xml";

	private final HashMap<Integer, FeatureType> byNumber = new HashMap<Integer, FeatureType>();

	FeatureTypes() throws Exception {
		try (InputStream in = Layers.openDefinitionFile(FILE_NAME)) {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("FeatureType");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				int from = Integer.parseInt(e.getAttribute("num"));
				int to = e.getAttribute("to").isEmpty() ? from : Integer.parseInt(e.getAttribute("to"));
				String g = e.getAttribute("geometry");
				FeatureType.Geometry geometry = g.equals("3d") ? FeatureType.Geometry.OBJECT_3D
						: FeatureType.Geometry.valueOf(g.toUpperCase());
				for (int num = from; num <= to; num++)
					byNumber.put(num, new FeatureType(num, e.getAttribute("name"), geometry));
			}
		}
	}

	/**
	 * @return the feature type of that number, or null when it is not defined
	 */
	FeatureType get(int featureTypeNum) {
		return byNumber.get(featureTypeNum);
	}

	/**
	 * @return the feature type of that number in one of the map display layers, or null if none has it
	 */
	public FeatureType findFeatureTypeInLayers(int featureTypeNum, LayerTileLoader[] layers) {
		FeatureType ft = byNumber.get(featureTypeNum);
		for (LayerTileLoader l : layers)
			if (ft != null && l instanceof LayerTileLoaderMapDisplay && ((LayerTileLoaderMapDisplay) l).featureTypes.contains(ft))
				return ft;
		return null;
	}
}
