/*
 * Loads Discover Cities XML deliveries into the database. One or more root paths are read, each a
 * single file or a directory searched recursively for .xml and .xml.gz files, and each file is
 * streamed through a StAX cursor. Each recognised feature is parsed into a record and handed to
 * one of nineteen writer threads; the writers are created and started once from the first root
 * path, flushed before every file, and closed and joined after the last one. loadXMLFile
 * dispatches top-level elements by their first letter, and most parse methods consume their
 * element's whole subtree, so the outer loops see only elements they can dispatch. The
 * schemaVersion field is set from schemaLocation attributes and kept across files; it chooses
 * between the 2.3.2, 2.3.3 and 2.4 readings of stops, systems, links and coordinates.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.util.StAXUtils;
import org.apache.log4j.Logger;

/**
 * This class loads the Discover Cities XML files and hands the parsed features to several writer threads,
 * which export the data into the backend database.
 */
public class DICIXML2DB extends Thread {
    
    /**
     * Splits the root list on semicolons. For example "a;b;" gives the two paths a and b, because
     * String.split drops trailing empty strings. An empty string gives one empty path, which
     * initWriters and loadXMLFile then receive like any other path.
     */
    public DICIXML2DB(Map myMap, String rootDirectory) {
        this.map = myMap;
        this.rootDir = rootDirectory.split(";");
    }
    
    /**
     * Each array entry is used as one root path, a file or a directory. No splitting happens here,
     * so an entry that contains a semicolon stays a single path.
     */
    public DICIXML2DB(Map myMap, String[] rootDirectory) {
        this.map = myMap;
        this.rootDir = rootDirectory;
    }
    
    /**
     * Thread entry point. Any exception from loadXML ends up in this catch, including runtime ones
     * such as a NumberFormatException from parseLong or an IllegalArgumentException from
     * PathLocation.valueOf. It is logged as fatal, and the message is shown in a dialog. It is not
     * rethrown, so once the load fails, the files not yet read are skipped and the writers are
     * neither closed nor joined.
     */
    public void run() {
        try {
            loadXML();
        } catch (Exception e) {
            Logger.getLogger(DICIXML2DB.this.getClass()).fatal("Locaing Discover Cities XML file failed: ", e);
            JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Loads all XML files and directories of the root paths and waits for the writers to finish.
     * 
     * @throws Exception
     *                 If reading or writing the data fails
     */
    public void loadXML() throws Exception {
        // The logger is created here, not in a constructor. So every parse method that logs
        // depends on loadXML having run first. parseTransitPlatforms is the only method that
        // checks log for null before using it.
        log = Logger.getLogger(this.getClass());
        //initialization

        boolean init = true;
        
        // A new group is created on every call. Every writer that initWriters creates is placed in
        // this group.
        writerThreads = new ThreadGroup("Discover Cities Writers");
        // The path list goes into the map's property table only when no value, or an empty value,
        // is stored there, so an existing entry is kept. For example, rootDir {"/a", "/b"} is
        // stored as "/a;/b;", and the String constructor would split that back into the same two
        // paths.
        if (map.getPropertyTableEntry(DICIXML2DB.FILE_ROOT_PROPERTY_NAME) == null
                || map.getPropertyTableEntry(DICIXML2DB.FILE_ROOT_PROPERTY_NAME).length() == 0) {
            String paths = "";
            for (String p : rootDir) {
                paths += p + ";";
            }
            map.setPropertyTableEntry(DICIXML2DB.FILE_ROOT_PROPERTY_NAME, paths);
        }
        
        // Paths are processed in array order, and all of them feed the same set of writers.
        for (String path : rootDir) {
            File file = new File(path);
            // Only the first path creates the writers, so the package name they are given comes
            // from that path alone. Data from every later path is written under the same name.
            if (init) {
                initWriters(file);
                init = false;
            }
            //load the XML File(s)
            loadXMLFile(file);
        }
        
        // XML file reading is finished - close the writers
        transitStopWriter.close();
        // The writers are closed only after every path has been parsed, and all nineteen are
        // closed before the first join below. With an empty rootDir no writer exists, so the first
        // close throws NullPointerException, which run logs.
        accPntWriter.close();
        stlJunctionWriter.close();
        stlStopWriter.close();
        stlLinkWriter.close();
        virtualConnWriter.close();
        linkAttWriter.close();
        transitTransferWriter.close();
        transitGuidanceWriter.close();
        transitRunWriter.close();
        transitLineWriter.close();
        transitStrandWriter.close();
        transitSystemAtts.close();
        transitLineAtts.close();
        transitStopAtts.close();
        transitCompanyAtts.close();
        stlLineWriter.close();
        stlStrandWriter.close();
        stlLinkStrandWriter.close();
        
        // waiting for them if they have not finished yet
        try {
            // The writers are joined in a fixed order. join returns at once for a thread that has
            // already ended, so the order only decides which wait comes first, not how long the
            // whole wait takes.
            log.debug("joining " + transitStopWriter.getName());
            transitStopWriter.join();
            log.debug("joining " + accPntWriter.getName());
            accPntWriter.join();
            log.debug("joining " + stlJunctionWriter.getName());
            stlJunctionWriter.join();
            log.debug("joining " + stlStopWriter.getName());
            stlStopWriter.join();
            log.debug("joining " + stlLinkWriter.getName());
            stlLinkWriter.join();
            log.debug("joining " + virtualConnWriter.getName());
            virtualConnWriter.join();
            log.debug("joining " + linkAttWriter.getName());
            linkAttWriter.join();
            log.debug("joining " + transitTransferWriter.getName());
            transitTransferWriter.join();
            log.debug("joining " + transitGuidanceWriter.getName());
            transitGuidanceWriter.join();
            log.debug("joining " + transitRunWriter.getName());
            transitRunWriter.join();
            log.debug("joining " + transitLineWriter.getName());
            transitLineWriter.join();
            log.debug("joining " + transitStrandWriter.getName());
            transitStrandWriter.join();
            log.debug("joining " + stlLineWriter.getName());
            stlLineWriter.join();
            log.debug("joining " + stlStrandWriter.getName());
            stlStrandWriter.join();
            log.debug("joining " + transitSystemAtts.getName());
            transitSystemAtts.join();
            log.debug("joining " + transitLineAtts.getName());
            transitLineAtts.join();
            log.debug("joining " + transitStopAtts.getName());
            transitStopAtts.join();
            log.debug("joining " + transitCompanyAtts.getName());
            transitCompanyAtts.join();
            log.debug("joining " + stlLinkStrandWriter.getName());
            stlLinkStrandWriter.join();
        } catch (InterruptedException e) {
            // An interrupt skips the remaining joins, so some writers may still be running when
            // the completion message below is logged.
            log.error("Interruption while joining threads. Ingetrity of the installation at stake.", e);
        }
        // Only the first root path appears in the message, even when several paths were processed.
        log.info("Discover Cities data for "
                + (rootDir != null && rootDir.length != 0 ? rootDir[0] : "null")
                + " completly processd.");
    }
    
    /**
     * Creates and starts the database writer threads.
     * 
     * @throws SQLException
     */
    private void initWriters(File file) throws SQLException {
        //recognize delivery from filename
        String pack = file.getName();
        // When a delivery's last folder is mixedcase or uppercase, the parent folder gives the
        // package name. For example, /data/PKG1/uppercase gives PKG1, and /data/PKG1 gives PKG1
        // directly. A bare relative path such as "uppercase" has no parent, so getParentFile
        // returns null and this line throws NullPointerException.
        if (pack.equals("mixedcase") || pack.equals("uppercase")) {
            pack = file.getParentFile().getName();
        }
        
        // Each writer is started as soon as it is built, so all nineteen are running before the
        // first file is parsed; the parse methods add records to them while they run. A writer
        // added here must also be added to the close and join lists in loadXML and to
        // flushWriters.
        transitStopWriter = new TransitStopWriter(pack, map, writerThreads);
        transitStopWriter.start();
        accPntWriter = new AccessPointWriter(pack, map, writerThreads);
        accPntWriter.start();
        stlJunctionWriter = new STLJunctionWriter(pack, map, writerThreads);
        stlJunctionWriter.start();
        stlStopWriter = new STLStopWriter(pack, map, writerThreads);
        stlStopWriter.start();
        stlLinkWriter = new STLLinkWriter(pack, map, writerThreads);
        stlLinkWriter.start();
        virtualConnWriter = new VirtualConnectionWriter(pack, map, writerThreads);
        virtualConnWriter.start();
        linkAttWriter = new LinkAttWriter(pack, map, writerThreads);
        linkAttWriter.start();
        transitTransferWriter = new TransitTransferWriter(pack, map, writerThreads);
        transitTransferWriter.start();
        transitGuidanceWriter = new TransitGuidanceWriter(pack, map, writerThreads);
        transitGuidanceWriter.start();
        transitLineWriter = new TransitLineWriter(pack, map, writerThreads);
        transitLineWriter.start();
        transitRunWriter = new TransitRunWriter(pack, map, writerThreads);
        transitRunWriter.start();
        transitStrandWriter = new TransitStrandWriter(pack, map, writerThreads);
        transitStrandWriter.start();
        stlLinkStrandWriter = new STLLinkStrandWriter(pack, map, writerThreads);
        stlLinkStrandWriter.start();
        // The four GenericAttWriter instances differ only in the table name and key column passed
        // here. Each one receives pairs of name and value, keyed by the id that is given to
        // addGenericAttributes.
        transitSystemAtts = new GenericAttWriter(pack, map,
                                                 "TRANSIT_SYSTEM_ATTS",
                                                 "SYSTEM_ID", writerThreads);
        transitSystemAtts.start();
        transitLineAtts = new GenericAttWriter(pack, map, "TRANSIT_LINE_ATTS",
                                               "LINE_ID", writerThreads);
        transitLineAtts.start();
        transitStopAtts = new GenericAttWriter(pack, map, "TRANSIT_STOP_ATTS",
                                               "STOP_ID", writerThreads);
        transitStopAtts.start();
        transitCompanyAtts = new GenericAttWriter(pack, map,
                                                  "TRANSIT_COMPANY_ATTS",
                                                  "COMPANY_ID", writerThreads);
        transitCompanyAtts.start();
        stlLineWriter = new STLLineWriter(pack, map, writerThreads);
        stlLineWriter.start();
        stlStrandWriter = new STLStrandWriter(pack, map, writerThreads);
        stlStrandWriter.start();
    }

    /**
     * Parses an XML file, or recursively all XML files of a directory, and hands the features to the
     * writers.
     * 
     * @param file
     *                   The XML file or directory to read the data from
     * @throws IOException
     *                   Thrown if the file cannot be read
     * @throws XMLStreamException
     *                   Thrown if the XML cannot be parsed
     * @throws FactoryConfigurationError
     *                   Thrown if the parser cannot be created
     * @throws SQLException
     *                   Thrown if an error occured while communicating with the SQL layer
     */
    private void loadXMLFile(File file) throws IOException,
            XMLStreamException, FactoryConfigurationError, SQLException {
        // A null file can only arrive here through listFiles returning a null child. A root path
        // built from a string is never null.
        if (file == null) {
            throw new IOException("File does not exist!");
        } else if (!file.canRead()) {
            throw new IOException("File \"" + file.getAbsolutePath()
                    + "\" cannot be read!");
        } else {
            // Children are visited in the order listFiles returns them, and that order is not
            // fixed by the platform. The extension test uses the lower-cased name, so A.XML and
            // b.Xml.Gz are both picked up. Other files are skipped without a message, and every
            // subdirectory is entered, whatever its name.
            if (file.isDirectory()) {
                for (File childFile : file.listFiles()) {
                    String fiNm = childFile.getName().toLowerCase();
                    if (fiNm.endsWith(".xml") || fiNm.endsWith(".xml.gz")
                            || childFile.isDirectory()) {
                        loadXMLFile(childFile);
                    }
                }
            } else {
                // Each file starts with a flush, so the records of the previous file are pushed
                // before the next one is opened. For the first file the writers are still empty
                // when flushed.
                flushWriters();
                
                String fName = file.getAbsolutePath();
                log.info("reading file " + fName);
                // A path ending in .xml.gz is read through a GZIPInputStream, and anything else is
                // read as plain bytes. The field holds only the stream of the current file and is
                // replaced for the next one.
                currentFileInputStream = fName.endsWith(".xml.gz") ?
                        new BufferedInputStream(new GZIPInputStream(
                                                                    new FileInputStream(file))) :
                        new BufferedInputStream(new FileInputStream(file));
                // From here on, fName is the bare file name. That is the name the feature records
                // and log messages carry.
                fName = file.getName();
                
                // The reader decodes the stream as UTF-8 and starts before the first element. The
                // loop below acts on start and end tags and passes over text, comments and CDATA.
                XMLStreamReader parser = StAXUtils
                        .createXMLStreamReader(
                                               currentFileInputStream, "UTF-8");
                // company collects the data of one top-level company of this file; a new one starts
                // after each transitCompany. sys stays null until the first transitSystem has been
                // read.
                TransitCompany company = new TransitCompany();
                TransitSystem sys = null;
                
                // This loop sees only the elements that no parse method has consumed. Most parse
                // methods read to the end tag of their feature, so nested elements do not come
                // back here. Branches without such a loop, for discoverCities, linkAtt and
                // transitGuidance, let their children reach this switch again.
                int xmlEvent;
                while (parser.hasNext()) {
                    xmlEvent = parser.next();
                    switch (xmlEvent) {
                        // Only the end of a transitCompany is acted on; it starts a new, empty
                        // company. Every other end tag, including the root's, is passed over.
                        case XMLStreamConstants.END_ELEMENT:
                            if ("transitCompany".equals(parser.getLocalName())) {
                                company = new TransitCompany();
                            }
                            break;
                        case XMLStreamConstants.CHARACTERS:
                        case XMLStreamConstants.COMMENT:
                        case XMLStreamConstants.END_DOCUMENT:
                        case XMLStreamConstants.CDATA:
                            //just go on...
                            break;
                        // Dispatch goes first by the first letter of the local name, in either
                        // case, and then by exact name. A name that starts with another letter
                        // reaches the inner default branch, where it is logged and ignored.
                        default:
                            switch (parser.getLocalName().charAt(0)) {
                                case 'A':
                                case 'a':
                                    // A top-level accessPoint is parsed and written by
                                    // parseAccessPoint, which reads up to its end tag.
                                    if ("accessPoint".equals(parser.getLocalName())) {
                                        parseAccessPoint(parser, fName);
                                    } else {
                                        log.error("Unkown element \""
                                                + parser.getLocalName() + "\" at "
                                                + parser.getLocation().getLineNumber()
                                                + " in file " + fName);
                                    }
                                    break;
                                case 'C':
                                case 'c':
                                    if ("crosswalk".equals(parser.getLocalName())) {
                                        // The crosswalk takes its ids, ramp flag and type from
                                        // attributes. The ids must be plain integers: parseLong
                                        // throws NumberFormatException otherwise, nothing here
                                        // catches it, and the load ends.
                                        Crosswalk cross = new Crosswalk();
                                        cross.filePath = fName;
                                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                                            String attName = parser
                                                    .getAttributeLocalName(i);
                                            if ("firstLinkPvid".equals(attName)) {
                                                cross.firstLinkPVID = Long
                                                        .parseLong(parser
                                                                .getAttributeValue(i));
                                            } else if ("secondLinkPvid"
                                                    .equals(attName)) {
                                                cross.secondLinkPvid = Long
                                                        .parseLong(parser
                                                                .getAttributeValue(i));
                                            } else if ("nodePvid".equals(attName)) {
                                                cross.nodePvid = Long.parseLong(parser
                                                        .getAttributeValue(i));
                                            } else if ("curbRamp".equals(attName)) {
                                                // parseBoolean returns true only for "true" in any
                                                // case. A value such as "yes" or "1" is therefore
                                                // stored as false.
                                                cross.curbRamp = Boolean
                                                        .parseBoolean(parser
                                                                .getAttributeValue(i));
                                            } else if ("crosswalkType"
                                                    .equals(attName)) {
                                                cross.crosswalkType = parser
                                                        .getAttributeValue(i);
                                            } else {
                                                // An unknown attribute is reported to both the log
                                                // and standard error and then ignored, and parsing
                                                // of the crosswalk continues.
                                                String msg = "Unknown Attribute on crosswalk: "
                                                        + attName
                                                        + " value: "
                                                        + parser.getAttributeValue(i);
                                                log.error(msg);
                                                System.err.println(msg);
                                            }
                                        }
                                        
                                        // Reads up to the crosswalk's end tag, so its children do
                                        // not reach the top-level dispatch. Of those children only
                                        // signage is read; the two corner flags come from its
                                        // attributes.
                                        while (parser.hasNext()) {
                                            int res = parser.next();
                                            if (res == XMLStreamConstants.END_ELEMENT
                                                    && "crosswalk".equals(parser
                                                            .getLocalName())) {
                                                break;
                                            }
                                            
                                            switch (res) {
                                                case XMLStreamConstants.END_ELEMENT:
                                                case XMLStreamConstants.CHARACTERS:
                                                case XMLStreamConstants.COMMENT:
                                                case XMLStreamConstants.END_DOCUMENT:
                                                case XMLStreamConstants.CDATA:
                                                    break;
                                                default:
                                                    if ("signage".equals(parser
                                                            .getLocalName())) {
                                                        for (int i = 0; i < parser
                                                                .getAttributeCount(); i++) {
                                                            String attName = parser
                                                                    .getAttributeLocalName(i);
                                                            if ("firstLinkCorner"
                                                                    .equals(attName)) {
                                                                cross.signFirstLinkCorner = Boolean
                                                                        .parseBoolean(parser
                                                                                .getAttributeValue(i));
                                                            } else if ("secondLinkCorner"
                                                                    .equals(attName)) {
                                                                cross.signSecondLinkCorner = Boolean
                                                                        .parseBoolean(parser
                                                                                .getAttributeValue(i));
                                                            }
                                                        }
                                                    }
                                                    break;
                                            }
                                        }
                                    } else {
                                        log.error("Unkown element \""
                                                + parser.getLocalName() + "\" at "
                                                + parser.getLocation().getLineNumber()
                                                + " in file " + fName);
                                    }
                                    break;
                                case 'D':
                                case 'd':
                                    // The root element announces its schema through a substring of
                                    // schemaLocation. The tests run in this order: 2.3.2, 2.3.3,
                                    // then 2.4 or 2_4. A location that matches none of them leaves
                                    // schemaVersion as it was. That is -1 for the first file, and
                                    // otherwise the version of an earlier file, because the field
                                    // is never reset.
                                    if ("discoverCities".equals(parser
                                            .getLocalName())) {
                                        for (int i = 0; i < parser
                                                .getAttributeCount(); i++) {
                                            if ("schemaLocation"
                                                    .equals(parser
                                                            .getAttributeLocalName(i))) {
                                                if (parser.getAttributeValue(i)
                                                        .indexOf("2.3.2") != -1) {
                                                    schemaVersion = SCHEMA_232;
                                                } else if (parser.getAttributeValue(i)
                                                        .indexOf("2.3.3") != -1) {
                                                    schemaVersion = SCHEMA_233;
                                                } else if (parser.getAttributeValue(i)
                                                        .indexOf("2.4") != -1) {
                                                    schemaVersion = SCHEMA_240;
                                                } else if (parser.getAttributeValue(i)
                                                        .indexOf("2_4") != -1) {
                                                    schemaVersion = SCHEMA_240;
                                                }
                                            }
                                        }
                                    } else {
                                        log.error("Unkown element \""
                                                + parser.getLocalName() + "\" at "
                                                + parser.getLocation().getLineNumber()
                                                + " in file " + fName);
                                    }
                                    break;
                                case 'L':
                                case 'l':
                                    // A linkAtt is written only when at least one of
                                    // sidewalkLocation, stairLocation, gradeDirection or
                                    // streetLight is present. linkPvid and pedestrianCoverage on
                                    // their own do not count, and such an element is dropped
                                    // without a message.
                                    if ("linkAtt".equals(parser.getLocalName())) {
                                        LinkAtt linkAtt = new LinkAtt();
                                        
                                        boolean hasInformation = false;
                                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                                            String attName = parser.getAttributeLocalName(i);
                                            if ("linkPvid".equals(attName)) {
                                                linkAtt.linkPvid = Long.parseLong(parser.getAttributeValue(i));
                                            } else if ("pedestrianCoverage".equals(attName)) {
                                                linkAtt.pedestrianCoverage = parser.getAttributeValue(i);
                                            } else if ("sidewalkLocation".equals(attName)) {
                                                // The location is stored as the constant's position
                                                // in PathLocation; for example, LEFT_RIGHT gives 3.
                                                // Reordering that enum therefore changes the stored
                                                // values. A value that names no constant makes
                                                // valueOf throw IllegalArgumentException, which
                                                // nothing here catches, so the load ends.
                                                linkAtt.sidewalkLocation = PathLocation.valueOf(parser.getAttributeValue(i)).ordinal();
                                                hasInformation = true;
                                            } else if ("stairLocation".equals(attName)) {
                                                linkAtt.stairLocation = PathLocation.valueOf(parser.getAttributeValue(i)).ordinal();
                                                hasInformation = true;
                                            } else if ("gradeDirection".equals(attName)) {
                                                linkAtt.gradeDirection = parser.getAttributeValue(i);
                                                hasInformation = true;
                                            } else if ("streetLight".equals(attName)) {
                                                linkAtt.streetLight = Boolean.parseBoolean(parser.getAttributeValue(i));
                                                hasInformation = true;
                                            } else {
                                                String msg = "Unknown Attribute on linkAtt: "
                                                        + attName
                                                        + " value: "
                                                        + parser.getAttributeValue(i);
                                                log.error(msg);
                                                System.err.println(msg);
                                            }
                                        }
                                        if (hasInformation) {
                                            linkAttWriter.addLinkAtt(linkAtt);
                                        }
                                    } else {
                                        log.error("Unkown element \""
                                                + parser.getLocalName() + "\" at "
                                                + parser.getLocation().getLineNumber()
                                                + " in file " + fName);
                                    }
                                    break;
                                case 'S':
                                case 's':
                                    // The STL block is read here up to its end tag. Only start
                                    // tags are examined, and each recognised feature reads its own
                                    // subtree before the loop looks at the next element.
                                    if ("STL".equals(parser.getLocalName())) {
                                        while (parser.hasNext()) {
                                            int res = parser.next();
                                            if (res == XMLStreamConstants.END_ELEMENT
                                                    && "STL".equals(parser
                                                            .getLocalName())) {
                                                break;
                                            }
                                            
                                            switch (res) {
                                                case XMLStreamConstants.END_ELEMENT:
                                                case XMLStreamConstants.CHARACTERS:
                                                case XMLStreamConstants.COMMENT:
                                                case XMLStreamConstants.END_DOCUMENT:
                                                case XMLStreamConstants.CDATA:
                                                    continue;
                                                default:
                                                    break;
                                            }
                                            
                                            if ("STLJunction".equals(parser
                                                    .getLocalName())) {
                                                // The junction id comes from the gml id attribute
                                                // that DICITags.QN_GML_ID names. Three nextTag calls
                                                // and one next move from the junction's start tag to
                                                // the text of its position, so the input must have
                                                // exactly that nesting.
                                                String stlId = parser
                                                        .getAttributeValue(DICITags.QN_GML_ID
                                                                .getNamespaceURI(),
                                                                           DICITags.QN_GML_ID
                                                                   .getLocalPart());
                                                //skip to pointProperties
                                                parser.nextTag();
                                                parser.nextTag();
                                                parser.nextTag();
                                                parser.next();
                                                String pos = parser.getText();
                                                // The position is two numbers separated by a single
                                                // space. Each is multiplied by 100000 and cast to
                                                // int, which drops any remaining fraction toward
                                                // zero. For example, "52.5 13.25" gives 5250000 and
                                                // 1325000, passed in that order. An empty text
                                                // writes nothing for this junction.
                                                if (pos != null && pos.length() != 0) {
                                                    String[] posYX = pos
                                                            .split(" ");
                                                    stlJunctionWriter
                                                            .addSTLJunction(
                                                                            stlId,
                                                                            (int) (Double
                                                                                    .parseDouble(posYX[0]) * 100000.0),
                                                                            (int) (Double
                                                                                    .parseDouble(posYX[1]) * 100000.0));
                                                }
                                            } else if ("STLStop".equals(parser
                                                    .getLocalName())) {
                                                // The stop keeps the file name and the line of its
                                                // start tag, so later reports can point back to the
                                                // source.
                                                STLStop stop = new STLStop();
                                                stop.filePath = fName;
                                                stop.lineNumber = parser
                                                        .getLocation()
                                                        .getLineNumber();
                                                stop.setStlStopId(parser
                                                        .getAttributeValue(DICITags.QN_GML_ID
                                                                .getNamespaceURI(),
                                                                           DICITags.QN_GML_ID
                                                                   .getLocalPart()));
                                                
                                                // Only start tags inside the stop are examined, and
                                                // the loop ends at the STLStop end tag. Any start
                                                // tag without a branch below is passed over without
                                                // a message.
                                                while (parser.hasNext()) {
                                                    res = parser.next();
                                                    if (res == XMLStreamConstants.END_ELEMENT
                                                            && "STLStop"
                                                                    .equals(parser
                                                                            .getLocalName())) {
                                                        break;
                                                    }
                                                    
                                                    if (res != XMLStreamConstants.START_ELEMENT) {
                                                        continue;
                                                    }
                                                    
                                                    String elmName = parser
                                                            .getLocalName();
                                                    if ("StopName"
                                                            .equals(elmName)) {
                                                        // StopName and StopId read the event right after the
                                                        // start tag as text. An empty element's next event
                                                        // is its own end tag, and getText then throws
                                                        // IllegalStateException, which nothing here catches.
                                                        parser.next();
                                                        stop.setStopName(parser
                                                                .getText());
                                                    } else if ("StopId"
                                                            .equals(elmName)) {
                                                        parser.next();
                                                        stop.setStlStopID2(parser
                                                                .getText());
                                                    } else if ("ActualLocation"
                                                            .equals(elmName)) {
                                                        // ActualLocation holds one wrapper element and then
                                                        // the position text. The two numbers are kept as
                                                        // doubles, unlike the scaled integers stored for
                                                        // junctions.
                                                        parser.nextTag();
                                                        parser.next();
                                                        String pos = parser
                                                                .getText();
                                                        if (pos != null && pos.length() != 0) {
                                                            String[] posYX = pos
                                                                    .split(" ");
                                                            double[] coordsYX = new double[] {
                                                                    Double.parseDouble(posYX[0]),
                                                                    Double.parseDouble(posYX[1]) };
                                                            stop.setCoordsYX(coordsYX);
                                                        }
                                                    } else if ("JunctionRef"
                                                            .equals(elmName)) {
                                                        // The junction reference is the first attribute of
                                                        // JunctionRef's child element. A leading '#' is
                                                        // removed, so "#J1" becomes "J1". A value without
                                                        // the '#' is logged and still added unchanged.
                                                        parser.nextTag();
                                                        String juncId = parser
                                                                .getAttributeValue(0);
                                                        
                                                        if (juncId != null
                                                                && juncId
                                                                        .charAt(0) == '#') {
                                                            juncId = juncId
                                                                    .substring(1);
                                                        } else {
                                                            log.warn("Unknown element int Junction_ref: \""
                                                                    + parser.getLocalName()
                                                                    + "\" at "
                                                                    + parser.getLocation()
                                                                            .getLineNumber()
                                                                    + " in file "
                                                                    + fName);
                                                        }
                                                        stop.addJunction(juncId);
                                                    }
                                                }
                                                //end of STLStop parsing
                                                
                                                stlStopWriter.addSTLStop(stop);
                                            } else if ("STLLink"
                                                    .equals(parser
                                                            .getLocalName())) {
                                                
                                                // parseSTLLink reads up to the STLLink end tag and
                                                // writes the link itself.
                                                parseSTLLink(parser, fName);
                                            } else if ("STLStrand"
                                                    .equals(parser
                                                            .getLocalName())) {
                                                
                                                // The strand records its file name and start line.
                                                // Its id comes from an attribute whose local name is
                                                // id in any case, and its action from the attribute
                                                // action.
                                                STLStrand strand = new STLStrand();
                                                strand.fileName = fName;
                                                strand.lineNumber = parser
                                                        .getLocation()
                                                        .getLineNumber();
                                                for (int i = 0; i < parser
                                                        .getAttributeCount(); i++) {
                                                    if ("id"
                                                            .equalsIgnoreCase(parser
                                                                    .getAttributeLocalName(i))) {
                                                        strand.gmlId = parser
                                                                .getAttributeValue(i);
                                                    } else if ("action"
                                                            .equals(parser
                                                                    .getAttributeLocalName(i))) {
                                                        strand.action = parser
                                                                .getAttributeValue(i);
                                                    }
                                                }
                                                
                                                // The loop ends at the strand's end tag, or at the
                                                // STL end tag if the parser meets that first.
                                                while (parser.hasNext()) {
                                                    int xmlRes = parser.next();
                                                    if (xmlRes == XMLStreamConstants.END_ELEMENT
                                                            && ("STLStrand"
                                                                    .equals(parser
                                                                            .getLocalName()) || "STL"
                                                                    .equals(parser
                                                                            .getLocalName()))) {
                                                        break;
                                                    }
                                                    
                                                    switch (xmlRes) {
                                                        case XMLStreamConstants.END_ELEMENT:
                                                        case XMLStreamConstants.CHARACTERS:
                                                        case XMLStreamConstants.COMMENT:
                                                        case XMLStreamConstants.END_DOCUMENT:
                                                        case XMLStreamConstants.CDATA:
                                                            continue;
                                                        default:
                                                            break;
                                                    }
                                                    
                                                    if ("StrandName"
                                                            .equals(parser
                                                                    .getLocalName())) {
                                                        parser.next();
                                                        strand.strandName = parser
                                                                .getText();
                                                    } else if ("strandId"
                                                            .equals(parser
                                                                    .getLocalName())) {
                                                        parser.next();
                                                        // strandId must be a plain integer. A
                                                        // NumberFormatException here is not caught and ends
                                                        // the load.
                                                        strand.strandId = Long
                                                                .parseLong(parser
                                                                        .getText());
                                                    } else if ("STLStopReferenceList"
                                                            .equals(parser
                                                                    .getLocalName())) {
                                                        
                                                        while (parser
                                                                .hasNext()) {
                                                            int xmlRes2 = parser
                                                                    .next();
                                                            if (xmlRes2 == XMLStreamConstants.END_ELEMENT
                                                                    && ("STLStrand"
                                                                            .equals(parser
                                                                                    .getLocalName())
                                                                            || "STLStopReferenceList"
                                                                                    .equals(parser
                                                                                            .getLocalName()) || "STL"
                                                                                .equals(parser
                                                                                        .getLocalName()))) {
                                                                break;
                                                            }
                                                            
                                                            switch (xmlRes2) {
                                                                case XMLStreamConstants.END_ELEMENT:
                                                                case XMLStreamConstants.CHARACTERS:
                                                                case XMLStreamConstants.COMMENT:
                                                                case XMLStreamConstants.END_DOCUMENT:
                                                                case XMLStreamConstants.CDATA:
                                                                    continue;
                                                                default:
                                                                    break;
                                                            }
                                                            
                                                            if ("STLStopReference"
                                                                    .equals(parser
                                                                            .getLocalName())) {
                                                                
                                                                // Each stop reference names its stop in the first
                                                                // attribute of its child element, and the number
                                                                // after the last underscore is kept. For example,
                                                                // "stop_12_345" gives 345. A value with no
                                                                // underscore is parsed whole, since lastIndexOf
                                                                // returns -1 and substring(0) is the full string.
                                                                // Unlike in parseStrandReferenceList23, a
                                                                // non-numeric tail is not caught here.
                                                                parser.nextTag();
                                                                String idStopRef = parser
                                                                        .getAttributeValue(0);
                                                                int start = idStopRef
                                                                        .lastIndexOf('_');
                                                                strand.stlStopReferenceList
                                                                        .add(Long.parseLong(idStopRef
                                                                                .substring(start + 1)));
                                                            }
                                                        }
                                                    } else if ("STLLinkReferenceList"
                                                            .equals(parser
                                                                    .getLocalName())) {
                                                        
                                                        // The link references go into the strand's own list.
                                                        // The helper stops at the end of the list, of the
                                                        // strand, or of STL.
                                                        parseLinkReferenceList23(parser,
                                                                                 strand.stlLinkReferenceList);
                                                    }
                                                }
                                                // The strand is written after its subtree ends,
                                                // together with both reference lists collected
                                                // above.
                                                stlStrandWriter
                                                        .addStrand(strand);
                                            } else if ("STLLine"
                                                    .equals(parser
                                                            .getLocalName())) {
                                                
                                                // A line records its file and start line, the same
                                                // way a stop does. Its action and id attributes are
                                                // kept, and any other attribute is only logged.
                                                STLLine line = new STLLine();
                                                line.fileName = fName;
                                                line.lineNumber = parser
                                                        .getLocation()
                                                        .getLineNumber();
                                                for (int i = 0; i < parser
                                                        .getAttributeCount(); i++) {
                                                    if ("action"
                                                            .equals(parser
                                                                    .getAttributeLocalName(i))) {
                                                        line.action = parser
                                                                .getAttributeValue(i);
                                                    } else if ("id"
                                                            .equals(parser
                                                                    .getAttributeLocalName(i))) {
                                                        line.gmlId = parser
                                                                .getAttributeValue(i);
                                                    } else {
                                                        log.warn("Unknown attribute for STLLine in file "
                                                                + fName
                                                                + " line "
                                                                + parser.getLocation()
                                                                        .getLineNumber()
                                                                + " Att Name: "
                                                                + parser.getAttributeLocalName(i)
                                                                + " att Value: "
                                                                + parser.getAttributeValue(i));
                                                    }
                                                }
                                                
                                                while (parser.hasNext()) {
                                                    int xmlRes = parser.next();
                                                    if (xmlRes == XMLStreamConstants.END_ELEMENT
                                                            && ("STLLine"
                                                                    .equals(parser
                                                                            .getLocalName()) || "STL"
                                                                    .equals(parser
                                                                            .getLocalName()))) {
                                                        break;
                                                    }
                                                    
                                                    switch (xmlRes) {
                                                        case XMLStreamConstants.END_ELEMENT:
                                                        case XMLStreamConstants.CHARACTERS:
                                                        case XMLStreamConstants.COMMENT:
                                                        case XMLStreamConstants.END_DOCUMENT:
                                                        case XMLStreamConstants.CDATA:
                                                            continue;
                                                        default:
                                                            break;
                                                    }
                                                    
                                                    String elmName = parser
                                                            .getLocalName();
                                                    // lineId, featureType, colourKey and DashColourKey
                                                    // are matched in any case, and LineName only
                                                    // exactly. lineId and featureType must be plain
                                                    // integers, because Long.parseLong throws on
                                                    // anything else.
                                                    if ("lineId".equalsIgnoreCase(elmName)) {
                                                        parser.next();
                                                        line.lineId = Long
                                                                .parseLong(parser
                                                                        .getText());
                                                    } else if ("LineName"
                                                            .equals(elmName)) {
                                                        parser.next();
                                                        line.lineName = parser
                                                                .getText();
                                                    } else if ("featureType".equalsIgnoreCase(elmName)) {
                                                        parser.next();
                                                        line.featureType = Long
                                                                .parseLong(parser
                                                                        .getText());
                                                    } else if ("colourKey".equalsIgnoreCase(elmName)) {
                                                        parser.next();
                                                        line.colourKey = parser
                                                                .getText();
                                                    } else if ("DashColourKey".equalsIgnoreCase(elmName)) {
                                                        parser.next();
                                                        line.dashColourKey = parser
                                                                .getText();
                                                    } else if ("STLStrandReferenceList".equals(elmName)) {
                                                        
                                                        // A line's strand and link references are stored as
                                                        // the numbers after the last underscore of each
                                                        // reference id, as the two list helpers below show.
                                                        parseStrandReferenceList23(parser,
                                                                                   line.stlStrandReferenceList);
                                                    } else if ("STLLinkReferenceList".equals(elmName)) {
                                                        parseLinkReferenceList23(parser,
                                                                                 line.stlLinkReferenceList);
                                                    }
                                                }
                                                //end of STLLine parsing
                                                
                                                stlLineWriter.addSTLLine(line);
                                            } else if ("boundedBy".equals(parser.getLocalName())
                                                    || "Envelope".equals(parser.getLocalName())
                                                    || "lowerCorner".equals(parser.getLocalName())
                                                    || "upperCorner".equals(parser.getLocalName())
                                                    || "featureMembers".equals(parser.getLocalName())) {
                                                // envelope and container elements carry no data
                                            } else {
                                                // Any other element directly inside STL is logged as
                                                // an empty feature member. Its children then arrive
                                                // one by one in this same loop, and each of them is
                                                // logged the same way unless it matches a name
                                                // above.
                                                log.warn("empty gml:featureMember \""
                                                        + parser.getLocalName()
                                                        + "\" at "
                                                        + parser.getLocation()
                                                                .getLineNumber()
                                                        + " in file " + fName);
                                            }
                                        }
                                        //end of processing the STL track
                                    } else {
                                        log.warn("unkown element \""
                                                + parser.getLocalName() + "\" in line "
                                                + parser.getLocation().getLineNumber()
                                                + " in file " + fName);
                                    }
                                    break;
                                case 'T':
                                case 't':
                                    if ("transitStop".equals(parser.getLocalName())) {
                                        TransitStop trStop = null;
                                        // The stop parser is chosen by the schema version found so
                                        // far. 2.3.2 and 2.3.3 each have their own parser; every
                                        // other value, including -1 when no schemaLocation has
                                        // matched, uses the 2.4 parser.
                                        switch (schemaVersion) {
                                            case SCHEMA_232:
                                                trStop = parseTransitStop232(parser,
                                                                             fName);
                                                break;
                                            case SCHEMA_233:
                                                trStop = parseTransitStop233(parser,
                                                                             fName);
                                                break;
                                            default:
                                                trStop = parseTransitStop24(parser,
                                                                            fName);
                                                break;
                                        }
                                        
                                        transitStopWriter.addTransitStop(trStop);
                                        // Stop generic attributes are keyed by pvid, not by the
                                        // stop id. A stop that failed to parse (null) has none.
                                        if (trStop != null) {
                                            transitStopAtts
                                                    .addGenericAttributes(trStop.genericAttributes,
                                                                          trStop.pvid);
                                        }
                                    } else if ("transitTransfer".equals(parser.getLocalName())) {
                                        parseTransitTransfer(parser);
                                    } else if ("transitGuidance".equals(parser.getLocalName())) {
                                        // The slots hold, in order, the guidance id, access point
                                        // id, stop id and platform id. A missing attribute leaves
                                        // its slot at 0. StopId is matched in any case, and other
                                        // attributes are ignored here without a message.
                                        long[] transGui = new long[4];
                                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                                            if ("transitGuidanceId".equals(parser.getAttributeLocalName(i))) {
                                                transGui[0] = Long.parseLong(parser.getAttributeValue(i));
                                            } else if ("accessPointId".equals(parser.getAttributeLocalName(i))) {
                                                transGui[1] = Long.parseLong(parser.getAttributeValue(i));
                                            } else if ("StopId".equalsIgnoreCase(parser.getAttributeLocalName(i))) {
                                                transGui[2] = Long.parseLong(parser.getAttributeValue(i));
                                            } else if ("platformId".equals(parser.getAttributeLocalName(i))) {
                                                transGui[3] = Long.parseLong(parser.getAttributeValue(i));
                                            }
                                        }
                                        transitGuidanceWriter.addTransitGuidance(transGui);
                                    } else if ("transitCompany".equals(parser.getLocalName())) {
                                        
                                        company = parseTransitCompany(parser, company, sys, fName);
                                        // The company's end tag was read inside parseTransitCompany
                                        // and never reaches the END_ELEMENT case above, so the next
                                        // company starts here.
                                        company = new TransitCompany();
                                    } else if ("transitSystem".equals(parser.getLocalName())) {
                                        // A transitSystem may carry its own schemaLocation. That
                                        // value overrides the version for the rest of this file
                                        // and for later files.
                                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                                            if ("schemaLocation".equals(parser.getAttributeLocalName(i))) {
                                                if (parser.getAttributeValue(i).indexOf("2.3.2") != -1) {
                                                    schemaVersion = SCHEMA_232;
                                                } else if (parser.getAttributeValue(i).indexOf("2.3.3") != -1) {
                                                    schemaVersion = SCHEMA_233;
                                                } else if (parser.getAttributeValue(i).indexOf("2.4") != -1) {
                                                    schemaVersion = SCHEMA_240;
                                                } else if (parser.getAttributeValue(i).indexOf("2_4") != -1) {
                                                    schemaVersion = SCHEMA_240;
                                                }
                                            }
                                        }
                                        // Only 2.3.2 systems use parseTransitSystem23; 2.3.3, 2.4
                                        // and -1 all use the 2.4 parser. This split differs from
                                        // the one used for transit stops, where 2.3.3 has a parser
                                        // of its own.
                                        switch (schemaVersion) {
                                            case SCHEMA_232:
                                                sys = parseTransitSystem23(parser, fName, company);
                                                break;
                                            default:
                                                sys = parseTransitSystem24(parser, fName, company);
                                                break;
                                        }
                                        // The system's generic attributes are written keyed by
                                        // systemId, which stays at its default when the attribute
                                        // is absent. sys is then kept, so a transitCompany that
                                        // follows passes it on to its lines.
                                        transitSystemAtts.addGenericAttributes(sys.genericAtts, sys.systemId);
                                    } else {
                                        log.warn("unkown element \""
                                                + parser.getLocalName() + "\" in line "
                                                + parser.getLocation().getLineNumber()
                                                + " in file " + fName);
                                    }
                                    break;
                                case 'V':
                                case 'v':
                                    if ("virtualConnection".equals(parser.getLocalName())) {
                                        parseVirtualConnection23(parser, fName);
                                    } else {
                                        log.warn("unkown element \""
                                                + parser.getLocalName() + "\" in line "
                                                + parser.getLocation().getLineNumber()
                                                + " in file " + fName);
                                    }
                                    break;
                                default:
                                    // A name whose first letter has no branch above is logged with
                                    // its line. Its children still arrive in this loop and are
                                    // dispatched one by one.
                                    log.warn("unkown element \""
                                            + parser.getLocalName() + "\" in line "
                                            + parser.getLocation().getLineNumber()
                                            + " in file " + fName);
                                    break;
                            }
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Reads the strand references of an STLStrandReferenceList into the given list.
     */
    private void parseStrandReferenceList23(XMLStreamReader parser,
            ArrayList<Long> strandReferenceList) throws XMLStreamException {
        // Reads strand references up to the end of the list, or of the enclosing STLLine or STL.
        // Each reference's id is the first attribute of its child element, and the part after the
        // last underscore is parsed. For example, "strand_7" adds 7. A non-numeric tail is logged
        // and skipped, so the list can be shorter than the number of references in the file.
        while (parser.hasNext()) {
            int xmlRes2 = parser.next();
            if (xmlRes2 == XMLStreamConstants.END_ELEMENT
                    && ("STLLine".equals(parser.getLocalName())
                            || "STLStrandReferenceList".equals(parser
                                    .getLocalName()) || "STL"
                                .equals(parser.getLocalName()))) {
                break;
            }
            
            switch (xmlRes2) {
                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.COMMENT:
                case XMLStreamConstants.END_DOCUMENT:
                case XMLStreamConstants.CDATA:
                    continue;
                default:
                    break;
            }
            
            if ("STLStrandReference".equals(parser.getLocalName())) {
                parser.nextTag();
                String idStrandRef = parser.getAttributeValue(0);
                try {
                    int start = idStrandRef.lastIndexOf('_');
                    strandReferenceList.add(Long.parseLong(idStrandRef
                            .substring(start + 1)));
                } catch (NumberFormatException e) {
                    log.error("Cannot parse stop id for Strand", e);
                }
            }
        }
    }
    
    /**
     * Reads the link references of an STLLinkReferenceList into the given list.
     */
    private void parseLinkReferenceList23(XMLStreamReader parser,
            ArrayList<Long> linkReferenceList) throws XMLStreamException {
        // Uses the same scheme for link references; for example, "lnk_42" adds 42. It also stops
        // at an STLStrand end tag, which lets it serve both strands and lines.
        while (parser.hasNext()) {
            int xmlRes2 = parser.next();
            if (xmlRes2 == XMLStreamConstants.END_ELEMENT
                    && ("STLLine".equals(parser.getLocalName())
                            || "STLLinkReferenceList".equals(parser
                                    .getLocalName())
                            || "STLStrand".equals(parser.getLocalName()) || "STL"
                                .equals(parser.getLocalName()))) {
                break;
            }
            
            switch (xmlRes2) {
                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.COMMENT:
                case XMLStreamConstants.END_DOCUMENT:
                case XMLStreamConstants.CDATA:
                    continue;
                default:
                    break;
            }
            
            if ("STLLinkReference".equals(parser.getLocalName())) {
                parser.nextTag();
                String idLinkRef = parser.getAttributeValue(0);
                try {
                    int start = idLinkRef.lastIndexOf('_');
                    linkReferenceList.add(Long.parseLong(idLinkRef
                            .substring(start + 1)));
                } catch (NumberFormatException e) {
                    log.error("Cannot parse stop id for link reference list ",
                              e);
                }
            }
        }
    }
    
    /**
     * Parses the XML tree of one Virtual Connection
     * 
     * @param parser
     *                   The parser instance
     * @param fName
     *                   The file name - for error reporting
     * @throws XMLStreamException
     *                   An exception could occur while navigating the XML tree.
     */
    private void parseVirtualConnection23(XMLStreamReader parser, String fName)
            throws XMLStreamException {
        // The record is created with the line of the start tag and the file name before any
        // attribute is read.
        VirtualConnection virtConn = new VirtualConnection(parser
                .getLocation().getLineNumber(), fName);
        
        //parse XML attributes as needed
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            // Each attribute is parsed in its own try block. A malformed node id is logged, shown
            // in a dialog when a display exists, and left unset; the connection is still read and
            // written.
            try {
                String attName = parser.getAttributeLocalName(i);
                // Node ids are trimmed before parsing, so " 123 " is read as 123.
                if ("firstNodePvid".equals(attName)) {
                    virtConn.frNodePVID = Long.parseLong(parser.getAttributeValue(i)
                            .trim());
                } else if ("secondNodePvid".equals(attName)) {
                    virtConn.toNodePVID = Long.parseLong(parser.getAttributeValue(i)
                            .trim());
                }
            } catch (Exception e) {
                String msg = "Malformed virtual connection in " + fName
                        + " at " + parser.getLocation().getLineNumber();
                log.error(msg, e);
                if (!GraphicsEnvironment.isHeadless())
                    JOptionPane.showMessageDialog(null, msg, "Error",
                                                  JOptionPane.ERROR_MESSAGE);
            }
        }
        
        // Children are read up to the virtualConnection end tag. Only virtualConnectionAttribution
        // is understood, and its attributes fill the remaining fields.
        while (parser.hasNext()) {
            int res = parser.next();
            if (res == XMLStreamConstants.END_ELEMENT
                    && "virtualConnection".equals(parser.getLocalName())) {
                break;
            }
            
            switch (res) {
                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.COMMENT:
                case XMLStreamConstants.END_DOCUMENT:
                case XMLStreamConstants.CDATA:
                    continue;
                default:
                    break;
            }
            
            if ("virtualConnectionAttribution".equals(parser.getLocalName())) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String attName = parser.getAttributeLocalName(i);
                    if ("connectionType".equals(attName)) {
                        virtConn.connectionType = parser.getAttributeValue(i);
                    } else if ("connectionLocation".equals(attName)) {
                        virtConn.connectionLocation = parser
                                .getAttributeValue(i);
                    } else if ("stairsTraversal".equals(attName)) {
                        // stairsTraversal and streetLight are true only for the text "true" in any
                        // case; every other string yields false.
                        virtConn.stairsTraversal = Boolean.parseBoolean(parser
                                .getAttributeValue(i));
                    } else if ("connectionAccessRestriction"
                            .equals(attName)) {
                        virtConn.accessRestriction = parser
                                .getAttributeValue(i);
                    } else if ("streetLight".equals(attName)) {
                        virtConn.streetLight = Boolean.parseBoolean(parser
                                .getAttributeValue(i));
                    } else if ("grade".equals(attName)) {
                        virtConn.grade = parser.getAttributeValue(i);
                    } else if ("directionOfTravel".equals(attName)) {
                        virtConn.directionOfTravel = parser
                                .getAttributeValue(i);
                    } else {
                        log.warn("unkown attribute \"" + attName
                                + "\" in line "
                                + parser.getLocation().getLineNumber()
                                + " in file " + fName);
                    }
                }
            } else {
                // Any other child element is logged. Its own children then reach this loop as well
                // and are logged the same way.
                log.warn("unkown attribute \"" + parser.getLocalName()
                        + "\" in line "
                        + parser.getLocation().getLineNumber() + " in file "
                        + fName);
            }
        }
        
        // The connection is handed to its writer in every case, even when some attributes failed
        // to parse.
        virtualConnWriter.addVirtualConnection(virtConn);
    }
    
    /**
     * Collects every name of a names element by calling parseNameType23 for each child start tag.
     * It stops at the end of names, or of headSign when the list sits inside one. For example, a
     * names element with two name children, each holding one non-empty Text, gives two entries.
     */
    private ArrayList<Name> parseNames240(XMLStreamReader parser)
            throws XMLStreamException {
        ArrayList<Name> names = new ArrayList<Name>();
        
        while (parser.hasNext()) {
            int res = parser.next();
            if (res == XMLStreamConstants.END_ELEMENT
                    && ("names".equals(parser.getLocalName()) || "headSign"
                            .equals(parser.getLocalName()))) {
                break;
            }
            
            // Only start tags lead to a call to parseNameType23. Text, comments and stray end tags
            // between the children are passed over.
            switch (res) {
                case XMLStreamConstants.START_ELEMENT:
                    break;
                default:
                    continue;
            }
            names.addAll(parseNameType23(parser));
        }
        
        return names;
    }
    
    /**
     * Parses a Schema 2.3.* name type
     * 
     * @param parser
     *                 The parser
     * @return An array of Name representing the name of a feature. There can be multiple names: Official
     *         Name, Phonemes and Transliternation
     */
    private ArrayList<Name> parseNameType23(XMLStreamReader parser) {
        // The Type attribute is read from the element the parser is on when the method is called,
        // usually name or headSign. The loop then runs to the end tag of that element.
        ArrayList<Name> names = new ArrayList<Name>();
        try {
            Name name = new Name(); // replaced by a new instance after each stored name
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                if ("Type".equals(parser.getAttributeLocalName(i))) {
                    name.setNameType(parser.getAttributeValue(i));
                }
            }
            while (parser.hasNext()) {
                int res = parser.next();
                if (res == XMLStreamConstants.END_ELEMENT
                        && ("name".equals(parser.getLocalName()) || "headSign"
                                .equals(parser.getLocalName()))) {
                    break;
                }
                
                switch (res) {
                    case XMLStreamConstants.START_ELEMENT:
                        break;
                    default:
                        continue;
                }
                
                // Text is matched in any case, and its langCode becomes the language.
                // Whitespace-only text is not stored, and the same Name object is then reused for
                // the next child.
                if ("Text".equalsIgnoreCase(parser.getLocalName())) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if ("langCode"
                                .equals(parser.getAttributeLocalName(i))) {
                            name.language = parser.getAttributeValue(i);
                        }
                    }
                    // A version of -1 means no schemaLocation has matched yet. This is only
                    // logged, once per Text element, and parsing goes on.
                    if (schemaVersion == -1) {
                        log.error("Unknown schema version - parser will likely fail...");
                    }
                    // The event after the start tag must be text. For an empty element it is the
                    // end tag instead, so getText throws; the catch below then returns the names
                    // collected so far, with the parser still inside the name element.
                    parser.next();
                    String chars = parser.getText().trim();
                    if (chars.length() != 0) {
                        name.text = chars;
                        
                        // An official name is moved to the front: it replaces index 0, and the old
                        // first entry goes to the end. For example, [A, B] plus an official C
                        // gives [C, B, A]; with an empty list the name is simply added. Callers
                        // that read get(0), such as parseTransitCompany and parseTransitStrand,
                        // therefore see the official name.
                        if (!names.isEmpty() && name.isOFFICIAL_NAME) {
                            Name old = names.set(0, name);
                            names.add(old);
                        } else {
                            names.add(name);
                        }
                        name = new Name();
                    }
                } else if ("TransliteratedText".equals(parser
                        .getLocalName())) {
                    // A transliteration takes its language from TransType and is always appended,
                    // never moved to the front.
                    name.isTransliteration = true;
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if ("TransType".equals(parser
                                .getAttributeLocalName(i))) {
                            name.language = parser.getAttributeValue(i);
                        }
                    }
                    parser.next();
                    String chars = parser.getText().trim();
                    if (chars.length() != 0) {
                        name.text = chars;
                        names.add(name);
                        name = new Name();
                    }
                } else if ("PhoneticsName".equalsIgnoreCase(parser
                        .getLocalName())) {
                    // Phonetic names match PhoneticsName and PhoneticLangCode in any case, and
                    // they are appended the same way as transliterations.
                    name.isPhoneme = true;
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if ("PhoneticLangCode".equalsIgnoreCase(parser
                                .getAttributeLocalName(i))) {
                            name.language = parser.getAttributeValue(i);
                        }
                    }
                    parser.next();
                    String chars = parser.getText().trim();
                    if (chars.length() != 0) {
                        name.text = chars;
                        names.add(name);
                        name = new Name();
                    }
                } else {
                    // Any other child is logged, and the loop continues with the next event.
                    log.error("Parsing Name: unkown element \""
                            + parser.getLocalName() + "\" in line "
                            + parser.getLocation().getLineNumber());
                }
            }
        } catch (Throwable t) {
            // Any failure, runtime errors included, is logged and shown in a dialog when a display
            // exists. The partial list is returned, so a name error never stops the load.
            log.error("Failed to parse name.", t);
            if (!GraphicsEnvironment.isHeadless())
                JOptionPane.showMessageDialog(null, t.getMessage(), "Error",
                                              JOptionPane.ERROR_MESSAGE);
        }
        return names;
    }
    
    /**
     * Parses an access point subtree and hands it to the access point writer.
     */
    private void parseAccessPoint(XMLStreamReader parser, String fName)
            throws XMLStreamException {
        // The record keeps the line of the start tag and the file, for later reports.
        AccessPoint accPo = new AccessPoint();
        accPo.lineNumber = parser.getLocation().getLineNumber();
        accPo.filePath = fName;

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attName = parser.getAttributeLocalName(i);
            // Attributes are matched by local name. accessPoiPvid and accessLevel must be integers
            // after trimming, and any other attribute is ignored without a message.
            if ("accessPointId".equals(attName)) {
                accPo.id = parser.getAttributeValue(i);
            } else if ("accessPoiPvid".equals(attName)) {
                accPo.pvid = Long.parseLong(parser.getAttributeValue(i).trim());
            } else if ("accessLevel".equals(attName)) {
                accPo.accessLevel = Integer.parseInt(parser.getAttributeValue(i).trim());
            } else if ("accessPoiLatitude".equals(attName)) {
                // The coordinate format depends on the schema. 2.3.2 gives whole numbers that are
                // already scaled, and they are parsed as they are. Every other version gives
                // degrees, which are multiplied by 100000 and truncated. For example, "48.25"
                // becomes 4825000 under 2.4, and "4825000" is read unchanged under 2.3.2.
                switch (schemaVersion) {
                    case SCHEMA_232:
                        accPo.latY = Long.parseLong(parser.getAttributeValue(i).trim());
                        break;
                    default:
                        accPo.latY = (long) (Double.parseDouble(parser.getAttributeValue(i).trim()) * 100000.0);
                        break;
                }
            } else if ("accessPoiLongitude".equals(attName)) {
                switch (schemaVersion) {
                    case SCHEMA_232:
                        accPo.lonX = Long.parseLong(parser.getAttributeValue(i).trim());
                        break;
                    default:
                        accPo.lonX = (long) (Double.parseDouble(parser.getAttributeValue(i).trim()) * 100000.0);
                        break;
                }
            }
        }
        
        // Children are read up to the accessPoint end tag. Each branch below reads its own subtree
        // or a single text event.
        while (parser.hasNext()) {
            int kidEvt = parser.next();
            if (kidEvt == XMLStreamConstants.END_ELEMENT
                    && "accessPoint".equals(parser.getLocalName())) {
                break;
            }
            switch (kidEvt) {
                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.COMMENT:
                case XMLStreamConstants.END_DOCUMENT:
                case XMLStreamConstants.CDATA:
                    continue;
                default:
                    break;
            }
            
            // A single name element uses the 2.3 reader and a names element the 2.4 one; both
            // append to the same list.
            if ("name".equals(parser.getLocalName())) {
                accPo.names.addAll(parseNameType23(parser));
            } else if ("names".equals(parser.getLocalName())) {
                accPo.names.addAll(parseNames240(parser));
            } else if ("accessFeatures".equals(parser.getLocalName())) {
                // The features block ends at the end tag of accessFeatures or of accessPoint,
                // whichever the parser meets first.
                while (parser.hasNext()) {
                    int accFeatRes = parser.next();
                    if (accFeatRes == XMLStreamConstants.END_ELEMENT
                            && ("accessFeatures".equals(parser
                                    .getLocalName()) || "accessPoint"
                                        .equals(parser.getLocalName()))) {
                        break;
                    }
                    
                    switch (accFeatRes) {
                        case XMLStreamConstants.END_ELEMENT:
                        case XMLStreamConstants.CHARACTERS:
                        case XMLStreamConstants.COMMENT:
                        case XMLStreamConstants.END_DOCUMENT:
                        case XMLStreamConstants.CDATA:
                            continue;
                        default:
                            break;
                    }
                    
                    if ("accessPointHours".equals(parser.getLocalName())) {
                        while (parser.hasNext()) {
                            int hoursRes = parser.next();
                            if (hoursRes == XMLStreamConstants.END_ELEMENT
                                    && ("accessPointHours".equals(parser
                                            .getLocalName()) || "accessPoint"
                                                .equals(parser.getLocalName()))) {
                                break;
                            }
                            
                            switch (hoursRes) {
                                case XMLStreamConstants.END_ELEMENT:
                                case XMLStreamConstants.CHARACTERS:
                                case XMLStreamConstants.COMMENT:
                                case XMLStreamConstants.END_DOCUMENT:
                                case XMLStreamConstants.CDATA:
                                    continue;
                                default:
                                    break;
                            }
                            
                            // Each child of accessPointHours is turned into text by
                            // parseDTasString and appended after ", ". For example, one DT with
                            // Mon from 08:00 to 18:00 followed by one DT with Sat gives "Mon(from
                            // 08:00 to 18:00), Sat".
                            if (accPo.getAccessPointHours() != null
                                    && accPo.getAccessPointHours()
                                            .length() != 0) {
                                String accPoHrs = accPo
                                        .getAccessPointHours();
                                accPoHrs += ", ";
                                accPoHrs += parseDTasString(parser);
                                accPo.setAccessPointHours(accPoHrs);
                            } else {
                                accPo.setAccessPointHours(parseDTasString(parser));
                            }
                        }
                    } else if ("attendantHours".equals(parser
                            .getLocalName())) {
                        while (parser.hasNext()) {
                            int hoursRes = parser.next();
                            if (hoursRes == XMLStreamConstants.END_ELEMENT
                                    && ("attendantHours".equals(parser
                                            .getLocalName()) || "accessPoint"
                                                .equals(parser.getLocalName()))) {
                                break;
                            }
                            
                            switch (hoursRes) {
                                case XMLStreamConstants.END_ELEMENT:
                                case XMLStreamConstants.CHARACTERS:
                                case XMLStreamConstants.COMMENT:
                                case XMLStreamConstants.END_DOCUMENT:
                                case XMLStreamConstants.CDATA:
                                    continue;
                                default:
                                    break;
                            }
                            
                            // attendant hours are read but not stored
                            parseDTasString(parser);
                        }
                    } else if ("attendantBooth".equals(parser
                            .getLocalName())) {
                        // attendantBooth and ticketMachine keep the raw text that follows the
                        // start tag, without trimming. An empty element would make getText throw.
                        parser.next();
                        accPo.attendantBooth = parser.getText();
                    } else if ("ticketMachine".equals(parser
                            .getLocalName())) {
                        parser.next();
                        accPo.ticketMachine = parser.getText();
                    } else {
                        log.warn("unknown element in Access Point Features: "
                                + parser.getLocalName() + " in line "
                                + parser.getLocation().getLineNumber());
                    }
                }
            } else if ("accessAttribution".equals(parser.getLocalName())) {
                // accessType and accessMethod are combined into flags. The type decides entrance,
                // exit or both; the method decides which pair of flags is set. For example,
                // ENTRANCE_AND_EXIT with ELEVATOR sets both accExitELEVATOR and accEntrELEVATOR.
                String accessType = null;
                String accessMethod = null;
                
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    // accessType is matched in any case and accessMethod only exactly. Any other
                    // attribute is logged.
                    if ("accessType".equalsIgnoreCase(parser
                            .getAttributeLocalName(i))) {
                        accessType = parser.getAttributeValue(i);
                    } else if ("accessMethod".equals(parser
                            .getAttributeLocalName(i))) {
                        accessMethod = parser.getAttributeValue(i);
                    } else {
                        log.warn("parseAccessPoint: unkown attribute:"
                                + parser.getAttributeLocalName(i)
                                + " in element \"" + parser.getLocalName()
                                + "\" in line "
                                + parser.getLocation().getLineNumber()
                                + " in file " + fName);
                    }
                }
                
                //search for the access class index
                boolean exit = false;
                boolean entr = false;
                if ("ENTRANCE_ONLY".equals(accessType)) {
                    entr = true;
                } else if ("ENTRANCE_AND_EXIT".equals(accessType)) {
                    entr = true;
                    exit = true;
                } else if ("EXIT_ONLY".equals(accessType)) {
                    exit = true;
                }
                
                // Flags are only ever set, never cleared, so several accessAttribution elements
                // add up. An unknown type or method sets nothing.
                if ("NOT_APPLICABLE".equals(accessMethod)) {
                    if (exit) {
                        accPo.accExitNOT_APPLICABLE = true;
                    }
                    if (entr) {
                        accPo.accEntrNOT_APPLICABLE = true;
                    }
                } else if ("STAIRS".equals(accessMethod)) {
                    if (exit) {
                        accPo.accExitSTAIRS = true;
                    }
                    if (entr) {
                        accPo.accEntrSTAIRS = true;
                    }
                } else if ("ESCALATOR".equals(accessMethod)) {
                    if (exit) {
                        accPo.accExitESCALATOR = true;
                    }
                    if (entr) {
                        accPo.accEntrESCALATOR = true;
                    }
                } else if ("ELEVATOR".equals(accessMethod)) {
                    if (exit) {
                        accPo.accExitELEVATOR = true;
                    }
                    if (entr) {
                        accPo.accEntrELEVATOR = true;
                    }
                } else if ("PEDESTRIAN_RAMP".equals(accessMethod)) {
                    if (exit) {
                        accPo.accExitPEDESTRIAN_RAMP = true;
                    }
                    if (entr) {
                        accPo.accEntrPEDESTRIAN_RAMP = true;
                    }
                }
            } else if ("accessPoiLocation"
                    .equals(parser.getLocalName())) {
                //skip to pointProperty
                parser.nextTag(); //pointProperty
                parser.nextTag(); //Point
                parser.next(); // position text
                String pos = parser.getText();
                // A position here overrides any coordinates read from attributes, and it is always
                // scaled from degrees, whatever the schema version. For example, "48.25 11.5"
                // gives latY 4825000 and lonX 1150000.
                if (pos != null && pos.length() != 0) {
                    String[] posYX = pos.split(" ");
                    accPo.latY = (long) (Double.parseDouble(posYX[0]) * 100000.0);
                    accPo.lonX = (long) (Double.parseDouble(posYX[1]) * 100000.0);
                }
            } else {
                log.warn("parseAccessPoint: unkown element \""
                        + parser.getLocalName() + "\" in line "
                        + parser.getLocation().getLineNumber() + " in file "
                        + fName);
            }
        }
        
        // The access point is written the same way whether it came from the top level, an
        // accessPoints list or a stop.
        accPntWriter.addAccessPoint(accPo);
    }
    
    /**
     * Parses a transit system xml subtree
     * 
     * @param parser
     * @param fName
     *                 Name of the root XML file, for error message generation only
     * @param company
     * @return The system description
     * @throws NumberFormatException
     * @throws XMLStreamException
     */
    private TransitSystem parseTransitSystem24(XMLStreamReader parser,
            String fName, TransitCompany company) throws NumberFormatException,
            XMLStreamException {
        // Only systemId is read from the attributes. Other attributes of a 2.4 system are ignored,
        // whereas parseTransitSystem23 keeps them as generic pairs.
        TransitSystem sys = new TransitSystem();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if ("systemId".equals(parser.getAttributeLocalName(i))) {
                sys.systemId = Long.parseLong(parser.getAttributeValue(i));
            }
        }
        // The system is read up to its end tag. Start tags are dispatched by first letter, as in
        // loadXMLFile, and each branch reads its own subtree.
        while (parser.hasNext()) {
            int xmlResSystem = parser.next();
            if (XMLStreamConstants.END_ELEMENT == xmlResSystem
                    && "transitSystem".equals(parser.getLocalName())) {
                break;
            }
            switch (xmlResSystem) {
                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.COMMENT:
                case XMLStreamConstants.END_DOCUMENT:
                case XMLStreamConstants.CDATA:
                    continue;
                default:
                    break;
            }
            
            // A name that starts with n but is neither name nor names is passed over without a
            // message. Names with other unlisted first letters are logged in the default branch.
            switch (parser.getLocalName().charAt(0)) {
                case 'b':
                case 'B':
                    // The bounding box is skipped by reading up to the boundedBy end tag (matched
                    // in any case). Nothing inside it is stored.
                    if ("boundedBy".equalsIgnoreCase(parser.getLocalName())) {
                        
                        // skip the envelope
                        while (parser.hasNext()) {
                            int res = parser.next();
                            if (res == XMLStreamConstants.END_ELEMENT
                                    && "boundedBy"
                                            .equalsIgnoreCase(parser
                                                    .getLocalName())) {
                                break;
                            }
                        }
                    } else {
                        log.warn("unkown element \"" + parser.getLocalName()
                                + "\" in line "
                                + parser.getLocation().getLineNumber()
                                + " in file " + fName);
                    }
                    break;
                case 'c':
                case 'C':
                    if ("contacts".equals(parser.getLocalName())) {
                        // contacts become generic pairs of path and value in the system's list.
                        storeGenericAttributes(parser, sys.genericAtts);
                    } else {
                        log.warn("unkown element \"" + parser.getLocalName()
                                + "\" in line "
                                + parser.getLocation().getLineNumber()
                                + " in file " + fName);
                    }
                    break;
                case 'n':
                case 'N':
                    if ("name".equals(parser.getLocalName())) {
                        // sys.names is created on first use. A name element appends to it and then
                        // adds a pair for every entry now in the list. A names element only fills
                        // sys.names and adds no pairs.
                        if (sys.names == null) {
                            sys.names = new ArrayList<Name>();
                        }
                        sys.names.addAll(parseNameType23(parser));
                        for (Name nam : sys.names) {
                            sys.genericAtts.add(new PairOfStrings(nam.getNameMetaAsString(), nam.text));
                        }
                    } else if ("names".equals(parser.getLocalName())) {
                        if (sys.names == null) {
                            sys.names = new ArrayList<Name>();
                        }
                        sys.names.addAll(parseNames240(parser));
                    }
                    break;
                case 'S':
                case 's':
                    // Junctions inside a system are read the same way as inside STL, with the same
                    // fixed nesting and the same scaling by 100000.
                    if ("STLJunctions".equals(parser.getLocalName())) {
                        while (parser.hasNext()) {
                            int xmlRes = parser.next();
                            if (XMLStreamConstants.END_ELEMENT == xmlRes
                                    && "STLJunctions".equals(parser
                                            .getLocalName())) {
                                break;
                            }
                            switch (xmlRes) {
                                case XMLStreamConstants.END_ELEMENT:
                                case XMLStreamConstants.CHARACTERS:
                                case XMLStreamConstants.COMMENT:
                                case XMLStreamConstants.END_DOCUMENT:
                                case XMLStreamConstants.CDATA:
                                    continue;
                                default:
                                    break;
                            }
                            if ("STLJunction".equalsIgnoreCase(parser
                                    .getLocalName())) {
                                String stlId = parser
                                        .getAttributeValue(DICITags.QN_GML_ID
                                                .getNamespaceURI(),
                                                           DICITags.QN_GML_ID
                                                   .getLocalPart());
                                //skip to pointProperties
                                parser.nextTag();
                                parser.nextTag();
                                parser.nextTag();
                                parser.next();
                                String pos = parser.getText();
                                if (pos != null && pos.length() != 0) {
                                    String[] posYX = pos.split(" ");
                                    stlJunctionWriter
                                            .addSTLJunction(
                                                            stlId,
                                                            (int) (Double
                                                                    .parseDouble(posYX[0]) * 100000.0),
                                                            (int) (Double
                                                                    .parseDouble(posYX[1]) * 100000.0));
                                }
                                //Position end
                            } else {
                                log.warn("unkown element \""
                                        + parser.getLocalName()
                                        + "\" in line "
                                        + parser.getLocation()
                                                .getLineNumber()
                                        + " in file " + fName);
                            }
                        }
                    } else if ("STLLinks".equals(parser.getLocalName())) {
                        while (parser.hasNext()) {
                            int xmlRes = parser.next();
                            if (XMLStreamConstants.END_ELEMENT == xmlRes
                                    && "STLLinks".equals(parser.getLocalName())) {
                                break;
                            }
                            switch (xmlRes) {
                                case XMLStreamConstants.END_ELEMENT:
                                case XMLStreamConstants.CHARACTERS:
                                case XMLStreamConstants.COMMENT:
                                case XMLStreamConstants.END_DOCUMENT:
                                case XMLStreamConstants.CDATA:
                                    continue;
                                default:
                                    break;
                            }
                            // Each STLLink, matched in any case, is parsed and written by
                            // parseSTLLink.
                            if ("STLLink".equalsIgnoreCase(parser.getLocalName())) {
                                parseSTLLink(parser, fName);
                            } else {
                                log.warn("unkown element \""
                                        + parser.getLocalName()
                                        + "\" in line "
                                        + parser.getLocation()
                                                .getLineNumber()
                                        + " in file " + fName);
                            }
                        }
                    } else if ("STLStrand".equals(parser.getLocalName())) {
                        // Strands inside a system go through the same steps as in the STL block of
                        // loadXMLFile.
                        STLStrand strand = new STLStrand();
                        strand.fileName = fName;
                        strand.lineNumber = parser.getLocation()
                                .getLineNumber();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if ("id".equalsIgnoreCase(parser
                                    .getAttributeLocalName(i))) {
                                strand.gmlId = parser
                                        .getAttributeValue(i);
                            } else if ("action".equals(parser
                                    .getAttributeLocalName(i))) {
                                strand.action = parser
                                        .getAttributeValue(i);
                            }
                        }
                        
                        while (parser.hasNext()) {
                            int xmlRes = parser.next();
                            if (xmlRes == XMLStreamConstants.END_ELEMENT
                                    && ("STLStrand".equals(parser
                                            .getLocalName()) || "STL"
                                            .equals(parser.getLocalName()))) {
                                break;
                            }
                            
                            switch (xmlRes) {
                                case XMLStreamConstants.END_ELEMENT:
                                case XMLStreamConstants.CHARACTERS:
                                case XMLStreamConstants.COMMENT:
                                case XMLStreamConstants.END_DOCUMENT:
                                case XMLStreamConstants.CDATA:
                                    continue;
                                default:
                                    break;
                            }
                            if ("StrandName".equals(parser
                                    .getLocalName())) {
                                parser.next();
                                strand.strandName = parser.getText();
                            } else if ("strandId".equals(parser
                                    .getLocalName())) {
                                parser.next();
                                strand.strandId = Long.parseLong(parser
                                        .getText());
                            } else if ("STLStopReferenceList"
                                    .equals(parser.getLocalName())) {
                                
                                while (parser.hasNext()) {
                                    int xmlRes2 = parser.next();
                                    if (xmlRes2 == XMLStreamConstants.END_ELEMENT
                                            && ("STLStrand"
                                                    .equals(parser
                                                            .getLocalName())
                                                    || "STLStopReferenceList"
                                                            .equals(parser
                                                                    .getLocalName()) || "STL"
                                                        .equals(parser
                                                                .getLocalName()))) {
                                        break;
                                    }
                                    
                                    switch (xmlRes2) {
                                        case XMLStreamConstants.END_ELEMENT:
                                        case XMLStreamConstants.CHARACTERS:
                                        case XMLStreamConstants.COMMENT:
                                        case XMLStreamConstants.END_DOCUMENT:
                                        case XMLStreamConstants.CDATA:
                                            continue;
                                        default:
                                            break;
                                    }
                                    
                                    if ("STLStopReference"
                                            .equals(parser
                                                    .getLocalName())) {
                                        
                                        // As in the STL block, the stop number is the part after
                                        // the last underscore, and a non-numeric tail throws,
                                        // which nothing here catches.
                                        parser.nextTag();
                                        String idStopRef = parser
                                                .getAttributeValue(0);
                                        int start = idStopRef
                                                .lastIndexOf('_');
                                        strand.stlStopReferenceList
                                                .add(Long.parseLong(idStopRef
                                                        .substring(start + 1)));
                                    }
                                }
                            } else if ("STLLinkReferenceList"
                                    .equals(parser.getLocalName())) {
                                parseLinkReferenceList23(parser,
                                                         strand.stlLinkReferenceList);
                            }
                        }
                        
                        stlStrandWriter.addStrand(strand);
                    } else if ("STLLine".equals(parser.getLocalName())) {
                        
                        // Lines inside a system go through the same steps as in the STL block.
                        STLLine line = new STLLine();
                        line.fileName = fName;
                        line.lineNumber = parser.getLocation()
                                .getLineNumber();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if ("action".equals(parser
                                    .getAttributeLocalName(i))) {
                                line.action = parser
                                        .getAttributeValue(i);
                            } else if ("id".equals(parser
                                    .getAttributeLocalName(i))) {
                                line.gmlId = parser.getAttributeValue(i);
                            } else {
                                log.warn("Unknown attribute for STLLine in file "
                                        + fName
                                        + " line "
                                        + parser.getLocation()
                                                .getLineNumber()
                                        + " Att Name: "
                                        + parser.getAttributeLocalName(i)
                                        + " att Value: "
                                        + parser.getAttributeValue(i));
                            }
                        }
                        
                        while (parser.hasNext()) {
                            int xmlRes = parser.next();
                            if (xmlRes == XMLStreamConstants.END_ELEMENT
                                    && ("STLLine".equals(parser
                                            .getLocalName()) || "STL"
                                            .equals(parser.getLocalName()))) {
                                break;
                            }
                            
                            switch (xmlRes) {
                                case XMLStreamConstants.END_ELEMENT:
                                case XMLStreamConstants.CHARACTERS:
                                case XMLStreamConstants.COMMENT:
                                case XMLStreamConstants.END_DOCUMENT:
                                case XMLStreamConstants.CDATA:
                                    continue;
                                default:
                                    break;
                            }
                            
                            String elmName = parser.getLocalName();
                            if ("lineId".equalsIgnoreCase(elmName)) {
                                parser.next();
                                line.lineId = Long.parseLong(parser
                                        .getText());
                            } else if ("LineName".equals(elmName)) {
                                parser.next();
                                line.lineName = parser.getText();
                            } else if ("featureType"
                                    .equalsIgnoreCase(elmName)) {
                                parser.next();
                                line.featureType = Long.parseLong(parser
                                        .getText());
                            } else if ("colourKey".equalsIgnoreCase(elmName)) {
                                parser.next();
                                line.colourKey = parser.getText();
                            } else if ("DashColourKey"
                                    .equalsIgnoreCase(elmName)) {
                                parser.next();
                                line.dashColourKey = parser.getText();
                            } else if ("STLStrandReferenceList"
                                    .equals(elmName)) {
                                
                                parseStrandReferenceList23(parser,
                                                           line.stlStrandReferenceList);
                            } else if ("STLLinkReferenceList"
                                    .equals(elmName)) {
                                parseLinkReferenceList23(parser,
                                                         line.stlLinkReferenceList);
                            }
                        }
                        //end of STLLine parsing
                        
                        stlLineWriter.addSTLLine(line);
                    } else if ("STLStopGroups"
                            .equalsIgnoreCase(parser.getLocalName())
                            || "STLStopGroup".equalsIgnoreCase(parser
                                    .getLocalName())) {
                        // Stop groups and their names are not stored. skipElement reads up to the
                        // next end tag with the same local name.
                        skipElement(parser);
                    } else if ("StopGroupName"
                            .equalsIgnoreCase(parser.getLocalName())) {
                        skipElement(parser);
                    } else {
                        log.warn("unkown element \"" + parser.getLocalName()
                                + "\" in line "
                                + parser.getLocation().getLineNumber()
                                + " in file " + fName);
                    }
                    break;
                case 'a':
                case 'A':
                    // An accessPoints list inside a system hands each accessPoint, matched in any
                    // case, to parseAccessPoint.
                    if ("accessPoints".equals(parser.getLocalName())) {
                        while (parser.hasNext()) {
                            int xmlRes = parser.next();
                            if (XMLStreamConstants.END_ELEMENT == xmlRes
                                    && "accessPoints".equals(parser
                                            .getLocalName())) {
                                break;
                            }
                            switch (xmlRes) {
                                case XMLStreamConstants.END_ELEMENT:
                                case XMLStreamConstants.CHARACTERS:
                                case XMLStreamConstants.COMMENT:
                                case XMLStreamConstants.END_DOCUMENT:
                                case XMLStreamConstants.CDATA:
                                    continue;
                                default:
                                    break;
                            }
                            if ("accessPoint".equalsIgnoreCase(parser
                                    .getLocalName())) {
                                parseAccessPoint(parser, fName);
                            } else {
                                log.warn("unkown element \""
                                        + parser.getLocalName()
                                        + "\" in line "
                                        + parser.getLocation()
                                                .getLineNumber()
                                        + " in file " + fName);
                            }
                        }
                    } else {
                        log.warn("unkown element \"" + parser.getLocalName()
                                + "\" in line "
                                + parser.getLocation().getLineNumber()
                                + " in file " + fName);
                    }
                    break;
                case 't':
                case 'T':
                    // Stops inside a system are always parsed with the 2.4 parser, whatever
                    // schemaVersion holds.
                    if ("transitStops".equalsIgnoreCase(parser
                            .getLocalName())) {
                        while (parser.hasNext()) {
                            int xmlRes = parser.next();
                            if (XMLStreamConstants.END_ELEMENT == xmlRes
                                    && "transitStops".equals(parser
                                            .getLocalName())) {
                                break;
                            }
                            switch (xmlRes) {
                                case XMLStreamConstants.END_ELEMENT:
                                case XMLStreamConstants.CHARACTERS:
                                case XMLStreamConstants.COMMENT:
                                case XMLStreamConstants.END_DOCUMENT:
                                case XMLStreamConstants.CDATA:
                                    continue;
                                default:
                                    break;
                            }
                            if ("transitStop".equalsIgnoreCase(parser
                                    .getLocalName())) {
                                
                                TransitStop trStop = parseTransitStop24(parser,
                                                                        fName);
                                transitStopWriter.addTransitStop(trStop);
                                if (trStop != null) {
                                    transitStopAtts
                                            .addGenericAttributes(trStop.genericAttributes,
                                                                  trStop.pvid);
                                }
                            } else {
                                log.warn("unkown element \""
                                        + parser.getLocalName()
                                        + "\" in line "
                                        + parser.getLocation()
                                                .getLineNumber()
                                        + " in file " + fName);
                            }
                        }
                    } else if ("transitLines".equals(parser
                            .getLocalName())) {
                        while (parser.hasNext()) {
                            int xmlRes = parser.next();
                            if (XMLStreamConstants.END_ELEMENT == xmlRes
                                    && "transitLines".equals(parser
                                            .getLocalName())) {
                                break;
                            }
                            switch (xmlRes) {
                                case XMLStreamConstants.END_ELEMENT:
                                case XMLStreamConstants.CHARACTERS:
                                case XMLStreamConstants.COMMENT:
                                case XMLStreamConstants.END_DOCUMENT:
                                case XMLStreamConstants.CDATA:
                                    continue;
                                default:
                                    break;
                            }
                            if ("transitLine".equalsIgnoreCase(parser
                                    .getLocalName())) {
                                
                                // Lines receive company and sys as they stand at this moment. Names
                                // and companies that appear later in the same system do not reach
                                // lines already read.
                                parseTransitLine23(parser, fName, company, sys);
                            } else {
                                log.warn("unkown element \""
                                        + parser.getLocalName()
                                        + "\" in line "
                                        + parser.getLocation()
                                                .getLineNumber()
                                        + " in file " + fName);
                            }
                        }
                    } else if ("transitSystemFeatures"
                            .equals(parser.getLocalName())) {
                        // Features are stored like contacts, as generic pairs of path and value.
                        storeGenericAttributes(parser, sys.genericAtts);
                    } else if ("transitTransfers".equals(parser
                            .getLocalName())) {
                        while (parser.hasNext()) {
                            int xmlRes = parser.next();
                            if (XMLStreamConstants.END_ELEMENT == xmlRes
                                    && "transitTransfers".equals(parser
                                            .getLocalName())) {
                                break;
                            }
                            
                            switch (xmlRes) {
                                case XMLStreamConstants.END_ELEMENT:
                                case XMLStreamConstants.CHARACTERS:
                                case XMLStreamConstants.COMMENT:
                                case XMLStreamConstants.END_DOCUMENT:
                                case XMLStreamConstants.CDATA:
                                    continue;
                                default:
                                    break;
                            }
                            if ("transitTransfer"
                                    .equalsIgnoreCase(parser
                                            .getLocalName())) {
                                // Each transitTransfer, matched in any case, is written by
                                // parseTransitTransfer.
                                parseTransitTransfer(parser);
                            } else {
                                log.warn("unkown element \""
                                        + parser.getLocalName()
                                        + "\" in line "
                                        + parser.getLocation()
                                                .getLineNumber()
                                        + " in file " + fName);
                            }
                        }
                    } else if ("transitGuidances".equals(parser
                            .getLocalName())) {
                        while (parser.hasNext()) {
                            int xmlRes = parser.next();
                            if (XMLStreamConstants.END_ELEMENT == xmlRes
                                    && "transitGuidances".equals(parser
                                            .getLocalName())) {
                                break;
                            }
                            switch (xmlRes) {
                                case XMLStreamConstants.END_ELEMENT:
                                case XMLStreamConstants.CHARACTERS:
                                case XMLStreamConstants.COMMENT:
                                case XMLStreamConstants.END_DOCUMENT:
                                case XMLStreamConstants.CDATA:
                                    continue;
                                default:
                                    break;
                            }
                            // Guidances here are read as at the top level, except that unknown
                            // attributes are also logged and printed to standard error.
                            if ("transitGuidance".equals(parser.getLocalName())) {
                                long[] transGui = new long[4];
                                for (int i = 0; i < parser
                                        .getAttributeCount(); i++) {
                                    String attName = parser
                                            .getAttributeLocalName(i);
                                    
                                    if ("transitGuidanceId"
                                            .equals(attName)) {
                                        transGui[0] = Long.parseLong(parser
                                                .getAttributeValue(i));
                                    } else if ("accessPointId"
                                            .equals(attName)) {
                                        transGui[1] = Long.parseLong(parser
                                                .getAttributeValue(i));
                                    } else if ("StopId"
                                            .equalsIgnoreCase(attName)) {
                                        transGui[2] = Long.parseLong(parser
                                                .getAttributeValue(i));
                                    } else if ("platformId"
                                            .equals(attName)) {
                                        transGui[3] = Long.parseLong(parser
                                                .getAttributeValue(i));
                                    } else {
                                        String msg = "Unknown Attribute on transitGuidance: "
                                                + attName
                                                + " value: "
                                                + parser.getAttributeValue(i)
                                                + " element \""
                                                + parser.getLocalName()
                                                + "\" in line "
                                                + parser.getLocation()
                                                        .getLineNumber()
                                                + " in file "
                                                + fName;
                                        log.warn(msg);
                                        System.err.println(msg);
                                    }
                                }
                                
                                transitGuidanceWriter
                                        .addTransitGuidance(transGui);
                            }
                        }
                    } else if ("transitCompanies".equals(parser
                            .getLocalName())) {
                        
                        while (parser.hasNext()) {
                            int xmlRes = parser.next();
                            if (XMLStreamConstants.END_ELEMENT == xmlRes
                                    && "transitCompanies".equals(parser
                                            .getLocalName())) {
                                break;
                            }
                            switch (xmlRes) {
                                case XMLStreamConstants.END_ELEMENT:
                                case XMLStreamConstants.CHARACTERS:
                                case XMLStreamConstants.COMMENT:
                                case XMLStreamConstants.END_DOCUMENT:
                                case XMLStreamConstants.CDATA:
                                    continue;
                                default:
                                    break;
                            }
                            if ("transitCompany".equalsIgnoreCase(parser
                                    .getLocalName())) {
                                // Each company starts empty, so one company's attributes do not reach
                                // the next. The company comes back, so its companyId and companyName
                                // are seen by lines read after this point.
                                company = parseTransitCompany(parser, new TransitCompany(),
                                                              sys, fName);
                            } else {
                                log.warn("unkown element \""
                                        + parser.getLocalName()
                                        + "\" in line "
                                        + parser.getLocation()
                                                .getLineNumber()
                                        + " in file " + fName);
                            }
                        }
                    } else {
                        log.warn("unkown element \""
                                + parser.getLocalName() + "\" in line "
                                + parser.getLocation().getLineNumber()
                                + " in file " + fName);
                    }
                    break;
                default:
                    log.warn("unkown element \"" + parser.getLocalName()
                            + "\" in line "
                            + parser.getLocation().getLineNumber()
                            + " in file " + fName);
                    break;
            }
        }
        // The system is returned with its generic pairs, and the caller writes them keyed by
        // systemId.
        return sys;
    }
    
    /**
     * Reads a 2.3.* transit system subtree.
     * 
     * @param parser
     *                   The XML parser/reader instance
     * @param fName
     *                   The source file name, to help identify malformed files after import
     * @param company
     *                   Reference to the transit company of this subtree
     * @return The system description
     * @throws NumberFormatException
     * @throws XMLStreamException
     */
    private TransitSystem parseTransitSystem23(XMLStreamReader parser,
            String fName, TransitCompany company) throws NumberFormatException,
            XMLStreamException {
        // Reads a 2.3 transit system: the systemId attribute first, then the child elements up to
        // the transitSystem end tag. Any other attribute is kept as a generic pair of attribute
        // name and value.
        TransitSystem sys = new TransitSystem();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if ("systemId".equals(parser.getAttributeLocalName(i))) {
                sys.systemId = Long.parseLong(parser.getAttributeValue(i));
            } else {
                sys.genericAtts.add(new PairOfStrings(parser.getAttributeLocalName(i), parser.getAttributeValue(i)));
            }
        }
        
        while (parser.hasNext()) {
            int xmlRes = parser.next();
            
            if (XMLStreamConstants.END_ELEMENT == xmlRes
                    && "transitSystem".equals(parser.getLocalName())) {
                break;
            }
            switch (xmlRes) {
                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.COMMENT:
                case XMLStreamConstants.END_DOCUMENT:
                case XMLStreamConstants.CDATA:
                    continue;
                default:
                    break;
            }
            
            // A line is given the system as it has been built so far, so a name or feature that
            // appears after the line does not reach it.
            if ("transitLine".equals(parser.getLocalName())) {
                
                parseTransitLine23(parser, fName, company, sys);
            } else if ("transitSystemFeatures"
                    .equals(parser.getLocalName())) {
                // Both features and contacts become generic pairs of the system.
                storeGenericAttributes(parser, sys.genericAtts);
            } else if ("contacts".equals(parser.getLocalName())) {
                storeGenericAttributes(parser, sys.genericAtts);
            } else if ("name".equals(parser.getLocalName())) {
                if (sys.names == null) {
                    sys.names = new ArrayList<Name>();
                }
                // Only the last entry of sys.names becomes a generic pair, even when the name
                // element produced several entries. A name element that yields no entry adds none.
                if (sys.names.addAll(parseNameType23(parser))) {
                    sys.genericAtts.add(new PairOfStrings(
                            sys.names.get(sys.names.size() - 1)
                                    .getNameMetaAsString(),
                            sys.names.get(sys.names.size() - 1).text));
                }
            } else {
                log.warn("parseTransitSystem23: unkown element \""
                        + parser.getLocalName() + "\" in line "
                        + parser.getLocation().getLineNumber() + " in file "
                        + fName);
            }
        }
        return sys;
    }
    
    /**
     * Parses the schema 2.3.2 variant of a transit stop, with integer coordinates and the platforms given
     * under each stop.
     * 
     * @param parser
     *              The current parser instance
     * @param fName
     *              The current file name - for error messages
     * @return A newly created TransitStop instance, or null if parsing failed
     */
    private TransitStop parseTransitStop232(XMLStreamReader parser,
            String fName) {
        try {
            // The stop records its start line and file. Its attributes fill the id, pvid and
            // coordinates. In 2.3.2 the coordinates are whole numbers that are already scaled, so
            // "4825000" is kept as 4825000, while a decimal value throws. Unknown attributes are
            // ignored without a message.
            TransitStop trStop = new TransitStop();
            trStop.lineNumber = parser.getLocation().getLineNumber();
            trStop.filePath = fName;
            
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String attName = parser.getAttributeLocalName(i);
                if ("stopId".equals(attName)) {
                    trStop.id = parser.getAttributeValue(i);
                } else if ("stopPoiPvid".equals(attName)) {
                    trStop.pvid = Long.parseLong(parser.getAttributeValue(i));
                } else if ("stopPoiLatitude".equals(attName)) {
                    trStop.latY = Long
                            .parseLong(parser.getAttributeValue(i));
                } else if ("stopPoiLongitude".equals(attName)) {
                    trStop.lonX = Long
                            .parseLong(parser.getAttributeValue(i));
                }
            }
            
            // Children are read up to the transitStop end tag. A child with no branch below is
            // ignored without a message in this version.
            while (parser.hasNext()) {
                int xmlRes = parser.next();
                if (xmlRes == XMLStreamConstants.END_ELEMENT
                        && "transitStop".equals(parser.getLocalName())) {
                    break;
                }
                switch (xmlRes) {
                    case XMLStreamConstants.END_ELEMENT:
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.COMMENT:
                    case XMLStreamConstants.END_DOCUMENT:
                    case XMLStreamConstants.CDATA:
                        continue;
                    default:
                        break;
                }
                
                // A name uses the 2.3 reader, and several name elements simply append to the
                // stop's list.
                if ("name".equals(parser
                        .getLocalName())) {
                    trStop.names.addAll(parseNameType23(parser));
                } else if ("transitStopPlatform"
                        .equals(parser.getLocalName())) {
                    // Each platformId attribute adds one platform carrying that id and nothing
                    // else.
                    for (int i = 0; i < parser
                            .getAttributeCount(); i++) {
                        if ("platformId".equals(parser
                                .getAttributeLocalName(i))) {
                            TransitStopPlatform platform = new TransitStopPlatform();
                            platform.platformId = Long
                                    .parseLong(parser
                                            .getAttributeValue(i));
                            trStop.transitStopPlatforms
                                    .add(platform);
                        }
                    }
                } else if ("transitStopFeatures"
                        .equals(parser.getLocalName())) {
                    // The list is created here, before storeGenericAttributes is called, because
                    // that method cannot hand a list it creates back to its caller.
                    if (trStop.genericAttributes == null) {
                        trStop.genericAttributes = new LinkedList<PairOfStrings>();
                    }
                    storeGenericAttributes(parser,
                                           trStop.genericAttributes);
                }
            }
            return trStop;
        } catch (Throwable t) {
            log.error("Failed to parse transitStop", t);
            if (!GraphicsEnvironment.isHeadless())
                JOptionPane.showMessageDialog(null, t.getMessage(), "Error",
                                              JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }
    
    /**
     * Parses out a TransitStop XML Subtree
     * 
     * @param parser
     * @param fName
     *                   The file name, for error messages
     * @return The TransitStop element, with all genericAttributes read from the XML attributes and
     *         contents, or null if parsing failed
     */
    private TransitStop parseTransitStop233(XMLStreamReader parser,
            String fName) {
        try {
            TransitStop trStop = new TransitStop();
            trStop.lineNumber = parser.getLocation().getLineNumber();
            trStop.filePath = fName;
            
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String attName = parser.getAttributeLocalName(i);
                if ("stopId".equals(attName)) {
                    trStop.id = parser.getAttributeValue(i);
                } else if ("stopPoiPvid".equals(attName)) {
                    trStop.pvid = Long.parseLong(parser.getAttributeValue(i));
                } else if ("stopPoiLatitude".equals(attName)) {
                    // In 2.3.3 the coordinates are degrees: the value times 100000, truncated. For
                    // example, "48.25" gives 4825000.
                    trStop.latY = (long) (Double.parseDouble(parser.getAttributeValue(i)) * 100000.0);
                } else if ("stopPoiLongitude".equals(attName)) {
                    trStop.lonX = (long) (Double.parseDouble(parser.getAttributeValue(i)) * 100000.0);
                } else {
                    // Unlike the 2.3.2 parser, this one logs unknown attributes, and it also logs
                    // unknown children.
                    log.warn("unknown attribute \"" + attName
                            + "\" in TransitStop at line "
                            + parser.getLocation().getLineNumber()
                            + " of file " + fName);
                }
            }
            
            while (parser.hasNext()) {
                int xmlRes = parser.next();
                if (xmlRes == XMLStreamConstants.END_ELEMENT
                        && "transitStop".equals(parser.getLocalName())) {
                    break;
                }
                switch (xmlRes) {
                    case XMLStreamConstants.END_ELEMENT:
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.COMMENT:
                    case XMLStreamConstants.END_DOCUMENT:
                    case XMLStreamConstants.CDATA:
                        continue;
                    default:
                        break;
                }
                
                if ("name".equals(parser
                        .getLocalName())) {
                    trStop.names.addAll(parseNameType23(parser));
                } else if ("transitStopPlatform"
                        .equals(parser.getLocalName())) {
                    for (int i = 0; i < parser
                            .getAttributeCount(); i++) {
                        if ("platformId".equals(parser
                                .getAttributeLocalName(i))) {
                            TransitStopPlatform platform = new TransitStopPlatform();
                            platform.platformId = Long
                                    .parseLong(parser
                                            .getAttributeValue(i));
                            trStop.transitStopPlatforms
                                    .add(platform);
                        }
                    }
                } else if ("transitStopFeatures"
                        .equals(parser.getLocalName())) {
                    if (trStop.genericAttributes == null) {
                        trStop.genericAttributes = new LinkedList<PairOfStrings>();
                    }
                    storeGenericAttributes(parser,
                                           trStop.genericAttributes);
                } else {
                    log.warn("Unkown element in TransitStop: \""
                            + parser.getLocalName() + "\" in line "
                            + parser.getLocation().getLineNumber()
                            + " of file " + fName);
                }
            }
            return trStop;
        } catch (Throwable t) {
            log.error("Cannot parse TransitStop", t);
            if (!GraphicsEnvironment.isHeadless())
                JOptionPane.showMessageDialog(null, t.getMessage(), "Error",
                                              JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }
    
    /**
     * Parses a 2.4 transit stop. Coordinate attributes are in degrees and are scaled by 100000;
     * names come in both forms; platforms go through parseTransitPlatforms; features become
     * generic pairs; nested access points are written on their own; and an ActualLocation
     * overrides the coordinate attributes. Any failure is logged and gives null.
     */
    private TransitStop parseTransitStop24(XMLStreamReader parser, String fName) {
        try {
            TransitStop trStop = new TransitStop();
            trStop.lineNumber = parser.getLocation().getLineNumber();
            trStop.filePath = fName;
            
            // The attributes are read the same way as in the 2.3.3 parser, except that unknown
            // attributes are passed over without a message.
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String attName = parser.getAttributeLocalName(i);
                if ("stopId".equals(attName)) {
                    trStop.id = parser.getAttributeValue(i);
                } else if ("stopPoiPvid".equals(attName)) {
                    trStop.pvid = Long.parseLong(parser.getAttributeValue(i));
                } else if ("stopPoiLatitude".equals(attName)) {
                    trStop.latY = (long) (Double.parseDouble(parser.getAttributeValue(i)) * 100000.0);
                } else if ("stopPoiLongitude".equals(attName)) {
                    trStop.lonX = (long) (Double.parseDouble(parser.getAttributeValue(i)) * 100000.0);
                } else if ("names".equals(attName)) {
                    trStop.names.addAll(parseNames240(parser));
                }
            }
            
            while (parser.hasNext()) {
                int xmlRes = parser.next();
                if (xmlRes == XMLStreamConstants.END_ELEMENT
                        && "transitStop".equals(parser.getLocalName())) {
                    break;
                }
                switch (xmlRes) {
                    case XMLStreamConstants.END_ELEMENT:
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.COMMENT:
                    case XMLStreamConstants.END_DOCUMENT:
                    case XMLStreamConstants.CDATA:
                        continue;
                    default:
                        break;
                }
                
                if ("name".equals(parser.getLocalName())) {
                    trStop.names.addAll(parseNameType23(parser));
                } else if ("names".equals(parser.getLocalName())) {
                    trStop.names.addAll(parseNames240(parser));
                } else if ("transitStopPlatforms".equals(parser.getLocalName())) {
                    // Both a platforms list and a single platform element go to
                    // parseTransitPlatforms, which reads until the end of a transitStopPlatforms
                    // element.
                    parseTransitPlatforms(parser, trStop.transitStopPlatforms);
                } else if ("transitStopPlatform".equals(parser.getLocalName())) {
                    parseTransitPlatforms(parser, trStop.transitStopPlatforms);
                } else if ("transitStopFeatures".equals(parser.getLocalName())) {
                    if (trStop.genericAttributes == null) {
                        trStop.genericAttributes = new LinkedList<PairOfStrings>();
                    }
                    storeGenericAttributes(parser, trStop.genericAttributes);
                } else if ("accessPoints".equals(parser.getLocalName())) {
                    // Access points nested in a stop are written on their own through
                    // parseAccessPoint. This code gives the stop record no reference to them.
                    while (parser.hasNext()) {
                        int xmlResAcc = parser.next();
                        if (XMLStreamConstants.END_ELEMENT == xmlResAcc && "accessPoints".equals(parser.getLocalName())) {
                            break;
                        }
                        switch (xmlResAcc) {
                            case XMLStreamConstants.END_ELEMENT:
                            case XMLStreamConstants.CHARACTERS:
                            case XMLStreamConstants.COMMENT:
                            case XMLStreamConstants.END_DOCUMENT:
                            case XMLStreamConstants.CDATA:
                                continue;
                            default:
                                break;
                        }
                        if ("accessPoint".equalsIgnoreCase(parser.getLocalName())) {
                            parseAccessPoint(parser, fName);
                        } else {
                            log.warn("parseTransitStop24()#StopPOIPVId="
                                    + trStop.pvid + ": unkown element \""
                                    + parser.getLocalName() + "\" in line "
                                    + parser.getLocation().getLineNumber()
                                    + " in file " + fName);
                        }
                    }
                } else if ("ActualLocation".equalsIgnoreCase(parser
                        .getLocalName())) {
                    // pointProperty
                    parser.nextTag();
                    // Point
                    parser.nextTag();
                    parser.next();
                    // The position text overrides stopPoiLatitude and stopPoiLongitude read
                    // earlier. For example, "48.25 11.5" gives latY 4825000 and lonX 1150000.
                    String pos = parser.getText();
                    if (pos != null && pos.length() != 0) {
                        String[] posYX = pos.split(" ");
                        trStop.latY = (long) (Double.parseDouble(posYX[0]) * 100000.0);
                        trStop.lonX = (long) (Double.parseDouble(posYX[1]) * 100000.0);
                    }
                } else if ("STLJunctionRef".equals(parser.getLocalName())) {
                    // ignore
                } else {
                    log.warn("parseTransitStop24()#StopPOIPVId=" + trStop.pvid + ": unkown element \"" + parser.getLocalName()
                            + "\" in line " + parser.getLocation().getLineNumber() + " in file " + fName);
                }
            }
            return trStop;
        } catch (Throwable t) {
            log.error("Failed to parse transitStop", t);
            if (!GraphicsEnvironment.isHeadless())
                JOptionPane.showMessageDialog(null, t.getMessage(), "Error",
                                              JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }
    
    /**
     * Fills the given list with platforms. Each transitStopPlatform start tag adds a new platform,
     * and a names element attaches its names to the platform added last. Reading stops at the end
     * of transitStopPlatforms.
     */
    private void parseTransitPlatforms(XMLStreamReader parser, LinkedList<TransitStopPlatform> platforms)
            throws XMLStreamException {
        TransitStopPlatform platform = null;
        
        while (parser.hasNext()) {
            int xmlRes = parser.next();
            if (xmlRes == XMLStreamConstants.END_ELEMENT && "transitStopPlatforms".equals(parser.getLocalName())) {
                break;
            }
            switch (xmlRes) {
                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.COMMENT:
                case XMLStreamConstants.END_DOCUMENT:
                case XMLStreamConstants.CDATA:
                    continue;
                default:
                    break;
            }
            
            if ("transitStopPlatform".equals(parser.getLocalName())) {
                platform = new TransitStopPlatform();
                
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String attName = parser.getAttributeLocalName(i);
                    if ("platformId".equals(attName)) {
                        // platformId must be an integer. A NumberFormatException here is not
                        // caught in this method, so the calling stop parser returns null.
                        platform.platformId = Long.parseLong(parser.getAttributeValue(i));
                    } else if ("platformLevel".equals(attName)) {
                        // platformLevel is trimmed first. UNDEFINED, in any case, leaves the level
                        // at its default. A number such as " -1 " becomes -1. Anything else is
                        // logged, shown in a dialog when a display exists, and skipped.
                        String level = parser.getAttributeValue(i).trim();
                        if (!level.equalsIgnoreCase("UNDEFINED")) {
                            try {
                                platform.platformLevel = Integer.parseInt(level);
                            } catch (NumberFormatException e) {
                                if (log != null) {
                                    log.warn("Cannot parse platform level for platform " + platform.platformId);
                                    if (!GraphicsEnvironment.isHeadless())
                                        JOptionPane.showMessageDialog(null,
                                                                      "Cannot parse platform level for platform " + platform.platformId, "Error",
                                                                      JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        }
                    }
                }
                // The platform is added as soon as its start tag has been read, so names that
                // follow can still be attached to it.
                platforms.add(platform);
            } else if ("names".equals(parser.getLocalName())) {
                // Names that come before any platform have no owner, so they are only logged as an
                // error.
                if (platform == null) {
                    log.error("Platform not found in transitStopPlatforms element \""
                            + parser.getLocalName() + "\" in line " + parser.getLocation().getLineNumber());
                } else {
                    if (platform.names == null) {
                        platform.names = new LinkedList<Name>();
                    }
                    platform.names.addAll(parseNames240(parser));
                }
            } else {
                log.warn("unkown element \"" + parser.getLocalName() + "\" in line " + parser.getLocation().getLineNumber());
            }
        }
    }
    
    /**
     * Builds a transit line from its attributes and children. At the line's end tag the same
     * object is handed to four writers: lines, runs, strands and line attributes. The system id,
     * the first system name and, for a company with a positive id, the company's id, name and
     * attributes are copied in first, so they reflect only what was read before this line.
     */
    private void parseTransitLine23(XMLStreamReader parser, String fName,
            TransitCompany company, TransitSystem sys)
            throws NumberFormatException, XMLStreamException {
        TransitLine line = new TransitLine();
        line.filename = fName;
        line.xmlLineNumber = parser.getLocation().getLineNumber();
        line.systemId = sys.systemId;
        
        // The system name is the text of sys.names' first entry; a system without names leaves it
        // unset.
        if (sys.names != null && sys.names.size() >= 1) {
            line.systemName = sys.names.get(0).text;
        }
        
        // A company whose id is 0 or less contributes nothing to the line.
        if (company.companyId > 0) {
            line.companyId = company.companyId;
            if (company.companyAttributes != null) {
                line.genericAtts.addAll(company.companyAttributes);
            }
            line.companyName = company.companyName;
        }
        
        // Known attributes fill fields, and lineId and featureType must be integers. Any other
        // attribute, for example operator="X", is kept in genericAtts as the pair (operator, X).
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attName = parser.getAttributeLocalName(i);
            if ("lineId".equals(attName)) {
                line.lineId = Long.parseLong(parser.getAttributeValue(i));
            } else if ("featureType".equals(attName)) {
                line.featureType = Long.parseLong(parser.getAttributeValue(i));
            } else if ("colourKey".equals(attName)) {
                line.colourKey = parser.getAttributeValue(i);
            } else if ("validityPeriodGdf".equals(attName)) {
                line.validityPeriodGdf = parser.getAttributeValue(i);
            } else if ("validityPeriodSifReferenceDate".equals(attName)) {
                line.validityPeriodSifReferenceDate = parser.getAttributeValue(i);
            } else if ("validityPeriodSifEndDate".equals(attName)) {
                line.validityPeriodSifEndDate = parser.getAttributeValue(i);
            } else if ("action".equals(attName)) {
                line.action = parser.getAttributeValue(i);
            } else {
                if (line.genericAtts == null) {
                    line.genericAtts = new LinkedList<PairOfStrings>();
                }
                line.genericAtts.add(new PairOfStrings(parser.getAttributeLocalName(i), parser.getAttributeValue(i)));
            }
        }
        
        while (parser.hasNext()) {
            int xmlRes = parser.next();
            switch (xmlRes) {
                case XMLStreamConstants.END_ELEMENT:
                    // At the transitLine end tag the line is written and the method returns. Other
                    // end tags inside the line are passed over.
                    if ("transitLine".equals(parser.getLocalName())) {
                        transitLineWriter.addTransitLine(line);
                        transitRunWriter.addTransitLine(line);
                        transitStrandWriter.addTransitLine(line);
                        transitLineAtts.addGenericAttributes(
                                                             line.genericAtts,
                                                             line.lineId);
                        return;
                    }
                    continue;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.COMMENT:
                case XMLStreamConstants.END_DOCUMENT:
                case XMLStreamConstants.CDATA:
                    continue;
                default:
                    break;
            }
            
            // Features become generic pairs of the line and are later written with its other
            // attributes, keyed by lineId.
            if ("transitLineFeatures".equals(parser.getLocalName())) {
                storeGenericAttributes(parser, line.genericAtts);
            } else if ("transitStrand".equals(parser.getLocalName())) {
                parseTransitStrand(parser, line, fName);
            } else if ("colourKey".equalsIgnoreCase(parser.getLocalName())) {
                // getElementText reads all the text up to the colourKey end tag and leaves the
                // parser on that end tag.
                line.colourKey = parser.getElementText();
            } else if ("name".equals(parser.getLocalName())) {
                line.names.addAll(parseNameType23(parser));
            } else if ("names".equals(parser.getLocalName())) {
                line.names.addAll(parseNames240(parser));
            } else if ("transitStrands".equals(parser.getLocalName())) {
            } else if ("STLLinks".equals(parser.getLocalName())) {
            } else if ("STLLinkRef".equals(parser.getLocalName())) {
            } else if ("transitProfile".equals(parser.getLocalName())) {
            } else if ("averageVehicleSpeed".equals(parser.getLocalName())) {
            } else if ("averageHeadway".equals(parser.getLocalName())) {
            } else if ("operatingHours".equals(parser.getLocalName())) {
            } else if ("startTime".equals(parser.getLocalName())) {
            } else if ("endTime".equals(parser.getLocalName())) {
            } else {
                // The container and timing elements listed above are accepted without any action,
                // and their children still arrive here one by one. Any other name is logged.
                log.warn("parserTransitLine23: unkown element \"" + parser.getLocalName() + "\" in line " + parser.getLocation().getLineNumber() + " in file " + fName);
            }
        }
        // Reached only when the input ends before the transitLine end tag. The line is then
        // written with whatever was read.
        transitLineWriter.addTransitLine(line);
        transitRunWriter.addTransitLine(line);
        transitStrandWriter.addTransitLine(line);
        transitLineAtts.addGenericAttributes(line.genericAtts, line.lineId);
    }
    
    /**
     * Reads one strand of a line. createStrand adds the strand with its id and circular flag; then
     * stop entries, runs and link references are attached to the line. name and headSign are set
     * on the last entry of line.strands.
     */
    private void parseTransitStrand(XMLStreamReader parser,
            TransitLine line, String fName) throws NumberFormatException,
            XMLStreamException {
        String strandName = null;
        long strandId = 0;
        String headSign = null;
        boolean circular = false;
        int linkSeq = 0;
        
        // strandId must be an integer. circular is true only for "true" in any case.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if ("strandId".equals(parser.getAttributeLocalName(i))) {
                strandId = Long.parseLong(parser.getAttributeValue(i));
            } else if ("circular".equals(parser.getAttributeLocalName(i))) {
                circular = Boolean.parseBoolean(parser.getAttributeValue(i));
            }
        }
        // The name and head sign are still null here. The name, names and headSign children fill
        // them in later, on the last strand of the line.
        line.createStrand(strandName, strandId, headSign, circular);
        while (parser.hasNext()) {
            int xmlRes = parser.next();
            if (xmlRes == XMLStreamConstants.END_ELEMENT
                    && "transitStrand".equals(parser.getLocalName())) {
                break;
            }
            switch (xmlRes) {
                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.COMMENT:
                case XMLStreamConstants.END_DOCUMENT:
                case XMLStreamConstants.CDATA:
                    continue;
                default:
                    break;
            }
            
            String elmName = parser.getLocalName();
            if ("transitStrandStop".equals(elmName)) {
                long stopId = 0;
                long platformId = 0;
                int sequenceNum = 0;
                
                // A missing attribute leaves the stop id, platform id or sequence number at 0.
                // StopId is matched in any case.
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if ("StopId".equalsIgnoreCase(parser
                            .getAttributeLocalName(i))) {
                        stopId = Long.parseLong(parser
                                .getAttributeValue(i));
                    } else if ("platformId".equals(parser
                            .getAttributeLocalName(i))) {
                        platformId = Long.parseLong(parser
                                .getAttributeValue(i));
                    } else if ("sequenceNum".equals(parser
                            .getAttributeLocalName(i))) {
                        sequenceNum = Integer.parseInt(parser
                                .getAttributeValue(i));
                    } else {
                        log.warn("Unknown attribute \""
                                + parser
                                        .getAttributeLocalName(i)
                                + "\" while parsing parseTransitStrand in line "
                                + parser.getLocation()
                                        .getLineNumber()
                                + " of file "
                                + fName);
                    }
                }
                // Stop entries are added in document order together with their sequence number;
                // the order is not checked here.
                line.addStrandStop(stopId, platformId, sequenceNum);
            } else if ("name".equals(elmName)) {
                // The first entry returned gives the name, which is the official name when
                // parseNameType23 found one. An element that yields no entry makes get(0) throw
                // IndexOutOfBoundsException, which is not caught and ends the load.
                line.strands.get(line.strands.size() - 1).name = parseNameType23(parser)
                        .get(0).text;
            } else if ("names".equals(elmName)) {
                line.strands.get(line.strands.size() - 1).name = parseNames240(parser)
                        .get(0).text;
            } else if ("headSign".equals(elmName)) {
                line.strands.get(line.strands.size() - 1).headSign = parseNameType23(parser)
                        .get(0).text;
            } else if ("transitRun".equals(elmName)) {
                // The run is null when its parsing failed, and it is added either way.
                line.addTransitRun(parseTransitRun23(parser));
            } else if ("transitStrandStops".equals(elmName)) {
            } else if ("transitRuns".equals(elmName)) {
            } else if ("STLLinks".equals(elmName)) {
            } else if ("STLLinkRef".equals(elmName)) {
                // The link reference must be an href that begins with '#'. After the '#' is
                // removed, the characters from index 6 on are parsed as the link number. For
                // example, "#abcdef42" gives the id "abcdef42" and the number 42, so the row
                // written is {abcdef42, 42, strandId, lineId, linkSeq}.
                String stLinkId = parser
                        .getAttributeValue(DICITags.QN_HREF
                                .getNamespaceURI(),
                                           DICITags.QN_HREF.getLocalPart());
                // A missing, empty or unprefixed href is logged and the reference skipped, and
                // linkSeq does not advance for it.
                if (stLinkId == null || stLinkId.length() == 0
                        || stLinkId.charAt(0) != '#') {
                    log.error("stLink ID not set for element \""
                            + parser.getLocalName() + "\" in line "
                            + parser.getLocation().getLineNumber()
                            + " in file " + fName);
                } else {
                    stLinkId = stLinkId.substring(1);
                    String[] row = new String[] {
                                                 stLinkId,
                                                 String.valueOf(Long
                                                         .parseLong(stLinkId
                                                                 .substring(6))),
                                                 String.valueOf(strandId),
                                                 String.valueOf(line.lineId),
                                                 String.valueOf(linkSeq) };
                    stlLinkStrandWriter.addLinkStrandReference(row);
                    // linkSeq counts only the accepted references, starting at 0 for each strand,
                    // so it gives each link's position in the strand.
                    linkSeq++;
                }
            } else {
                log.warn("parseTransitStrand: unkown element \""
                        + parser.getLocalName() + "\" in line "
                        + parser.getLocation().getLineNumber() + " in file "
                        + fName);
            }
        }
    }
    
    /**
     * Reads one run: its validity attributes, names, stop times, frequencies, frequency times and
     * DT validity texts, returning at the transitRun end tag. Any failure is logged, shown in a
     * dialog when a display exists, and gives null.
     */
    private TransitRun parseTransitRun23(XMLStreamReader parser) {
        try {
            TransitRun run = new TransitRun();
            
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                if ("validityPeriodGdf".equals(parser
                        .getAttributeLocalName(i))) {
                    run.validityPeriodGdf = parser.getAttributeValue(i);
                } else if ("validityPeriodSif"
                        .equals(parser.getAttributeLocalName(i))) {
                    run.validityPeriodSif = parser.getAttributeValue(i);
                }
            }
            
            // Only the transitRun end tag ends the run. Other end tags and text events are passed
            // over.
            while (parser.hasNext()) {
                int xmlRes = parser.next();
                switch (xmlRes) {
                    case XMLStreamConstants.END_ELEMENT:
                        if ("transitRun".equals(parser.getLocalName())) {
                            return run;
                        }
                        continue;
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.COMMENT:
                    case XMLStreamConstants.END_DOCUMENT:
                    case XMLStreamConstants.CDATA:
                        continue;
                    default:
                        break;
                }
                
                if ("name".equals(parser.getLocalName())) {
                    run.names.addAll(parseNameType23(parser));
                } else if ("names".equals(parser.getLocalName())) {
                    run.names.addAll(parseNames240(parser));
                } else if ("transitTimes"
                        .equals(parser.getLocalName())
                        || "transitTime"
                                .equals(parser.getLocalName())) {
                    // Both transitTimes and transitTime create one entry from the attributes of
                    // that element. The list is created on first use, so a run without such
                    // elements keeps null there.
                    TransitRun.TransitTimes tt = run.new TransitTimes();
                    
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String attName = parser
                                .getAttributeLocalName(i);
                        if ("StopId".equalsIgnoreCase(attName)) {
                            tt.stopId = Long.parseLong(parser
                                    .getAttributeValue(i));
                        } else if ("platformId".equals(attName)) {
                            tt.platformId = Long.parseLong(parser
                                    .getAttributeValue(i));
                        } else if ("arrivalTime".equals(attName)) {
                            tt.arrivalTime = parser
                                    .getAttributeValue(i);
                        } else if ("departureTime".equals(attName)) {
                            tt.departureTime = parser
                                    .getAttributeValue(i);
                        } else {
                            log.warn("unknown attribute while parsing TransitTimes: \""
                                    + attName
                                    + "\" Value=\""
                                    + parser.getAttributeValue(i)
                                    + "\" in line number "
                                    + parser.getLocation()
                                            .getLineNumber());
                        }
                    }
                    if (run.transitTimes == null) {
                        run.transitTimes = new LinkedList<>();
                    }
                    run.transitTimes.add(tt);
                } else if ("transitFrequencies".equals(parser
                        .getLocalName())
                        || "transitFrequency"
                                .equals(parser.getLocalName())) {
                    // Frequencies work like stop times: one entry per element, from its
                    // attributes, with the list created on first use.
                    TransitRun.TransitFrequencies tf = run.new TransitFrequencies();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String attName = parser
                                .getAttributeLocalName(i);
                        if ("startTime".equals(attName)) {
                            tf.startTime = parser
                                    .getAttributeValue(i);
                        } else if ("endTime".equals(attName)) {
                            tf.endTime = parser.getAttributeValue(i);
                        } else if ("headway_secs".equals(attName)) {
                            tf.headway_secs = parser
                                    .getAttributeValue(i);
                        } else {
                            log.warn("unknown attribute while parsing TransitFrequencies: \""
                                    + attName
                                    + "\" Value=\""
                                    + parser.getAttributeValue(i)
                                    + "\" in line number "
                                    + parser.getLocation()
                                            .getLineNumber());
                        }
                    }
                    if (run.transitFrequencies == null) {
                        run.transitFrequencies = new LinkedList<>();
                    }
                    run.transitFrequencies.add(tf);
                } else if ("frequencyTime".equals(parser
                        .getLocalName())) {
                    
                    // sequenceNum must be an integer and the ids must be longs. A malformed value
                    // throws, and the catch below turns the whole run into null.
                    TransitRun.FrequencyTime ft = run.new FrequencyTime();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String attName = parser
                                .getAttributeLocalName(i);
                        if ("StopId".equalsIgnoreCase(attName)) {
                            ft.stopId = Long.parseLong(parser
                                    .getAttributeValue(i));
                        } else if ("platformId".equals(attName)) {
                            ft.platformId = Long.parseLong(parser
                                    .getAttributeValue(i));
                        } else if ("sequenceNum".equals(attName)) {
                            ft.sequenceNum = Integer.parseInt(parser
                                    .getAttributeValue(i));
                        } else if ("runTime".equals(attName)) {
                            ft.runTime = parser
                                    .getAttributeValue(i);
                        } else {
                            log.warn("unknown attribute while parsing frequencyTime: \""
                                    + attName
                                    + "\" Value=\""
                                    + parser.getAttributeValue(i)
                                    + "\" in line number "
                                    + parser.getLocation()
                                            .getLineNumber());
                        }
                    }
                    if (run.frequencyTime == null) {
                        run.frequencyTime = new LinkedList<>();
                    }
                    run.frequencyTime.add(ft);
                } else if ("validityPeriod".equals(parser
                        .getLocalName())) {
                } else if ("DTM".equals(parser.getLocalName())) {
                } else if ("DT".equals(parser.getLocalName())) {
                    // Each DT becomes one validity string, such as "Mon(from 08:00 to 18:00)",
                    // appended in document order.
                    String validityPeriod = parseDTasString(parser);
                    if (run.validity == null) {
                        run.validity = new LinkedList<String>();
                    }
                    run.validity.add(validityPeriod);
                } else if ("frequencyTimes".equals(parser
                        .getLocalName())) {
                } else {
                    log.warn("parseTransitRun23: unkown element \""
                            + parser.getLocalName() + "\" in line "
                            + parser.getLocation().getLineNumber());
                }
            }
            // Reached when the input ends before the transitRun end tag.
            return run;
        } catch (Throwable t) {
            log.error("Failed to parse transitRun", t);
            if (!GraphicsEnvironment.isHeadless())
                JOptionPane.showMessageDialog(null, t.getMessage(), "Error",
                                              JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }
    
    /**
     * Parses a transit company subtree, including nested transit systems and lines, and hands its
     * attributes to the company attribute writer.
     */
    private TransitCompany parseTransitCompany(XMLStreamReader parser,
            TransitCompany company, TransitSystem sys, String fName)
            throws NumberFormatException, XMLStreamException {
        // Attributes: companyId must be an integer, default is ignored, and any other attribute is
        // kept as a generic pair.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if ("companyId"
                    .equals(parser.getAttributeLocalName(i))) {
                company.companyId = Long.parseLong(parser
                        .getAttributeValue(i));
            } else if ("names".equals(parser.getAttributeLocalName(i))) {
                ArrayList<Name> names = parseNames240(parser);
                if (names != null && names.size() != 0) {
                    company.companyName = names.get(0).text;
                }
            } else if ("name".equals(parser.getAttributeLocalName(i))) {
                ArrayList<Name> names = parseNameType23(parser);
                if (names != null && names.size() != 0) {
                    company.companyName = names.get(0).text;
                }
            } else if ("default".equals(parser
                    .getAttributeLocalName(i))) {
            } else {
                // Any other attribute is kept as a generic pair of attribute name and value.
                company.companyAttributes.add(new PairOfStrings(parser.getAttributeLocalName(i), parser.getAttributeValue(i)));
            }
        }
        
        while (parser.hasNext()) {
            int xmlRes = parser.next();
            
            // Reading stops at the end of transitCompany, and also at the end of transitCompanies,
            // transitSystem or transitLine if the parser meets one of those first.
            if (xmlRes == XMLStreamConstants.END_ELEMENT
                    && ("transitCompany".equals(parser
                            .getLocalName())
                            || "transitCompanies".equals(parser
                                    .getLocalName()) || "transitSystem"
                                .equals(parser.getLocalName()) || "transitLine"
                        .equals(parser.getLocalName()))) {
                break;
            }
            switch (xmlRes) {
                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.COMMENT:
                case XMLStreamConstants.END_DOCUMENT:
                case XMLStreamConstants.CDATA:
                    continue;
                default:
                    break;
            }
            
            if ("name".equals(parser.getLocalName())) {
                // The first entry gives the company name, and every entry is kept as a pair of
                // name metadata and text. A name element that yields nothing is logged as an
                // error.
                ArrayList<Name> compNames = parseNameType23(parser);
                if (compNames == null || compNames.size() == 0) {
                    log.error("Failed to parse names for TransitCompany in "
                            + parser.getLocalName() + "\" in line "
                            + parser.getLocation().getLineNumber()
                            + " in file " + fName);
                } else {
                    company.companyName = compNames.get(0).text;
                    for (Name nam : compNames) {
                        company.companyAttributes.add(new PairOfStrings(
                                nam.getNameMetaAsString(), nam.text));
                    }
                }
            } else if ("names".equals(parser.getLocalName())) {
                // The names form is read inside its own try block, so an exception there is logged
                // and shown, and the rest of the company is still read.
                try {
                    ArrayList<Name> compNames = parseNames240(parser);
                    if (compNames == null || compNames.size() == 0) {
                        log.error("Failed to parse names for TransitCompany in "
                                + parser.getLocalName()
                                + "\" in line "
                                + parser.getLocation().getLineNumber()
                                + " in file " + fName);
                    } else {
                        company.companyName = compNames.get(0).text;
                        for (Name nam : compNames) {
                            company.companyAttributes.add(new PairOfStrings(nam
                                    .getNameMetaAsString(), nam.text));
                        }
                    }
                } catch (Exception e) {
                    log.error("Exception caught while parsing names for COMPANY",
                              e);
                    if (!GraphicsEnvironment.isHeadless())
                        JOptionPane.showMessageDialog(null, e.getMessage(),
                                                      "Error",
                                                      JOptionPane.ERROR_MESSAGE);
                }
            } else if ("contacts".equals(parser.getLocalName())) {
                // Contacts and company features are both stored as generic pairs of path and value
                // in the company's list.
                storeGenericAttributes(parser,
                                       company.companyAttributes);
            } else if ("transitCompanyFeatures".equals(parser.getLocalName())) {
                storeGenericAttributes(parser,
                                       company.companyAttributes);
            } else if ("transitSystem"
                    .equals(parser.getLocalName())) {
                // Systems nested in a company always use the 2.3 reader. The local sys is
                // replaced, so lines read later in this company get this system, while the
                // caller's own sys variable is not changed.
                sys = parseTransitSystem23(parser, fName, company);
                transitSystemAtts.addGenericAttributes(
                                                       sys.genericAtts,
                                                       sys.systemId);
            } else if ("transitLine"
                    .equals(parser.getLocalName())) {
                // A line directly inside the company uses the system read most recently in this
                // company, or else the one passed in.
                parseTransitLine23(parser, fName, company, sys);
            } else {
                log.warn("unkown attribute \"" + parser.getLocalName() + "\" in line " + parser.getLocation().getLineNumber() + " in file " + fName);
            }
        }
        // write the generic attributes for the company only after
        // reading the complete element
        transitCompanyAtts.addGenericAttributes(company.companyAttributes,
                                                company.companyId);
        // The returned object is the argument itself. Its callers start a new company for the next
        // transitCompany element.
        return company;
    }
    
    /**
     * Parses a "transit transfer" element from the DICI XML
     * 
     * @param parser
     * @throws XMLStreamException
     */
    private void parseTransitTransfer(XMLStreamReader parser)
            throws XMLStreamException {
        // The attributes fill the ids; a missing one stays at its default, and others are ignored.
        // nextTag then moves to the first child start tag, skipping whitespace and comments;
        // non-whitespace text there makes it throw XMLStreamException.
        TransitTransfer ttrans = new TransitTransfer();
        
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attName = parser.getAttributeLocalName(i);
            if ("transferId".equals(attName)) {
                ttrans.transitTransferId = Long.parseLong(parser.getAttributeValue(i));
            } else if ("stopId1".equals(attName)) {
                ttrans.stopId1 = Long.parseLong(parser.getAttributeValue(i));
            } else if ("platformId1".equals(attName)) {
                ttrans.platformId1 = Long.parseLong(parser.getAttributeValue(i));
            } else if ("stopId2".equals(attName)) {
                ttrans.stopId2 = Long.parseLong(parser.getAttributeValue(i));
            } else if ("platformId2".equals(attName)) {
                ttrans.platformId2 = Long.parseLong(parser.getAttributeValue(i));
            } else if ("systemId2".equals(attName)) {
                ttrans.systemId2 = Long.parseLong(parser.getAttributeValue(i));
            }
        }
        parser.nextTag();
        // If the transfer has no child element, nextTag lands on the transfer's own end tag and
        // the warning is logged.
        if ("transitTransferAttribution"
                .equals(parser.getLocalName())) {
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                if ("external".equals(parser
                        .getAttributeLocalName(i))) {
                    ttrans.external = Boolean.parseBoolean(parser
                            .getAttributeValue(i));
                } else if ("approximateTransferTime"
                        .equals(parser
                                .getAttributeLocalName(i))) {
                    ttrans.transferTime = parser
                            .getAttributeValue(i);
                }
            }
        } else {
            log.warn("unkown element in parseTransitTransfer \""
                    + parser.getLocalName() + "\" in line "
                    + parser.getLocation().getLineNumber());
        }
        // The transfer is written in every case, whether or not its attribution was found.
        transitTransferWriter.addTransitTransfer(ttrans);
    }
    
    /**
     * Reads an STLLink from the XML subtree, advancing the cursor to the end element
     * 
     * @param parser
     *                   The parser instance to read the subtree from
     * @param fName
     *                   The filename of the XML file descibing this subtree, for error handling only
     */
    private void parseSTLLink(XMLStreamReader parser, String fName) {
        // The link carries its start line and file name. Its id is the gml id attribute, read
        // before any child.
        STLLink lnk = new STLLink(parser.getLocation()
                .getLineNumber(), fName);
        lnk.linkID = parser.getAttributeValue(DICITags.QN_GML_ID.getNamespaceURI(),
                                              DICITags.QN_GML_ID.getLocalPart());
        
        // Any failure in the subtree, including a malformed number, is logged with the link's id
        // (the parser may stand on text, which has no name) and shown in a dialog where there is
        // a display. The link is then still compiled and written with whatever fields were read
        // before the failure. The parser may be left inside the link subtree.
        try {
            // Children are read up to the STLLink end tag. Each branch below reads only a few
            // events, so a child's own children come back to this loop and are logged as unknown.
            while (parser.hasNext()) {
                int res = parser.next();
                if (res == XMLStreamConstants.END_ELEMENT
                        && "STLLink".equals(parser.getLocalName())) {
                    break;
                }
                switch (res) {
                    case XMLStreamConstants.END_ELEMENT:
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.COMMENT:
                    case XMLStreamConstants.END_DOCUMENT:
                    case XMLStreamConstants.CDATA:
                        continue;
                    default:
                        break;
                }
                
                if ("GroundLevel".equals(parser.getLocalName())) {
                    // GroundLevel keeps the raw text that follows the start tag. Tunnel is true
                    // only for the text "true" in any case.
                    parser.next();
                    lnk.groundLevel = parser.getText();
                } else if ("Tunnel".equals(parser.getLocalName())) {
                    parser.next();
                    lnk.tunnel = Boolean.parseBoolean(parser.getText());
                } else if ("RefJunction".equals(parser.getLocalName())) {
                    // In 2.3.2 and 2.3.3 the href sits on a child of RefJunction, which nextTag
                    // reaches. In every other version, including -1, it is read from RefJunction
                    // itself. A leading '#' is then removed, so "#J7" becomes "J7".
                    switch (schemaVersion) {
                        case SCHEMA_232:
                        case SCHEMA_233:
                            parser.nextTag();
                            break;
                        default:
                            break;
                    }
                    lnk.refJunction = parser
                            .getAttributeValue(DICITags.QN_HREF
                                    .getNamespaceURI(),
                                               DICITags.QN_HREF.getLocalPart());
                    if (lnk.refJunction != null
                            && lnk.refJunction.length() != 0
                            && lnk.refJunction.charAt(0) == '#') {
                        lnk.refJunction = lnk.refJunction.substring(1);
                    }
                } else if ("NonRefJunction".equals(parser.getLocalName())) {
                    // NonRefJunction follows the same rules as RefJunction, both for the
                    // schema-dependent step to the child and for removing the '#'.
                    switch (schemaVersion) {
                        case SCHEMA_232:
                        case SCHEMA_233:
                            parser.nextTag();
                            break;
                        default:
                            break;
                    }
                    lnk.nonRefJunction = parser
                            .getAttributeValue(DICITags.QN_HREF
                                    .getNamespaceURI(),
                                               DICITags.QN_HREF.getLocalPart());
                    if (lnk.nonRefJunction != null
                            && lnk.nonRefJunction.length() != 0
                            && lnk.nonRefJunction.charAt(0) == '#') {
                        lnk.nonRefJunction = lnk.nonRefJunction.substring(1);
                    }
                } else if ("curveProperty"
                        .equals(parser.getLocalName())) {
                    //skip to the position list
                    parser.nextTag();
                    parser.nextTag();
                    parser.next();
                    // The position list alternates values: even indices go to y and odd ones to x,
                    // each multiplied by 100000 and truncated. For example, "52.5 13.25 52.75
                    // 13.5" gives y [5250000, 5275000] and x [1325000, 1350000]. Two spaces in a
                    // row produce an empty token, which makes parseDouble throw and ends the loop
                    // through the catch below.
                    String[] posList = parser.getText().split(" ");
                    for (int i = 0; i < posList.length; i++) {
                        double coord = Double.parseDouble(posList[i]);
                        if (i % 2 == 0) {
                            lnk.y.add((int) (coord * 100000.0));
                        } else {
                            lnk.x.add((int) (coord * 100000.0));
                        }
                    }
                } else {
                    log.error("unkown attribute \"" + parser.getLocalName()
                            + "\" in line "
                            + parser.getLocation().getLineNumber()
                            + " in file " + fName);
                }
            }
        } catch (Throwable t) {
            log.error(
                      "Error in STLLink \"" + lnk.linkID + "\" in line "
                              + parser.getLocation().getLineNumber()
                              + " in file " + fName, t);
            if (!GraphicsEnvironment.isHeadless())
                JOptionPane.showMessageDialog(null, t.getMessage(), "Error",
                                              JOptionPane.ERROR_MESSAGE);
        }
        // compileAttributes runs after the loop in every case, including after a failure, so the
        // link is always written.
        lnk.compileAttributes();
        stlLinkWriter.addSTLLink(lnk);
    }
    
    /**
     * Parses a DICI Specific date/time/period XML subtree
     * 
     * @param parser
     *                   The XML stream reader to read the subtree from
     * @return A human readable string
     * @throws XMLStreamException
     *                   The parser may run into an exception when hitting malformed XML
     */
    private String parseDTasString(XMLStreamReader parser)
            throws XMLStreamException {
        // Builds readable text from one date/time subtree. For example, dayOfWeek Mon followed by
        // a time with startTime 08:00 and endTime 18:00 gives "Mon(from 08:00 to 18:00)". A second
        // dayOfWeek would start with ", ". An Open24Hours of true adds "Open24Hours", after a
        // space when text already exists.
        StringBuilder dateTime = new StringBuilder();
        while (parser.hasNext()) {
            int res = parser.next();
            
            // The loop also stops at the end of Open24Hours, accessPointHours or attendantHours.
            // So text after an Open24Hours element in the same DT is left to the caller's loop.
            if (res == XMLStreamConstants.END_ELEMENT
                    && ("DT".equals(parser.getLocalName())
                            || "accessPointHours".equals(parser
                                    .getLocalName())
                            || "Open24Hours".equals(parser.getLocalName()) || "attendantHours"
                                .equals(parser.getLocalName()))) {
                break;
            }
            
            switch (res) {
                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.COMMENT:
                case XMLStreamConstants.END_DOCUMENT:
                case XMLStreamConstants.CDATA:
                    continue;
                default:
                    break;
            }
            
            // date and DTM are accepted without adding any text. time only opens the parenthesis
            // that endTime closes, so a time without an endTime leaves it open.
            if ("date".equals(parser.getLocalName())) {
            } else if ("dayOfWeek".equals(parser.getLocalName())) {
                
                if (dateTime.length() != 0) {
                    dateTime.append(',').append(' ');
                }
                // The day's text is taken from the event right after the start tag, so an empty
                // dayOfWeek makes getText throw.
                parser.next();
                dateTime.append(parser.getText());
            } else if ("time".equals(parser.getLocalName())) {
                dateTime.append('(');
            } else if ("Open24Hours"
                    .equals(parser.getLocalName())) {
                parser.next();
                String value = parser.getText();
                try {
                    if (Boolean.parseBoolean(value)) {
                        if (dateTime.length() != 0) {
                            dateTime.append(' ');
                        }
                        dateTime.append("Open24Hours");
                    }
                } catch (Exception e) {
                    log.warn("Cannot parse \"Open24Hours\" in line "
                            + parser.getLocation().getLineNumber(), e);
                }
            } else if ("startTime".equals(parser
                    .getLocalName())
                    || "start".equals(parser.getLocalName())) {
                // startTime and start behave the same; each appends "from " and the raw text,
                // without trimming.
                dateTime.append("from ");
                parser.next();
                dateTime.append(parser.getText());
            } else if ("endTime".equals(parser.getLocalName())
                    || "end".equals(parser.getLocalName())) {
                dateTime.append(" to ");
                parser.next();
                dateTime.append(parser.getText());
                dateTime.append(')');
            } else if ("DTM".equals(parser.getLocalName())) {
            } else {
                log.warn("unkown element in DT \""
                        + parser.getLocalName() + "\" in line "
                        + parser.getLocation().getLineNumber());
            }
        }
        return dateTime.toString();
    }
    
    /**
     * Stores the text and attributes of the current element's subtree as pairs of pseudo XPath and value.
     */
    private void storeGenericAttributes(XMLStreamReader parser,
            LinkedList<PairOfStrings> genericAttributes) {
        try {
            // Replacing a null list here changes only the local parameter, and the caller keeps
            // its null. Callers that want the pairs must create the list first, as the transit
            // stop parsers do.
            if (genericAttributes == null) {
                genericAttributes = new LinkedList<PairOfStrings>();
            }
            
            // Example: called on transitStopFeatures holding <feature kind="x">Bench</feature>, it
            // stores ("transitStopFeatures/feature#kind", "x") and ("transitStopFeatures/feature",
            // "Bench"). Whitespace-only text is skipped.
            xPathEmu.clear();
            String tagName = parser.getLocalName();
            xPathEmu.add(tagName);
            
            while (parser.hasNext()) {
                int xmlRes = parser.next();
                
                switch (xmlRes) {
                    case XMLStreamConstants.END_ELEMENT:
                        // The method returns at the first end tag with the starting element's
                        // name, so a nested element of the same name ends the walk early. Every
                        // other end tag removes one path entry.
                        if (tagName.equals(parser.getLocalName())) {
                            return;
                        }
                        xPathEmu.removeLast();
                        break;
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.CDATA:
                        String text = parser.getText().trim();
                        if (text.length() != 0) {
                            genericAttributes
                                    .add(new PairOfStrings(genXPath(xPathEmu), text));
                        }
                        break;
                    case XMLStreamConstants.COMMENT:
                    case XMLStreamConstants.END_DOCUMENT:
                        break;
                    default:
                        // Each start tag pushes its local name, so namespace prefixes are not part
                        // of the path. Each attribute becomes a pair whose key is the path, a '#'
                        // and the attribute's name.
                        xPathEmu.add(parser.getLocalName());
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            genericAttributes
                                    .add(new PairOfStrings(
                                                           genXPath(xPathEmu) + '#'
                                                                   + parser.getAttributeLocalName(i),
                                                           parser.getAttributeValue(i)));
                        }
                        break;
                }
            }
        } catch (Throwable t) {
            // Errors are logged as fatal but not rethrown. The caller goes on with the pairs
            // stored so far, with the parser wherever the failure left it.
            log.fatal("An error occured while trying to store generic attributes.",
                      t);
            if (!GraphicsEnvironment.isHeadless())
                JOptionPane.showMessageDialog(null, t.getMessage(), "Error",
                                              JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Generates an XPath inspired list of element names in a path, separated by slashes. This string can
     * be used for easy reading, or logging. WARNING: The function mutates a shared StringBuilder instance.
     * Only for one-off use...
     * 
     * @return The path, or a single blank for an empty path
     * @param xPathEmu
     */
    private static String genXPath(LinkedList<String> xPathEmu) {
        // Reuses the static buffer, so the result must be taken before the next call. For example,
        // [a, b] gives "a/b": each name is followed by a slash, and the last slash is cut off.
        xPathBuf.setLength(0);
        if (xPathEmu.size() == 0) {
            return " ";
        }
        for (String element : xPathEmu) {
            xPathBuf.append(element).append('/');
        }
        return xPathBuf.substring(0, xPathBuf.length() - 1).toString();
    }
    
    /**
     * Link attribute locations are stored by ordinal, so the declaration order is part of the
     * stored data: NONE is 0 and LEFT_RIGHT_MIDDLE is 7.
     */
    public enum PathLocation {
        NONE("NONE"),
        LEFT("LEFT"),
        RIGHT("RIGHT"),
        LEFT_RIGHT("LEFT_RIGHT"),
        MIDDLE("MIDDLE"),
        LEFT_MIDDLE("LEFT_MIDDLE"),
        RIGHT_MIDDLE("RIGHT_MIDDLE"),
        LEFT_RIGHT_MIDDLE("LEFT_RIGHT_MIDDLE");
        
        private final String pathLocation;
        
        PathLocation(String pathLocation) {
            this.pathLocation = pathLocation;
        }
        
        public String getPathLocation() {
            return pathLocation;
        }
        
    }
    
    /**
     * Skips to the end of the current element - the parser will be at the element's opening tag when
     * calling and at the closing tag on successful completion. THIS METHOD ONLY WORKS IF THERE ARE NO
     * NESTED ELEMENTS OF THE SAME TYPE!
     * 
     * @param parser
     * @throws XMLStreamException
     */
    void skipElement(XMLStreamReader parser) throws XMLStreamException {
        // The walk ends at the first end tag whose local name equals that of the starting element.
        // If the document ends first, the method returns with the parser at the end.
        String elmName = parser.getLocalName();
        
        while (parser.hasNext()) {
            int xmlRes = parser.next();
            
            switch (xmlRes) {
                case XMLStreamConstants.END_ELEMENT:
                    if (elmName.equals(parser.getLocalName())) {
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Flushes the data processed up to this point to the database; for SQL Server it waits three
     * seconds instead.
     * 
     * @throws SQLException
     *                   The function might throw an exception in case of a database access problem
     */
    private void flushWriters() throws SQLException {
        // SQL Server gets a three-second pause per file instead of a flush. With 20 files
        // that adds 60 seconds.
        if (map.getDatabaseType() == Map.DB_SQLSERVER) {
            // Thread.sleep clears the interrupt flag when it throws, and the interrupt is only
            // logged at debug level, so the loader carries on with the next file.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                log.debug(e.getMessage(), e);
            }
        } else {
            // Flushes the writers in the order of the writer fields. A writer added in initWriters
            // needs a line here as well as in the close and join lists of loadXML.
            transitStopWriter.flush();
            accPntWriter.flush();
            stlJunctionWriter.flush();
            stlStopWriter.flush();
            stlLinkWriter.flush();
            virtualConnWriter.flush();
            linkAttWriter.flush();
            transitTransferWriter.flush();
            transitGuidanceWriter.flush();
            transitRunWriter.flush();
            transitLineWriter.flush();
            transitStrandWriter.flush();
            transitSystemAtts.flush();
            transitLineAtts.flush();
            transitStopAtts.flush();
            transitCompanyAtts.flush();
            stlLineWriter.flush();
            stlStrandWriter.flush();
            stlLinkStrandWriter.flush();
        }
    }
    
    /** Buffer for building the pseudo XPath */
    private static final StringBuilder xPathBuf = new StringBuilder();
    
    /**
     * Keeps a pseudo Xpath
     * 
     * TODO: This variable (and the access methods) are not MT safe.
     */
    private static final LinkedList<String> xPathEmu = new LinkedList<String>();
    
    /**
     * Name of the property storing the data file paths.
     */
    public static final String FILE_ROOT_PROPERTY_NAME = "DICI_XML_PATHS";
    
    /** The writers responsible for the data export */
    private TransitStopWriter transitStopWriter;
    /**
     * Like every writer field, this stays null until initWriters runs for the first root path. The
     * parse methods call the writers without checking for null.
     */
    private AccessPointWriter accPntWriter;
    private STLJunctionWriter stlJunctionWriter;
    private STLStopWriter stlStopWriter;
    private STLLinkWriter stlLinkWriter;
    private VirtualConnectionWriter virtualConnWriter;
    private LinkAttWriter linkAttWriter;
    private TransitTransferWriter transitTransferWriter;
    private TransitGuidanceWriter transitGuidanceWriter;
    private TransitLineWriter transitLineWriter;
    private TransitRunWriter transitRunWriter;
    private TransitStrandWriter transitStrandWriter;
    private GenericAttWriter transitSystemAtts;
    private GenericAttWriter transitLineAtts;
    private GenericAttWriter transitStopAtts;
    private GenericAttWriter transitCompanyAtts;
    private STLStrandWriter stlStrandWriter;
    private STLLineWriter stlLineWriter;
    /**
     * The group that holds all writer threads of the current load; it is replaced on each loadXML
     * call.
     */
    private ThreadGroup writerThreads;
    private STLLinkStrandWriter stlLinkStrandWriter;
    
    /**
     * The root paths, each a file or a directory, in the order they are loaded.
     */
    String[] rootDir;
    
    /** Reference to the database */
    private Map map;
    /** The stream of the file currently being read */
    private InputStream currentFileInputStream;
    /**
     * Set in loadXML, not in a constructor, so it is null until the load starts.
     */
    private Logger log;
    /**
     * Schema versions as compared by the switches in the parse methods. Each is set from a
     * matching substring of a schemaLocation value, for example "2.3.2" for SCHEMA_232.
     */
    public static final int SCHEMA_232 = 232;
    public static final int SCHEMA_233 = 233;
    public static final int SCHEMA_240 = 240;
    /**
     * -1 until a schemaLocation matches. It is never reset, so it carries over between files and
     * between root paths.
     */
    protected int schemaVersion = -1;
    
}
