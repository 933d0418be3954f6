package com.velvorix.rdf_psf_lite_compiler.dtm;

/**
 * This class is used to hold information about GeoTiff image.
 * Its a POJO class, holds the information with setter and getter.
 *
 */
public class GeoTiffHeader {
	/**
	 * Values for geoTiffType; the field starts at 0, so a header counts as DTM_FILE until
	 * setGeoTiffType is called.
	 */
	public static int DTM_FILE = 0;
	public static int TEXTURE_FILE = 1;

	private int geoTiffType;
	
	private String fileAbsolutePath;
	/**
	 * Pixel and meter scales are kept separately for latitude and longitude; nothing here derives
	 * one from another or checks them against pixelWidth and pixelHeight.
	 */
	private double pixelPerDegreeLatitude;
	private double pixelPerDegreeLongitude;

	private double meterPerDegreeLatitude;
	private double meterPerDegreeLongitude;
	
	/**
	 * The lower-left corner locates the image; like every field here it is stored as given with no
	 * range check.
	 */
	private double lowerLeftLatitude;
	private double lowerLeftLongitude;
	
	private int pixelWidth;
	private int pixelHeight;
	
	/**
	 * @return the fileAbsolutePath
	 */
	public String getFileAbsolutePath() {
		return fileAbsolutePath;
	}
	/**
	 * @param fileName the fileName to set
	 */
	public void setFileAbsolutePath(String fileName) {
		// Stores the path as passed; nothing checks that it is absolute or exists.
		this.fileAbsolutePath = fileName;
	}
	/**
	 * @return the pixelPerDegreeLatitude
	 */
	public double getPixelPerDegreeLatitude() {
		return pixelPerDegreeLatitude;
	}
	/**
	 * @param pixelPerDegreeLatitude the pixelPerDegreeLatitude to set
	 */
	public void setPixelPerDegreeLatitude(double pixelPerDegreeLatitude) {
		this.pixelPerDegreeLatitude = pixelPerDegreeLatitude;
	}
	/**
	 * @return the pixelPerDegreeLongitude
	 */
	public double getPixelPerDegreeLongitude() {
		return pixelPerDegreeLongitude;
	}
	/**
	 * @param pixelPerDegreeLongitude the pixelPerDegreeLongitude to set
	 */
	public void setPixelPerDegreeLongitude(double pixelPerDegreeLongitude) {
		this.pixelPerDegreeLongitude = pixelPerDegreeLongitude;
	}
	/**
	 * @return the lowerLeftLatitude
	 */
	public double getLowerLeftLatitude() {
		return lowerLeftLatitude;
	}
	/**
	 * @param lowerLeftLatitude the lowerLeftLatitude to set
	 */
	public void setLowerLeftLatitude(double lowerLeftLatitude) {
		this.lowerLeftLatitude = lowerLeftLatitude;
	}
	/**
	 * @return the lowerLeftLongitude
	 */
	public double getLowerLeftLongitude() {
		return lowerLeftLongitude;
	}
	/**
	 * @param lowerLeftLongitude the lowerLeftLongitude to set
	 */
	public void setLowerLeftLongitude(double lowerLeftLongitude) {
		this.lowerLeftLongitude = lowerLeftLongitude;
	}
	/**
	 * @return the pixelWidth
	 */
	public int getPixelWidth() {
		return pixelWidth;
	}
	/**
	 * @param pixelWidth the pixelWidth to set
	 */
	public void setPixelWidth(int pixelWidth) {
		this.pixelWidth = pixelWidth;
	}
	/**
	 * @return the pixelHeight
	 */
	public int getPixelHeight() {
		return pixelHeight;
	}
	/**
	 * @param pixelHeight the pixelHeight to set
	 */
	public void setPixelHeight(int pixelHeight) {
		this.pixelHeight = pixelHeight;
	}
	/**
	 * @return the meterPerDegreeLatitude
	 */
	public double getMeterPerDegreeLatitude() {
		return meterPerDegreeLatitude;
	}
	/**
	 * @param meterPerDegreeLatitude the meterPerDegreeLatitude to set
	 */
	public void setMeterPerDegreeLatitude(double meterPerDegreeLatitude) {
		this.meterPerDegreeLatitude = meterPerDegreeLatitude;
	}
	/**
	 * @return the meterPerDegreeLongitude
	 */
	public double getMeterPerDegreeLongitude() {
		return meterPerDegreeLongitude;
	}
	/**
	 * @param meterPerDegreeLongitude the meterPerDegreeLongitude to set
	 */
	public void setMeterPerDegreeLongitude(double meterPerDegreeLongitude) {
		this.meterPerDegreeLongitude = meterPerDegreeLongitude;
	}
	/**
	 * @return the geoTiffType
	 */
	public int getGeoTiffType() {
		return geoTiffType;
	}
	/**
	 * @param geoTiffType the geoTiffType to set
	 */
	public void setGeoTiffType(int geoTiffType) {
		this.geoTiffType = geoTiffType;
	}
	
}
