package com.velvorix.rdf_psf_lite_compiler.dtm;

import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;

/**
 * Reads the GeoTIFF georeferencing tags out of the image metadata that the JDK's TIFF ImageIO
 * plug-in returns for a GeoTIFF file.
 * <p>
 * Only the two tags that locate a raster are read: ModelPixelScaleTag (33550) and
 * ModelTiepointTag (33922). Both hold doubles.
 */
public class GeoTiffIIOMetadataAdapter {

	private final TIFFDirectory tiffDirectory;

	/**
	 * @param imageMetadata the metadata of one image, as returned by
	 *            {@link javax.imageio.ImageReader#getImageMetadata(int)} of the TIFF plug-in.
	 * @throws IIOInvalidTreeException when the metadata tree cannot be read as TIFF fields.
	 * @throws IllegalArgumentException when imageMetadata is null, which readers return for
	 *             images without metadata.
	 */
	public GeoTiffIIOMetadataAdapter(IIOMetadata imageMetadata) throws IIOInvalidTreeException {
		if (imageMetadata == null)
			throw new IllegalArgumentException("The image has no metadata, so it is no GeoTIFF");
		// Takes the plug-in's own metadata object directly. Other metadata is read through its tree
		// in the native TIFF format, or else in the standard format, which carries no GeoTIFF tags,
		// so both getters then return null.
		this.tiffDirectory = TIFFDirectory.createFromMetadata(imageMetadata);
	}

	/**
	 * @return the ModelPixelScaleTag values {ScaleX, ScaleY, ScaleZ}: the size of one pixel in
	 *         model units (degrees for geographic rasters), or null when the tag is missing.
	 */
	public double[] getModelPixelScales() {
		return getDoubles(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE);
	}

	/**
	 * @return the ModelTiepointTag values, six per tie point {I, J, K, X, Y, Z}: raster position
	 *         (I, J, K) and the model position (X, Y, Z) it maps to, or null when the tag is
	 *         missing.
	 */
	public double[] getModelTiePoints() {
		return getDoubles(GeoTIFFTagSet.TAG_MODEL_TIE_POINT);
	}

	/**
	 * Values of one tag as doubles, or null when the directory does not hold the tag. Each value
	 * is converted on its own, so a writer that stored the tag with another numeric type is read
	 * too.
	 */
	private double[] getDoubles(int tagNumber) {
		TIFFField field = tiffDirectory.getTIFFField(tagNumber);
		if (field == null)
			return null;
		double[] values = new double[field.getCount()];
		for (int i = 0; i < values.length; i++)
			values[i] = field.getAsDouble(i);
		return values;
	}
}
