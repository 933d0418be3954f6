/*
 * Builds one-degree tile objects from GeoTIFF files and acts as the query that hands them out.
 * compilePrepare requires exactly one root directory and walks it with readFileHeaders. That
 * method reads each .TIF header through parseGeoTiffHeader and files it as elevation or texture
 * under its lower-left "lat/lon" key. compilePrepare then pairs texture and elevation headers that
 * share a key and turns each pair into a closed square outline with ten attribute values. The
 * objects wait in compilableMapObjects until readNext hands them out one per call; the column
 * getters describe the ten values in the same order.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.util.FindFiles;
import com.velvorix.rdf_psf_lite_compiler.dtm.GeoTiffHeader;
import com.velvorix.rdf_psf_lite_compiler.dtm.GeoTiffIIOMetadataAdapter;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

public class
    CompileDTMLayer
        extends LayersCompiler
            implements MapObjectQueryInterface
{

    /**
     *  Globe Settings. For pixel size calculations.
     */
    private static final double    RADIUS = 6.371E06;
    private static final double    PI = 3.141592502593994;
    /**
     * Degrees-to-radians factor used by distanceInMeters, slightly below π/180. RADIUS above is
     * the mean Earth radius in meters, so distances come out in meters.
     */
    private static final double    SCALE = 0.017453291681077746;

    /**
     * Tile Size for DTM Maps / TEX Maps (always a degree)
     */
    private static final double    WIDTH_DEGREE            =  1.0;
    /**
     * Every tile is taken to span exactly one degree each way. These sizes set the upper corner of
     * each outline and divide the pixel counts into per-degree values.
     */
    private static final double    HEIGHT_DEGREE           =  1.0;

    /**
     * Collection of all valid MapObjects
     */

    private LinkedList<CompilableMapObject> compilableMapObjects = new LinkedList<CompilableMapObject>();

    public
            CompileDTMLayer()
    {
    }

    /**
     * Returns this object as the query, with all objects already built. compilableMapObjects is
     * not cleared first, so a second call appends to whatever readNext has not yet taken.
     */
    @Override
    public MapObjectQueryInterface compilePrepare(
            String[] rootDirs, String tempDir
    ) throws Exception
    {

        // Exactly one root is accepted, so the loop below over rootDirs runs once.
        if (rootDirs == null || rootDirs.length == 0)
        {
            throw new Exception("No DTM file root directory specified");
        }
        else if (rootDirs.length > 1)
        {
            throw new Exception("Only one DTM file root directory can be specified");
        }
        else
        {

            /**
             * List of all DTM files in one directory and sub folders.
             */
            log.info("Searching through DTM folders - " + new Date());
            Map<String, GeoTiffHeader> texFiles = new HashMap<String, GeoTiffHeader>();
            Map<String, GeoTiffHeader> dtmFiles = new HashMap<String, GeoTiffHeader>();

            for (String strDtmFileRootDirectory : rootDirs)
            {
                File dtmFilePointer = new File(strDtmFileRootDirectory);
                // Is the folder readable?
                if (!dtmFilePointer.canRead() || !dtmFilePointer.isDirectory())
                    throw new Exception("Cannot read folder " + dtmFilePointer.getAbsolutePath());
                // Both maps are filled in place, and a later file with the same key replaces an
                // earlier one.
                readFileHeaders(dtmFilePointer, texFiles, dtmFiles);
            }


            log.info("Found + parsed " + texFiles.size() + " tex files & " + dtmFiles.size() + " dtm files - " + new Date());
            log.info("Parsing file headers...");
            // Only the first layer is used, and it must be a LayerTileLoaderMapDisplay or the cast
            // throws. Its first feature type is given to every object.
            LayerTileLoaderMapDisplay lyr0 = (LayerTileLoaderMapDisplay)this.layersToCompile[0];
            FeatureType fType = lyr0.featureTypes.get(0);

            // Each value holds {texture, elevation}. Either slot can be null but not both, because
            // each entry is created from at least one header.
            Map<String, GeoTiffHeader[]> files = new HashMap<>();

            for(Map.Entry<String, GeoTiffHeader> texEntry : texFiles.entrySet()) {
                files.put(texEntry.getKey(), new GeoTiffHeader[]{texEntry.getValue(), null});
            }
            for(Map.Entry<String, GeoTiffHeader> dtmEntry : dtmFiles.entrySet()) {
                GeoTiffHeader[] texDtm = files.get(dtmEntry.getKey());

                // An elevation tile with no matching texture gets a new pair; otherwise its header
                // fills slot 1 of the existing pair. Keys must match exactly, e.g. "52.0/13.0" in
                // both maps.
                if(texDtm == null)
                    texDtm = new GeoTiffHeader[]{null, dtmEntry.getValue()};
                else
                    texDtm[1] = dtmEntry.getValue();

                files.put(dtmEntry.getKey(), texDtm);
            }

            for(Map.Entry<String, GeoTiffHeader[]> fileEntry : files.entrySet()) {
                GeoTiffHeader[] texDtm = fileEntry.getValue();
                GeoTiffHeader texFile = texDtm[0];
                GeoTiffHeader dtmFile = texDtm[1];

                // When both headers exist, the texture header supplies the bounds and pixel size.
                GeoTiffHeader anyFile = texDtm[0] == null ? texDtm[1] : texDtm[0];

                double lowest_lon = anyFile.getLowerLeftLongitude();
                double lowest_lat = anyFile.getLowerLeftLatitude();
                double highest_lon = anyFile.getLowerLeftLongitude() + WIDTH_DEGREE;
                double highest_lat = anyFile.getLowerLeftLatitude() +  HEIGHT_DEGREE;

                CompilableMapObject compilableMapObject = new CompilableMapObject (fType,
                        new String[]{
                                // the key that identifies this dtm/tex file pair
                                fileEntry.getKey(),
                                // the feature type number
                                Integer.toString(fType.featureTypeNum),
                                // the texture file's path
                                (texFile == null) ? null : FindFiles.getRelativePath(rootDirs, texFile.getFileAbsolutePath()),
                                // the dtm file's path
                                (dtmFile == null) ? null : FindFiles.getRelativePath(rootDirs, dtmFile.getFileAbsolutePath()),

                                Double.toString(anyFile.getPixelHeight() / HEIGHT_DEGREE),
                                Double.toString(anyFile.getPixelWidth() / WIDTH_DEGREE),
                                // min_lat, min_lon, max_lat, max_lon
                                Double.toString(lowest_lat),
                                Double.toString(lowest_lon),
                                Double.toString(highest_lat),
                                Double.toString(highest_lon)});
                // Coordinates are stored as rounded integers in 1/100000 degree. A tile with
                // lower-left 52.0/13.0 gives longitudes 1300000..1400000 and latitudes
                // 5200000..5300000.
                int lon_lowest = (int) Math.round(lowest_lon * 100000d);
                int lat_lowest = (int) Math.round(lowest_lat * 100000d);
                int lon_high = (int) Math.round(highest_lon * 100000d);
                int lat_high = (int) Math.round(highest_lat * 100000d);
                // A tile whose east edge would pass 180° is dropped with only a warning.
                // Lower-left longitude 179.0 gives 18000000 and is kept; 180.0 gives 18100000 and
                // is dropped.
                if(lon_high <= 18000000) {
                    // Five points, counter-clockwise from the south-west corner and ending where
                    // they started, close the square.
                    compilableMapObject.add(lon_lowest, lat_lowest, 0, true, false, 0);
                    compilableMapObject.add(lon_high, lat_lowest, 0, true, false, 0);
                    compilableMapObject.add(lon_high, lat_high, 0, true, false, 0);
                    compilableMapObject.add(lon_lowest, lat_high, 0, true, false, 0);
                    compilableMapObject.add(lon_lowest, lat_lowest, 0, true, false, 0);
                    compilableMapObjects.add(compilableMapObject);
                }
                else{
                    log.warn("");
                }
            }
            log.info("------------------------");
            return this;
        }
    }

    /**
     * Only names ending in .TIF in any letter case are read, so .tiff files are not picked up. A
     * file whose header throws is logged and skipped, and a null header is dropped, so one bad
     * file does not stop the walk.
     */
    public void
    readFileHeaders(
            File dtmPointer,
            Map<String, GeoTiffHeader> texFiles,
            Map<String, GeoTiffHeader> dtmFiles )
            throws Exception
    {
        // Walks the tree recursively, so tiles in sub-folders at any depth are found. A sub-folder
        // that cannot be listed is passed over.
        for (File nextFile : java.util.Objects.requireNonNullElse(dtmPointer.listFiles(), new File[0]))
        {
            if (nextFile.isDirectory())
            {
                log.info("   - " + nextFile.getPath());
                readFileHeaders(nextFile, texFiles, dtmFiles);
            }
            else
            {
                if(nextFile.getName().toUpperCase().endsWith(".TIF"))
                {
                    GeoTiffHeader h = null;
                    try {
                        h = parseGeoTiffHeader(nextFile);
                        if(h != null) {
                            // The key joins the lower-left latitude and longitude as Java prints
                            // doubles, e.g. "52.0/13.0". Texture and elevation tiles are paired on
                            // this key.
                            String coords = h.getLowerLeftLatitude()+"/"+h.getLowerLeftLongitude();
                            if(h.getGeoTiffType() == GeoTiffHeader.DTM_FILE)
                                dtmFiles.put(coords, h);
                            else
                                texFiles.put(coords, h);
                        }
                    }
                    catch(Exception e) {
                        log.warn(e);
                    }
                }
            }
        }
    }

    /**
     * Reads only the header, through the first ImageIO reader offered for the stream, which
     * try-with-resources closes. Returns null when pixel scales or tie points are missing, and
     * throws when no reader accepts the file.
     */
    public GeoTiffHeader parseGeoTiffHeader(File file) throws Exception {
        GeoTiffHeader geoTiffHeader = new GeoTiffHeader();

        geoTiffHeader.setFileAbsolutePath(file.getAbsolutePath());
        try (ImageInputStream stream = ImageIO.createImageInputStream(file)){

            Iterator<ImageReader> iter = ImageIO.getImageReaders(stream);
            if (!iter.hasNext())
                throw new Exception("No image reader found");
            ImageReader reader = iter.next();

            reader.setInput(stream);
            IIOMetadata meta = reader.getImageMetadata(0);
            int minIndex =reader.getMinIndex();
            ImageTypeSpecifier imageTypeSpecifier = reader.getRawImageType(minIndex);
            int numBands = imageTypeSpecifier.getNumBands();
            // One band marks an elevation file; any other band count is treated as texture.
            if(numBands == 1)
                geoTiffHeader.setGeoTiffType(GeoTiffHeader.DTM_FILE);
            else
                geoTiffHeader.setGeoTiffType(GeoTiffHeader.TEXTURE_FILE);



            GeoTiffIIOMetadataAdapter metadataAdapter= new GeoTiffIIOMetadataAdapter(meta);

            double modelPixelScales[] = metadataAdapter.getModelPixelScales();
            if(modelPixelScales == null){
                log.error("Error in File: "+file.toString()+". Meta data has no model pixel scale." );
                return null;
            }
            double modelTiePoints[] = metadataAdapter.getModelTiePoints();
            if(modelTiePoints == null){
                log.error("Error in File: "+file.toString()+". Meta data has no model tile points." );
                return null;
            }
            // With other array lengths the per-degree and corner fields stay unset, and the header
            // is still returned.
            if(modelPixelScales.length == 3){
                geoTiffHeader.setPixelPerDegreeLongitude(modelPixelScales[0]);
                geoTiffHeader.setPixelPerDegreeLatitude(modelPixelScales[1]);
            }
            if(modelTiePoints.length == 6){
                geoTiffHeader.setLowerLeftLongitude(modelTiePoints[3]);
                // The tie point's Y is taken as the tile's top edge, and one degree is subtracted
                // for the lower edge. For example, tie point 13.0/53.0 yields lower-left
                // 13.0/52.0.
                geoTiffHeader.setLowerLeftLatitude((modelTiePoints[4] - 1));
            }

            // Measures a one-degree span of latitude at the tie-point longitude. On this sphere
            // that is RADIUS × SCALE, about 111,195 m, at any latitude.
            double mPdLat = distanceInMeters(
                    modelTiePoints[4] + 0.5, modelTiePoints[3],
                    modelTiePoints[4] + 1.5, modelTiePoints[3]);
            // Meters covered by one degree of longitude at the tile's middle latitude, half a
            // degree below the tie point; this shrinks with cos(latitude), so at 60° it is about
            // half the value at the equator.
            double mPdLon	= distanceInMeters(
                    modelTiePoints[4] - 0.5 , modelTiePoints[3],
                    modelTiePoints[4] - 0.5, modelTiePoints[3] + 1);

            geoTiffHeader.setMeterPerDegreeLatitude(mPdLat);
            geoTiffHeader.setMeterPerDegreeLongitude(mPdLon);

            // Width and height of image 0 in pixels; because a tile spans one degree, these become
            // the pixel_per_degree values.
            geoTiffHeader.setPixelWidth(reader.getWidth(0));
            geoTiffHeader.setPixelHeight(reader.getHeight(0));
        }
        return geoTiffHeader;
    }



    /**
     * Great-circle distance on a sphere of RADIUS by the spherical law of cosines, with arguments
     * in degrees. Identical points return 0 without any trigonometry.
     */
    private static double distanceInMeters(  double lat1, double lng1,  double lat2, double lng2)  {

        if ((lng1==lng2)&& (lat1==lat2))
            return 0;
        double rdLat1 = SCALE * lat1;
        double rdLat2 = SCALE * lat2;

        double retVal = Math.sin(rdLat1)*Math.sin(rdLat2)+
                Math.cos(rdLat1)*Math.cos(rdLat2)*
                        Math.cos(SCALE * (lng1 - lng2));

        // Rounding can push the cosine just past ±1, where Math.acos returns NaN; clamping keeps
        // the result finite.
        if ( retVal>1) retVal = 1;
        else if (retVal<-1) retVal = -1;

        return RADIUS * Math.acos(retVal);
    }

    // MapObjectQuery Interface
    @Override
    public CompilableMapObject[]
    readNext() throws Exception {
        // Objects are handed out one per call, and null ends the stream. Their order follows the
        // unspecified HashMap iteration in compilePrepare.
        if (compilableMapObjects.isEmpty()) 
            return null;
        return new CompilableMapObject[] {
                compilableMapObjects.pop()
        };
    }

    @Override
    public String[]
    getColumnNames() {
        // Parallel to getColumnSizes, getColumnTypes and the attribute array built in
        // compilePrepare: ten entries in the same order.
        return new String[] {"Name", "feature_type", "tex_file_path", "dtm_file_path", "pixel_per_degree_y", "pixel_per_degree_x", "file_min_lat", "file_min_lon", "file_max_lat", "file_max_lon"};
    }

    @Override
    public int[]
    getColumnSizes() {
        return new int[] {100, 10, 4000, 4000, 10, 10, 10, 10, 10, 10};
    }

    @Override
    public int[]
    getColumnTypes() {
        return new int[] {Types.VARCHAR, Types.NUMERIC, Types.VARCHAR, Types.VARCHAR, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC};
    }

    @Override
    public boolean
    isCancelled()
    {
        // cancel below does nothing, so this query never reports cancellation.
        return false;
    }

    @Override
    public Connection
    getConnection()
    {
        return this.map.getDatabaseConnection();
    }

    @Override
    public void
    compileFinish() throws SQLException {
    }

    @Override
    public String
    getQueryText()
    {
        return this.getClass().getName() + " processing DTM Layers";
    }

    @Override
    public void
    cancel()
        throws SQLException
    {
    }
}
