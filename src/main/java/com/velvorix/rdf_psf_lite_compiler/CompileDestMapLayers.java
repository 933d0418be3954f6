/*
 * Turns destination map XML files into outline map objects and serves them as its own query.
 * compilePrepare gathers .xml and .xml.gz files under the root paths and parses each one. For a
 * product whose category maps to a feature type and whose bounding box lies wholly inside the map
 * boundary, it creates one object per outline; files outside the boundary are remembered. readNext
 * then drains the objects, and compileFinish writes the remembered paths to a text file.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;
import com.velvorix.rdf_psf_lite_compiler.destination_map.DestMapParser;
import com.velvorix.rdf_psf_lite_compiler.destination_map.DestMapProduct;
import com.velvorix.rdf_psf_lite_compiler.destination_map.DestinationMapContent;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CompileDestMapLayers extends LayersCompiler
		implements MapObjectQueryInterface
{
	// ---------------- member variables ----------------

	private boolean                    m_bCancelled = false;
	/**
	 * Root paths from the last compilePrepare call, also used to turn file paths into relative
	 * ones.
	 */
	private String[]                   m_astrRootDirs;
	/**
	 * Files still to be parsed. FindAllXmlsInThisPath appends at the tail and compilePrepare pops
	 * from the head, so files are parsed in discovery order.
	 */
	private LinkedList<String>         m_listXmlFilesToParse;
	private LinkedList<CompilableMapObject> m_listFoundMapObjects;

	/**
	 * Paths of files whose bounding box fell outside the map boundary; compileFinish writes them
	 * out.
	 */
	private List<String>               m_listUnusedFiles;

	// ---------------- PUBLIC methods ----------------

	/**
	 * The constructor
	 */
	public    CompileDestMapLayers()
	{
	}

	/**
	 * All lists are recreated at the start, so each call begins empty. Every file is parsed and
	 * every object built before this returns.
	 */
	@Override public MapObjectQueryInterface
	compilePrepare(
		String[]                           astrRootDirs,
		String                             strTempDir
	) throws Exception
	{
		m_astrRootDirs         = astrRootDirs;
		m_listXmlFilesToParse  = new LinkedList<String>();
		m_listFoundMapObjects   = new LinkedList<CompilableMapObject>();
		m_listUnusedFiles      = new ArrayList<String>();

		String                         strCurrentFilePath;

		DestMapParser                  destMapParser     ;
		DestMapProduct                 destMapProduct    ;
		DestinationMapContent          destMapContent    ;
		FeatureType                    featureType       ;
		MapDisplayObject               lowerCornerBox    ;
		MapDisplayObject               upperCornerBox    ;
		MapDisplayObject               outline           ;

		int                            iLatitude         ;
		int                            iLongitude        ;

		int                            iCategoryID       ;
		int                            iPVID             ;
		String                         strName           ;
		String                         strRelPath        ;
		boolean                        bDestMapInsideMapBoundary;

		int                            i                 ;

		WgsRectangle                   mapBoundary         ;


		mapBoundary = map.getBoundary();

		for (String strRootDir : m_astrRootDirs)
		{
			FindAllXmlsInThisPath(strRootDir);
		}

		while (m_listXmlFilesToParse.size() > 0)
		{
			strCurrentFilePath          = m_listXmlFilesToParse.pop();

			log.info("Now parsing file " + strCurrentFilePath);

			destMapParser               = new DestMapParser(strCurrentFilePath);
			destMapParser.startParsing(true, true);
			destMapProduct              = destMapParser.getDestMapProduct();

			if (destMapProduct == null)
			{
				log.info("Error parsing File " + strCurrentFilePath);
				continue;
			}
			else
			{
				destMapContent = destMapProduct.getDestMapContent();

				// The product is skipped when it has no content, its category id is -1, or its
				// base name is null or empty.
				if ((destMapContent == null) || (destMapContent.getCategoryID() == -1) || (destMapContent.getBaseName() == null) || (destMapContent.getBaseName().length() == 0))
				{
					log.info("No Category or Destination Map name found - ignoring current destination map");
					continue;
				}

				iCategoryID = destMapContent.getCategoryID();
				iPVID = destMapContent.getPVID();
				strName = destMapContent.getBaseName();

				// Find Feature Type of this Category ID currently parsed.
				featureType = map.featureTypes.findFeatureTypeInLayers(iCategoryID, layersToCompile);
				if (featureType == null)
				{
					log.info("Could not find Feature Type of category id " + iCategoryID + ". Please add this to DefaultLayerTypes.txt");
					continue;
				}

				// relative path of the file
				strRelPath = null;
				// The first root that is a prefix of the path decides, and the rest of the path
				// becomes the relative path: root "/data" and file "/data/a/b.xml" give
				// "/a/b.xml". If no root matches, strRelPath stays null.
				for (String strRootDir : m_astrRootDirs)
				{
					if (strCurrentFilePath.indexOf(strRootDir) == 0)
						strRelPath = strCurrentFilePath.substring(strRootDir.length());
					else
						strRelPath = null;
					if (strRelPath != null) break;
				}

				bDestMapInsideMapBoundary = false;
				lowerCornerBox            = destMapProduct.getLowerCornerBoundingBox();
				upperCornerBox            = destMapProduct.getUpperCornerBoundingBox();
				// latLonZ holds latitude at index 0 and longitude at 1. Both corners must lie
				// within the boundary, edges included, or the whole file is listed as unused.
				if ((lowerCornerBox.latLonZ[1] >= mapBoundary.left) && (lowerCornerBox.latLonZ[1] <= mapBoundary.right) && (lowerCornerBox.latLonZ[0] >= mapBoundary.bottom) && (lowerCornerBox.latLonZ[0] <= mapBoundary.top) && (upperCornerBox.latLonZ[1] >= mapBoundary.left) && (upperCornerBox.latLonZ[1] <= mapBoundary.right) && (upperCornerBox.latLonZ[0] >= mapBoundary.bottom) && (upperCornerBox.latLonZ[0] <= mapBoundary.top))
					bDestMapInsideMapBoundary = true;

				// Add only if the bounding box lies inside the map boundary
				if (bDestMapInsideMapBoundary == true)
				{
					for (i = 0; i < destMapProduct.getListOfOutlines().size(); i++)
					{
						outline = destMapProduct.getListOfOutlines().get(i);

						// Attribute values follow getColumnNames: PVID as poi_id, category as
						// feature_type, zeros for carto_id, face_id and height, then the name and
						// the relative path.
						CompilableMapObject mapObject = new CompilableMapObject(featureType, new String[]{String.valueOf(iPVID), String.valueOf(iCategoryID), String.valueOf(0), String.valueOf(0), String.valueOf(0), strName, strRelPath});
						// latLonZ is read in triples of latitude, longitude and height, and the
						// height is ignored. The int cast truncates toward zero, so 48.137159
						// becomes 4813715.
						for (int t = 0; t < outline.latLonZ.length; t = t+3)
						{
							iLatitude = (int)(outline.latLonZ[t]*100000);
							iLongitude = (int)(outline.latLonZ[t+1]*100000);

							mapObject.add(iLongitude, iLatitude, 0, true, false, 0);
						}
						m_listFoundMapObjects.add(mapObject);
					}
				}
				else
				{
					m_listUnusedFiles.add(strCurrentFilePath);
				}
			}
		}

		return this;
	}


	@Override public CompilableMapObject[]
	readNext() throws Exception
	{
		// Returns one object per call in the order they were created, then null once all are
		// taken.
		return m_listFoundMapObjects.isEmpty() ? null : new CompilableMapObject[] {m_listFoundMapObjects.pop()};
	}


	/**
	 * Marks this query as cancelled.
	 */
	@Override public void
	cancel() throws SQLException
	{
		// Nothing in this class reads the flag except isCancelled.
		m_bCancelled = true;
	}


	@Override public String[]
	getColumnNames()
	{
		return new String[] {"poi_id", "feature_type", "carto_id", "face_id", "height", "name", "filepath"};
	}


	@Override public int[]
	getColumnSizes()
	{
		// Sizes match getColumnNames by position; the three zero-valued columns get size 1.
		return new int[] {18, 7, 1, 1, 1, 400, 400};
	}


	@Override public int[]
	getColumnTypes()
	{
		return new int[] {Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.VARCHAR, Types.VARCHAR};
	}


	@Override public boolean
	isCancelled()
	{
		return m_bCancelled;
	}


	/** returns the map's database connection */
	@Override public Connection
	getConnection()
	{
		return map.getDatabaseConnection();
	}


	/** writes the list of destination map files outside the map boundary */
	@Override public void
	compileFinish() throws Exception
	{

		String                         strFileName       ;

		// The file is written only when some file was set aside. It goes to the working directory
		// with one ISO-8859-1 line per path and overwrites any earlier copy.
		if (!m_listUnusedFiles.isEmpty())
		{
			strFileName = "unused_destmap_files.txt";
			try (FileOutputStream fos = new FileOutputStream(strFileName))
			{
				for (String filePath : m_listUnusedFiles)
				{
					fos.write(("unused_file " + filePath + " can_be_removed" + "\n").getBytes("ISO-8859-1"));
				}
			}

			log.info("\nThe " + m_listUnusedFiles.size() + " unused DestinationMap files are listed in file '" + strFileName + "'\n");
		}
	}


	@Override public String
	getQueryText() {
		return this.getClass().getName() + " processing Destination Maps";
	}



	// ---------------- private helper methods ----------------

	private void
	FindAllXmlsInThisPath(
			String                             strPath
	)
	{
		String                         strChildFileName  ;
		String                         strAbsPath        ;
		File                           filePointer       ;

		// A directory's children are followed only when they are directories or end in .xml or
		// .xml.gz, ignoring case. A path that is not a directory is queued whatever its name, so a
		// plain file given as a root is queued too. Unreadable paths are logged and skipped.
		filePointer = new File(strPath);

		// Is the path readable?
		if (!filePointer.canRead())
		{
			log.info("Could not read file "+filePointer.getAbsolutePath());
		}
		else
		{
			if (filePointer.isDirectory())
			{
				for (File nextFile : filePointer.listFiles())
				{
					strChildFileName = nextFile.getName().toLowerCase();

					if ((strChildFileName.endsWith(".xml")) ||
						(strChildFileName.endsWith(".xml.gz")) ||
						(nextFile.isDirectory()))
					{
						FindAllXmlsInThisPath(nextFile.getAbsolutePath());
					}
				}
			}
			else
			{
				strAbsPath = filePointer.getPath();
				log.info("Pushback file " + strAbsPath);
				m_listXmlFilesToParse.add(strAbsPath);
			}
		}
	}
}
