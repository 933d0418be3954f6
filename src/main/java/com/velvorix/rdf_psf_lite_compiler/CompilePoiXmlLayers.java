/*
 * Walks the root directories depth first, opens each .xml or .xml.gz file and scans its bytes for
 * <POI> elements, producing one point map object per POI whose category maps to a feature type in
 * the layers being compiled. fileTreeIteratorNext and scanXml share the open stream, the last byte
 * read and the byte offset, so a file stays open across readNext calls until scanXml reaches its
 * end. scanXml fills tagValues with the text of the wanted child tags and returns the offset of
 * the POI start tag, and readNext turns those values into row columns and a coordinate.
 * compilePrepare must run before readNext, and POIs with undefined categories are skipped and then
 * reported by an exception after the last file.
 */
package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.xml_import.ImportXml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

/**
 * Serves both as the layer compiler and as the query object it returns from compilePrepare, so
 * rows are pulled by calling readNext on this same instance.
 */
public class CompilePoiXmlLayers extends LayersCompiler implements MapObjectQueryInterface
{
	private boolean cancelled = false;
    private static final String CHARSET = "UTF-8";

    /**
     * UTF-8 bytes of mainTagS, set in compilePrepare and compared byte by byte right after each
     * '<'; being static, it is shared by all instances.
     */
    private static byte[] mainTag;
    /**
     * Parallel arrays: tagValues[i] holds the text collected for tagNames[i] within the current
     * POI, with repeated occurrences joined by '/'; readNext relies on the fixed indexes 0 id, 1
     * name, 2 latitude, 3 longitude, 4 NT category, 5 NAICS category.
     */
    private String[] tagNames, tagValues;
    /**
     * An entry is compared with the whole trimmed attribute text of the start tag, so <Category_ID
     * Type="NT"> matches index 4 while a Category_ID start tag without attributes matches neither
     * index.
     */
    private String[] tagAttrFilter; // attribute filter, null for no filter
    
    private static String mainTagS = "POI";

    // iterator-based file tree traversal
	private LinkedList<String> searchToDo;
	/**
	 * Count of bytes read from the current, decompressed stream; after the byte at offset n is
	 * read it equals n + 1.
	 */
	private long currentFilePos;
	private InputStream currentFileInputStream;
	private String currentFilePath;
	/**
	 * -1 once the current file is exhausted, which tells fileTreeIteratorNext to close it and move
	 * on; a newly opened file sets it to 0.
	 */
	private int readByte;
	private String[] rootDirs;
	/**
	 * Parsed by getCategoryFromFilename when a file is opened.
	 */
	private int currentCategory; // current XML file category (if present in filename), -1 for no category

	/**
	 * Only reported once the files run out: a non-empty set turns the end of input into an
	 * exception.
	 */
	private HashSet<Integer> missingCatIds; // all POI categories not defined in DefaultFeatureTypes.xml

	@Override
	public MapObjectQueryInterface compilePrepare(String[] rootDirs, String tempPath) throws Exception
	{
		this.rootDirs = rootDirs;
		
        // initialize file tree traversal:
        searchToDo = new LinkedList<String>();
        // Roots are queued in the given order; directories are expanded lazily by
        // fileTreeIteratorNext.
        for (String p : rootDirs) 
        	searchToDo.add(p);
        
        mainTag = mainTagS.getBytes(CHARSET);
        tagNames = new String[] {
        		"POI_Entity_ID",
        		"POI_Name",
        		"Latitude",
        		"Longitude",
        		"Category_ID",
        		"Category_ID",
        };
        // Same order as tagNames, so the two Category_ID entries differ only in the attribute text
        // they accept.
        tagAttrFilter = new String[] {
        		null,
        		null,
        		null,
        		null,
        		"Type=\"NT\"",
        		"Type=\"NAICS\"",
        };
        tagValues = new String[tagNames.length];
        missingCatIds = new HashSet<Integer>();
        		
		return this;
	}

	/**
	 * Returns a one-element array per accepted POI, or null when all files are read and every
	 * category was found; POIs without a feature type are skipped by the outer loop.
	 */
	public CompilableMapObject[] readNext() throws Exception
	{
		FeatureType featureType = null;
		long filePos = -1;
		while (featureType == null)
		{			
			// Cleared per POI so a tag missing from this POI does not keep the previous POI's
			// value.
			for (int i=0; i<tagValues.length; i++)
				tagValues[i] = "";

			filePos = -1;
			// scanXml returns -1 when the file ends without another POI; the next iterator call
			// then closes that file and opens the next.
			while (filePos == -1)
			{
				fileTreeIteratorNext();
				if (currentFileInputStream == null)
				{
					if (missingCatIds.isEmpty())
						return null; // EOF
					
					String missingCats = "";
					for (Integer missingCatId : missingCatIds)
						missingCats += (missingCats.isEmpty() ? "" : ", ") + missingCatId.toString();
					
					throw new Exception("POI categories not defined in DefaultFeatureTypes.xml: " + missingCats);
				}
				filePos = scanXml();
			}
	
			// A category in the file name overrides the tags. NAICS ids are negated so they cannot
			// collide with NT ids: NAICS 722511 looks up -722511. With no category at all, -1 is
			// used. Of repeated tags, joined with '/', the first value counts.
			int catId = currentCategory;
			if (currentCategory == -1)
			{
				// A non-numeric first value makes parseInt throw NumberFormatException out of
				// readNext.
				if (tagValues[4].length() > 0)
					catId = Integer.parseInt(tagValues[4].split("/")[0]);
				else
				if (tagValues[5].length() > 0)
					catId = -Integer.parseInt(tagValues[5].split("/")[0]);
				else
					catId = -1;
			}
	
			// Only the layers being compiled are searched; null makes this POI be skipped and the
			// loop read the next one.
			featureType = map.featureTypes.findFeatureTypeInLayers(catId, layersToCompile);
	
			// Each missing id is logged once, however many POIs use it.
			if (featureType == null && !missingCatIds.contains(catId))
			{
				missingCatIds.add(catId);
				log.error("CompileXmlPoiLayers: Undefined XML POI, catId=" + catId + " or table name not found. Continuing & summarizing at the end.");
			}
		}

		String relPath = null;
		
		// Roots must be prefixes of the absolute file path; with root /data/poi and file
		// /data/poi/a/x.xml the stored path is /a/x.xml, and if several roots match, the last one
		// wins.
		for (String r : rootDirs)
			if (currentFilePath.indexOf(r) == 0)  
				relPath = currentFilePath.substring(r.length());
		
		if (relPath == null)
			throw new Exception("Error: Filepath\n" + currentFilePath + "\ndoesn't start with any of the root directory paths");
		
		
		// Repeated coordinate or id tags keep their first value, so "52.1/52.2" becomes "52.1".
		if (tagValues[2].indexOf('/') >= 0)
			tagValues[2] = tagValues[2].substring(0, tagValues[2].indexOf('/'));
		if (tagValues[3].indexOf('/') >= 0)
			tagValues[3] = tagValues[3].substring(0, tagValues[3].indexOf('/'));
		if (tagValues[0].indexOf('/') >= 0)
			tagValues[0] = tagValues[0].substring(0, tagValues[0].indexOf('/'));

		// Each non-digit is replaced by '0' and such ids become negative: "A12" turns into "012",
		// then "-012", giving -12; an empty id ends as "-0", giving 0, and an id too long for a
		// long is logged and stored as 0.
		String poiId = tagValues[0];
		long poiIdNum = 0;
		boolean isNumber = true;
		for (int i=0; i<poiId.length(); i++)
			if (!Character.isDigit(poiId.charAt(i)))
			{
				isNumber = false;
				poiId = poiId.substring(0, i) + "0" + poiId.substring(i + 1);				
			}
			
		if (poiId.length() == 0)
		{
			poiId = "0";
			isNumber = false;
		} 
		if (!isNumber)
			poiId = "-" + poiId;
		
		try {
			poiIdNum = -Long.parseLong(poiId);
			poiIdNum = Long.parseLong(poiId);
		} catch (NumberFormatException ex) {
			log.error("Error: invalid POI ID '" + poiId + "', replacing by 0", ex);
			poiIdNum = 0;
		}
		String poiName = tagValues[1];
		if (poiName != null)
		{
			// Entities are decoded, line breaks become '/' and space runs collapse: "A  &amp;\nB"
			// becomes "A &/B".
			poiName = poiName.replace("&amp;", "&");
			while (poiName.contains("\r\n"))
				poiName = poiName.replace("\r\n", "/");
			while (poiName.contains("\n"))
				poiName = poiName.replace("\n", "/");
			while (poiName.contains("  "))
				poiName = poiName.replace("  ", " ");
		}
		CompilableMapObject[] mapObjects = new CompilableMapObject[1];
		// The values follow the order of getColumnNames: poi_id, name, feature_type, filepath,
		// filepos.
		CompilableMapObject mapObj = new CompilableMapObject(featureType, new String[] {Long.toString(poiIdNum), poiName, Integer.toString(featureType.featureTypeNum), relPath, Long.toString(filePos)});
		// Longitude first, then latitude, as integers in 1e-5 degrees: latitude 48.137154 becomes
		// 4813715; an empty coordinate makes parseDouble throw.
		mapObj.add(
				(int)Math.round(Double.parseDouble(tagValues[3]) * 100000.),
				(int)Math.round(Double.parseDouble(tagValues[2]) * 100000.), 0, true, false, 0); 
		mapObjects[0] = mapObj;
		
		return mapObjects;
	}
	
	
	/**
	 * Scan currently open XML file for known POI tags
	 */
	private long scanXml() throws IOException
	{
		// First phase: finds '<' followed by exactly the mainTag bytes and then '>' or whitespace,
		// so <POI_Name> is not taken as a start; if none is found before the end, -1 is returned
		// with readByte at -1.
		long startPos = -1;
		while (startPos < 0 && readByte != -1)
		{
			readByte = currentFileInputStream.read();
			currentFilePos++;
			if (readByte < 0)
				break;
			if (readByte != '<')
				continue;
			// Offset of the '<': if it is the first byte of the file, currentFilePos is 1 here and
			// the start is 0.
			long tagStartFilePos = currentFilePos - 1; 
			int i = 0;
			for (i=0; i < mainTag.length; i++)
			{
				readByte = currentFileInputStream.read();
				currentFilePos++;
				if (readByte != mainTag[i])
					break;
			}
			if (i < mainTag.length)
				continue;
			readByte = currentFileInputStream.read();
			currentFilePos++;
			if (readByte < 0)
				break;
			if (readByte == '>' || readByte == ' ' || readByte == '\t' || readByte == '\n' || readByte == '\r')
			{
				startPos = tagStartFilePos;
				// Skips the rest of the start tag, attributes included, up to its '>'.
				while (readByte != '>' && readByte >= 0)
				{
					readByte = currentFileInputStream.read();
					currentFilePos++;					
				}
			}
		}
		
		if (startPos < 0)
			return startPos; // no more Pois

		// Second phase reads child tags until </POI> or the end of the file; each tag name ends at
		// '>' or whitespace.
		while (true)
		{
			readByte = currentFileInputStream.read();
			currentFilePos++;
			if (readByte < 0) 
				break;
			if (readByte != '<')
				continue;
			byte[] tagBuf = new byte[1000];
			int i, len = 0;
			while (true)
			{
				readByte = currentFileInputStream.read();
				currentFilePos++;
				if (readByte < 0 || readByte == '>' || readByte == ' ' || readByte == '\t' || readByte == '\n' || readByte == '\r')
					break;
				tagBuf[len++] = (byte)readByte;
			}
			String tagName = new String(tagBuf, 0, len, CHARSET).trim();
			len = 0;
			// The attribute bytes include the closing '>' unless the file ended, which is why the
			// filter check drops the last byte.
			while (readByte >= 0 && readByte != '>')
			{
				readByte = currentFileInputStream.read();
				currentFilePos++;
				tagBuf[len++] = (byte)readByte;
			}

			// Child elements not in tagNames are passed over, and their contents are then read as
			// further tags of this loop.
			if (tagName.equals("/" + mainTagS))
				break; // end of main POI element
			
			// The first index whose name matches and whose filter passes wins; if none does, i
			// ends at tagNames.length and the tag is ignored.
			for (i = 0; i < tagNames.length; i++)
				if (tagName.equals(tagNames[i]))
				{
					if (tagAttrFilter[i] == null) 
						break;
					// attribute text without the closing '>'
					String attrText = new String(tagBuf, 0, len > 0 ? len - 1 : 0, CHARSET).trim();
					if (attrText.equals(tagAttrFilter[i]))
						break;
				}
			if (i >= tagNames.length)
				continue;

			len = 0;
			// Collects the content up to the matching end tag, or the end of the file. Nested markup
			// and other end tags are kept in the buffer as text. The buffer grows before a pass,
			// which adds at most "</", an end tag name of up to 100 bytes and one byte, could
			// overrun it.
			while (true)
			{
				if (len + 103 > tagBuf.length)
					tagBuf = java.util.Arrays.copyOf(tagBuf, 2 * tagBuf.length);
				readByte = currentFileInputStream.read();
				currentFilePos++;
				if (readByte < 0)
					break;
				// A '<' not followed by '/' is kept as text along with the byte after it.
				if (readByte == '<')
				{
					readByte = currentFileInputStream.read();
					currentFilePos++;
					if (readByte == '/')
					{
						int endLen = 0;
						byte[] endBuf = new byte[100];
						while (true)
						{
							readByte = currentFileInputStream.read();
							currentFilePos++;
							if (readByte < 0 || readByte == '>')
								break;
							endBuf[endLen++] = (byte)readByte;
						}
						String endName = new String(endBuf, 0, endLen, CHARSET);
						// Only the end tag with exactly the wanted name closes the value; any
						// other end tag is written back into the buffer.
						if (endName.equals(tagNames[i]))
						{
							// ending found
							if (this.tagValues[i].length() > 0)
								this.tagValues[i] += "/";
							// Markup is stripped by dropping each byte from '<' through '>', so
							// "<b>Cafe</b>" yields "Cafe".
							boolean insideTag = false;
							int textLen = 0;
							// Sized like tagBuf so it can hold all len bytes.
							byte[] textBuf = new byte[tagBuf.length];
							for (int j=0; j<len; j++)
							{
								if (tagBuf[j] == '<')
									insideTag = true;
								if (!insideTag)
									textBuf[textLen++] = tagBuf[j];
								if (tagBuf[j] == '>')
									insideTag = false;
							}
							tagName = new String(textBuf, 0, textLen, CHARSET).trim();
							tagName.replace("&amp;", "&");
							// Two POI_Name elements give "A/B".
							this.tagValues[i] = this.tagValues[i] + tagName;
							break;
						} else
						{
							tagBuf[len++] = '<';
							tagBuf[len++] = '/';
							for (int j=0; j<endLen; j++)
								tagBuf[len++] = endBuf[j];
						}
					} else
						tagBuf[len++] = '<';
				}
				tagBuf[len++] = (byte)readByte;
			}
		}
		// The collected values stay in tagValues for readNext to read.
		return startPos;
	}
	
	/**
	 * Depth-first traversal on the searchToDo stack: returns with an open .xml or .xml.gz stream,
	 * or with the stream null once the queue is empty; other files are passed over.
	 */
	private void fileTreeIteratorNext() throws IOException
	{
		while (true)
		{
			// A file stays current until scanXml has read its last byte and set readByte to -1;
			// then it is closed.
			if (currentFileInputStream != null && readByte != -1)
				return;
			if (currentFileInputStream != null)
				currentFileInputStream.close();

			// traverse tree
			if (searchToDo.size() == 0)
			{
				// No more files
				currentFileInputStream = null;
				return;
			}
			
			String dir = searchToDo.removeFirst();
			if (dir == null)
			{
				fileTreeIteratorNext();
				return;
			}
			
			File f = new File(dir);
			if (f.isDirectory())
			{
				// Children are pushed to the front, so a directory's contents are processed before
				// its remaining siblings, in reverse listing order.
				for (File f2 : f.listFiles())
					searchToDo.addFirst(f2.getAbsolutePath());
				fileTreeIteratorNext();
				return;
			}
			
			// Case-insensitive; ".xml.gz" names fall through to the second check.
			if (f.getAbsolutePath().toLowerCase().endsWith(".xml"))
			{
				currentCategory = getCategoryFromFilename(f.getName());
				currentFilePath = f.getAbsolutePath();
		        currentFileInputStream = new BufferedInputStream(new FileInputStream(f));
		        currentFilePos = 0;
		        readByte = 0;
		        log.info(f.getAbsolutePath() + " ...");
				return;
			} 
			{
				if (f.getAbsolutePath().toLowerCase().endsWith(".xml.gz"))
				{
					currentCategory = getCategoryFromFilename(f.getName());
					currentFilePath = f.getAbsolutePath();
					// Decompressed, so stored positions count bytes of the uncompressed XML.
					currentFileInputStream = new BufferedInputStream(new GZIPInputStream(new FileInputStream(f)));
					currentFilePos = 0;
					readByte = 0;
					log.info(f.getAbsolutePath() + " ...");
					return;
				}
			}
		}
	}
	
	/**
	 * Takes the text between the last two underscores: "POI_5800_1.xml" gives 5800, while
	 * "POI_1.xml" or a non-numeric part gives -1.
	 */
	private static int getCategoryFromFilename(String fname)
	{
		int lastSep, prevSep;
		lastSep = fname.lastIndexOf('_');
		if (lastSep < 0)
			return -1;
		prevSep = fname.substring(0, lastSep).lastIndexOf('_');
		if (prevSep < 0)
			return -1;

		try {
			return Integer.parseInt(fname.substring(prevSep + 1, lastSep));
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	
	/**
	 * Only sets the flag that isCancelled reports.
	 */
	public void cancel() throws SQLException {
		cancelled = true;
	}


	public String[] getColumnNames() {
		return new String[] { "poi_id", "name", "feature_type", "filepath", "filepos" };
	}


	public int[] getColumnSizes() {
		// Sizes and types match the order of getColumnNames; types are java.sql.Types codes.
		return new int[] { 18, 4000, 7, 400, 10 };
	}


	public int[] getColumnTypes() {
		return new int[] { Types.NUMERIC, Types.VARCHAR, Types.NUMERIC, Types.VARCHAR, Types.NUMERIC };
	}


	public boolean isCancelled() {
		return cancelled;
	}


	public Connection getConnection() {
		return map.getDatabaseConnection();
	}
	
	@Override 
	public void compileFinish() throws Exception
	{
		String[] filesToExclude = { "DEFINITIONS", "ReleaseInformation.xml" };
		// The table name prefix comes from the first layer, so at least one layer must be
		// compiled; the excluded names are skipped by the importer.
		ImportXml importer = new ImportXml(map, this.rootDirs, this.log, filesToExclude, ImportXml.getTableNamePrefixFromLayerTableName(
													this.layersToCompile[0].tableName));
		
		log.info("\n\nTo list all imported XML content, you can use following queries:");

		for (String q : importer.getQueriesToSelectAllContent())
			log.info("\n\n" + q);
		log.info("\n\n");
	}
	
	public String getQueryText()
	{
		// Labels the work with the first root directory, or " POI XML" when there is none.
		return this.getClass().getName() + " processing: " + (rootDirs == null || rootDirs.length == 0 ? " POI XML" : rootDirs[0]);  
	}
}
