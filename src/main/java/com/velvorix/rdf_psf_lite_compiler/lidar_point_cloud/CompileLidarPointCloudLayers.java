/*
 * Walks the given root directories depth-first for .laz files and reads only the LAS header of
 * each one. It turns each file's X/Y bounds into a single closed five-point ring object, named by
 * the file's path relative to its root. compilePrepare must run first, because it seeds the search
 * stack and picks the feature type from the first layer to compile. Each readNext call then
 * returns a one-element array, or null once no .laz file is left. The column name, size and type
 * arrays describe, in the same order, the five attribute values each object carries.
 */
package com.velvorix.rdf_psf_lite_compiler.lidar_point_cloud;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;

/**  Compiler to use for compiling LIDAR point cloud layers (one bounding box per .laz file).
 *
 */
public class CompileLidarPointCloudLayers extends LayersCompiler implements MapObjectQueryInterface {
    /**
     * Paths still to visit; a directory's entries are pushed onto the front, so the walk goes
     * depth-first.
     */
    private LinkedList<String> searchToDo;
    private String[] rootDirs;
    private boolean cancelled = false;
    private FeatureType featureType;


    @Override
    public MapObjectQueryInterface compilePrepare(String[] astrFileRootDirectories,
                                                  String tempDir)
            throws Exception {
        this.rootDirs = astrFileRootDirectories;

        this.searchToDo = new LinkedList<String>();

        for (String p: rootDirs) {
            searchToDo.add(p);
        }

        // Every object compiled gets this one feature type: the first one of the first layer,
        // which is cast to LayerTileLoaderMapDisplay.
        featureType = ((LayerTileLoaderMapDisplay) layersToCompile[0]).featureTypes.get(0);

        return this;
    }

    public CompilableMapObject[] readNext() throws Exception {
        String filePath = findNextFile();
        if (filePath == null) {
            return null;
        }
        // With headerOnly set, the file is opened directly with no decompressor, and only the
        // header is read, so closing right away still leaves the bounds fields filled.
        LAS_FileParser fp = new LAS_FileParser(filePath, true);
        fp.close();

        log.info("  " + filePath + " X = [" + fp.minX + " ... " + fp.maxX + "], Y = [" + fp.minY + " ... " + fp.maxY + "]");

        String relPath = null;
        // No break, so when several roots prefix the path the last matching root in the array is
        // used; e.g. root "/data" and file "/data/a/b.laz" give "/a/b.laz".
        for (String r: this.rootDirs) {
        	if (filePath.indexOf(r) == 0) {
	        	relPath = filePath.substring(r.length());

        	}
        }
        if (relPath == null) {
        	throw new Exception("Error: Filepath\n" + filePath + "\ndoesn't start with any of the root directory paths");
        }

    	CompilableMapObject[] mapObjList = new CompilableMapObject[1];

        CompilableMapObject mapObj;
        // Values follow getColumnNames: carto_id and face_id are -1, then the feature type number,
        // height 0 and the relative path.
        mapObj = new CompilableMapObject(featureType, new String[] {
        		"-1", "-1", Integer.toString(featureType.featureTypeNum), "0", relPath
        });

       // Bounds are multiplied by 100000 and rounded; e.g. minX 12.345678 becomes 1234568. The
       // five points go min/min, min/max, max/max, max/min and back to min/min, so the ring is
       // closed.
       mapObj.add( (int) Math.round(fp.minX*100000), (int) Math.round(fp.minY*100000), 0, true, false, 0);
       mapObj.add( (int) Math.round(fp.minX*100000), (int) Math.round(fp.maxY*100000), 0, true, false, 0);
       mapObj.add( (int) Math.round(fp.maxX*100000), (int) Math.round(fp.maxY*100000), 0, true, false, 0);
       mapObj.add( (int) Math.round(fp.maxX*100000), (int) Math.round(fp.minY*100000), 0, true, false, 0);
       mapObj.add( (int) Math.round(fp.minX*100000), (int) Math.round(fp.minY*100000), 0, true, false, 0);

       mapObjList[0] = mapObj;
       return mapObjList;
    }

    /**
     * Returns the absolute path of the next file whose name ends in .laz in any case, or null once
     * the stack is empty; other plain files are dropped without being returned.
     */
    private String findNextFile() throws IOException {
        String d;
        File f;

        while (true) {
            if (searchToDo.size() == 0) {
                return null;
            }
            d = searchToDo.removeFirst();
            // A null entry, such as a null root directory, is passed over.
            if (d == null) {
                return findNextFile();
            }
            f = new File(d);
            if (f.isDirectory()) {
                // A directory that cannot be listed gives null and is passed over.
                for (File c: java.util.Objects.requireNonNullElse(f.listFiles(), new File[0])) {
                    searchToDo.addFirst(c.getAbsolutePath());
                }
                // Restarting after pushing the children makes the first child the next path
                // examined.
                return findNextFile();
            }
            if (f.getAbsolutePath().toLowerCase().endsWith(".laz")) {
                break;
            }
        }

        String p = f.getAbsolutePath();
        log.info(p + " ...");
        return p;
    }

    /**
     * Only sets the flag that isCancelled reports; readNext itself does not check it.
     */
    public void cancel() throws SQLException {
        cancelled = true;
    }

    /* (non-Javadoc)
     * @see com.velvorix.rdf_psf_lite.MapObjectQueryInterface#getColumnNames()
     */
    public String[] getColumnNames() {
        // Order must match the value array built in readNext and the sizes and types below.
        return new String[] {"carto_id", "face_id", "feature_type", "height", "name"};
    }

    /* (non-Javadoc)
     * @see com.velvorix.rdf_psf_lite.MapObjectQueryInterface#getColumnSizes()
     */
    public int[] getColumnSizes() {
        return new int[] {10, 10, 10, 5, 4000};
    }

    /* (non-Javadoc)
     * @see com.velvorix.rdf_psf_lite.MapObjectQueryInterface#getColumnTypes()
     */
    public int[] getColumnTypes() {
        return new int[] {Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.VARCHAR};
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public Connection getConnection() {
        return map.getDatabaseConnection();
    }

    public String getQueryText() {
        // Names the first root directory; the fixed text is used when there is none.
        return getClass().getName() + " processing: " + (rootDirs != null && rootDirs.length != 0 ? rootDirs[0] : " POI XML");
    }

    @Override
    public void compileFinish() throws SQLException {
    }

}
