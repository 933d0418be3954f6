package com.velvorix.rdf_psf_lite_compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderAttribute;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Runs layer compilers in three calls each (compilePrepare, compile, compileFinish), then records
 * tiling and install status.
 */
public class Compiler {

	private boolean stopFlag;
	private Logger log;

	protected Map map;
	/**
	 * Under TEMP, or under the system's temporary directory (java.io.tmpdir) if TEMP is unset.
	 */
	private String tempDirPath = java.util.Objects.requireNonNullElse(java.lang.System.getenv("TEMP"), java.lang.System.getProperty("java.io.tmpdir")) + "/RDFViewer";

	/**
	 * Creates a compiler for an existing map connection.
	 * @param map the map to compile layers for
	 * @param tempDirPath directory for temporary compilation files
	 */
	public Compiler(Map map, String tempDirPath) {
		this.map = map;
		this.tempDirPath = tempDirPath;
		log = Logger.getLogger(getClass());
	}

	/**
	 * Main call for command-line invocation
	 * @param args command-line arguments
	 */
	public static void main(String[] args) {
		try {
			// The constructor performs the whole run. Usage errors return normally, so they still
			// exit with 0.
			new Compiler(args);
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Command-line call
	 */
	public Compiler(String[] args) throws Exception {
		String jdbcURL = null;
		String dbUser = null;
		String dbPass = null;
		String logDir = null;
		List<String> layerFilePathPropertyNames = new ArrayList<String>();
		List<String> layerFilePaths = new ArrayList<String>();
		// Value options consume the next argument. A missing value throws
		// ArrayIndexOutOfBoundsException, which main turns into exit -1.
		for (int i=0; i<args.length; i++) {
			String opt = args[i];
			if (opt.equals("-jdbcurl")) {
				jdbcURL = args[++i];
			} else if (opt.equals("-dbuser")) {
				dbUser = args[++i];
			} else if (opt.equals("-dbpass")) {
				dbPass = args[++i];
			} else if (opt.equals("-logToFile")) {
				logDir = args[++i];
			} else if (opt.equals("-tempdir")) {
				tempDirPath = args[++i];
			} else if (opt.equals("-set_layers_file_path")) {
				// Both lists grow together, so index i pairs a property name with its path.
				layerFilePathPropertyNames.add(args[++i]);
				layerFilePaths.add(args[++i]);
			} else {
				System.out.println("invalid command line option '" + opt + "'");
				printUsage();
				return;
			}
		}
		if (jdbcURL == null || dbUser == null || dbPass == null) {
			System.out.println("Required parameters: -jdbcurl -dbuser -dbpass");
			printUsage();
			return;
		}
		//
		// Configure log4j
		//
		Logger.getRootLogger().setLevel(Level.WARN);
		Logger.getRootLogger().setAdditivity(true);
		Logger.getLogger("com.velvorix").setLevel(Level.DEBUG);
		Logger.getLogger("com.nokia").setLevel(Level.DEBUG);
		PatternLayout logLayout = new PatternLayout("%d{yy-MM-dd HH:mm:ss}[%c{1}]%-5p: %m%n");
		ConsoleAppender consoleAppender = new ConsoleAppender(logLayout, "System.out");
		consoleAppender.setThreshold(Level.DEBUG);
		Logger.getLogger("com.velvorix").addAppender(consoleAppender);
		Logger.getLogger("com.nokia").addAppender(consoleAppender);
		if (logDir != null) {
			// The timestamp gives every run its own log file.
			File logFileName = new File(logDir+"/RDF_Installer_" + System.currentTimeMillis() + ".log");
			FileAppender fileApp = new FileAppender(logLayout, logFileName.getAbsolutePath(), true);
			fileApp.setAppend(true);
			fileApp.setEncoding("UTF-8");
			// The file appender sits on the root logger. It receives DEBUG output propagated from
			// com.velvorix and com.nokia, and WARN or higher from everything else.
			Logger.getRootLogger().addAppender(fileApp);
			System.out.println("logging to file: " + logFileName.getAbsolutePath());
		}
		log = Logger.getLogger(getClass());
		//
		// Main code
		//
		map = new Map(jdbcURL, dbUser, dbPass, false, true);
		// Must follow opening the Map. Each path given resets its compilers' layers to uncompiled,
		// forcing recompilation.
		setLayerFilePaths(layerFilePathPropertyNames, layerFilePaths);
		List<LayersCompiler> compilers = selectLayerCompilers(null);
		compileLayers(compilers, true);
		// Leaves the stop flag set; compileLayers resets it on its next call.
		this.stopCompilation();
		map.close();
	}

	private void setLayerFilePaths(List<String> layerFilePathPropertyNames, List<String> layerFilePaths) throws Exception {
		for (int i=0; i<layerFilePathPropertyNames.size(); i++) {
			String layerFilePathPropertyName = layerFilePathPropertyNames.get(i);
			String layerFilePath = layerFilePaths.get(i);
			boolean found = false;
			for (LayersCompiler lc : map.layers.getLayersCompilers()) {
				// Every compiler with a matching property name gets the path.
				if (lc.getFileRootDirPropName() != null &&
						lc.getFileRootDirPropName().equals(layerFilePathPropertyName)) {
					found = true;
					lc.setFileRootDir(layerFilePath);
					// Mark all the layers associated with this compiler as not compiled
					for (LayerTileLoader l : lc.layersToCompile) {
						l.compiled = false;
					}
				}
			}
			// An unknown name aborts before any compilation starts.
			if (!found)
				throw new Exception("Unknown layer file path property name '"+layerFilePathPropertyName+"'," +
						" or the layer compiler needs no file paths");
		}
	}

	protected void printUsage() {
		System.out.println("\nParameters:\n\n"
				+ "-jdbcurl <database connection url>\n"
				+ "-dbuser <username>\n"
				+ "-dbpass <password>\n"
				+ "-set_layers_file_path <layerFilePathPropertyName> <layerFilePath> can be set multiple times\n\n");
	}


	/**
	 * Returns a list of layer compilers filtered by layers to consider
	 * @param layersToConsider layers of interest, or null for all layers
	 * @return The resulting list of compilers
	 */
	public List<LayersCompiler> selectLayerCompilers(LayerTileLoader[] layersToConsider) throws Exception {
		// Collect all compilers for layers selected for consideration (all layers if none selected)
		List<LayersCompiler> compilersToConsider = new ArrayList<LayersCompiler>();
		for (LayersCompiler lc : map.layers.getLayersCompilers()) {
			// Null selects every compiler. Otherwise layers are matched by identity, not equality.
			if (layersToConsider != null) {
				boolean ofInterest = false;
				for (LayerTileLoader lyr : lc.layersToCompile)
					for (LayerTileLoader c : layersToConsider)
						if (c == lyr)
							ofInterest = true;
				if (!ofInterest)
					continue;
			}
			compilersToConsider.add(lc);
		}
		return compilersToConsider;
	}


	/**
	 * Runs through a list of layer compilers compiling their layers
	 * @param compilersToRun List of compilers to run
	 * @param onlyMissingLayers Only compile layers that are not compiled yet
	 */
	public void compileLayers(List<LayersCompiler> compilersToRun, boolean onlyMissingLayers) throws Exception {

		// Clears a previous stop request so the object can be run again.
		stopFlag = false;  // allows run repeatedly
		
		long startTotalTime = System.currentTimeMillis();
		for (LayersCompiler lc : compilersToRun) {

			// Stop requests are checked only between compilers; a compiler already running is not
			// interrupted.
			if (isStopping())
				return;

			String fileRootDirectory = lc.getFileRootDir();

			// Check if the layers' data directory is specified and the layer(s) already compiled
			if (onlyMissingLayers) {
				boolean anythingToDo = false;
				for (LayerTileLoader l : lc.layersToCompile) {
					// A layer needs work if it is uncompiled or empty, and its compiler either
					// needs no file root or has a non-empty one.
					anythingToDo |= 
							(!l.compiled || l.empty) && 
							(!lc.needsFileRootDir() || (fileRootDirectory != null && !fileRootDirectory.isEmpty()));
				}
				if (!anythingToDo) {
					log.warn("\nAll layers "+lc.layerTableNameStrings()+" are already compiled or missing a file path.\n");
					continue;
				}
			}

			log.info("\n------------------------------------------------------------\n");
			log.info("Start compiling layers "+lc.layerTableNameStrings()+" at " + new Date());
			long startTime = System.currentTimeMillis();
			
			// Create a temp dir if it doesn't exist for use in various compilation tasks
			File tempDir = new File(tempDirPath);
			if (!tempDir.exists())
				tempDir.mkdirs();
			// Also catches a failed mkdirs or an existing non-directory at that path.
			if (!tempDir.isDirectory())
				throw new Exception("Temp dir is not a directory: "+tempDir.getAbsolutePath());
			
			//
			// Compilation call 1 of 3: compilePrepare()
			//
			//
			// Run through the list of roots and process each, replacing strings with absolute path names in the list
			//
			String[] astrRootDirs = null;
			if (fileRootDirectory != null) {
				// Several roots may be given separated by ';'. Each is trimmed, and relative ones are
				// resolved against the working directory.
				astrRootDirs = fileRootDirectory.split(";");
				for (int i = 0; i < astrRootDirs.length; i++) {
					String strOneDir = astrRootDirs[i].trim();
					File ptrDir = new File(strOneDir);
					if (!ptrDir.isAbsolute()) {
						strOneDir = ptrDir.getAbsolutePath();
					}
					astrRootDirs[i] = strOneDir;
				}
			}
			// Receives null roots when no file root directory is set.
			MapObjectQueryInterface q = lc.compilePrepare(astrRootDirs, tempDirPath);

			
			//
			// Compilation call 2 of 3: compile(q)
			//
			if (q != null) {
				// Attribute layers are expected to be compiled entirely in compilePrepare()
				if (lc.layersToCompile[0] instanceof LayerTileLoaderAttribute)
					throw new Exception("Attribute layer compiler must not return a Query from compilePrepare()");
				// A null query means compilePrepare() already produced the tables.
				lc.compile(map.getDbIsLdm(), q);
			}

			
			//
			// Compilation call 3 of 3: compileFinish()
			//
			lc.compileFinish();

			
			//
			// Store the layer tiling information in the database
			//
			map.commit();
			for (LayerTileLoader l : lc.layersToCompile) {
				map.layers.updateLayerTilingInDatabase(l);
			}

			//
			// Report compilation time
			//
			long endTime = System.currentTimeMillis();
			double time = (double) (endTime - startTime);
			// Minutes are rounded, so runs under 30 seconds report 0 min.
			log.info("Finished compiling layers "+lc.layerTableNameStrings()+" at " + new Date() + ", duration " + Math.round(time / 1000 / 60) + " min");
			// Deletes files only; directories under the temp path remain.
			tempDirCleanup(new File(tempDirPath));
		}

		long endTotalTime = System.currentTimeMillis();
		long totalTime = endTotalTime - startTotalTime;
		// Example: 5,430,000 ms gives 1 hour and 90 - 60 = 30 minutes, logged as "1:30". Minutes
		// are not zero-padded, so 65 minutes shows as "1:5".
		int hours = (int) Math.floor(totalTime / (60 * 60 * 1000));
		int minutes = (int) Math.floor(totalTime / (60 * 1000)) - hours * 60;
		log.info("Finished compilations at " + new Date() + ", duration " + hours + ":" + minutes + " hours");

		// Reached only when the loop finishes; a stop request returns before this.
		map.setInstallStatus("COMPILED");
	}

	private void tempDirCleanup(File path) {
		if (path.isDirectory()) {
			for (File f : path.listFiles())
				tempDirCleanup(f);
		} else {
			path.delete();
		}
	}

	//
	// Methods to stop compilation and check if it is stopping
	public boolean isStopping() {
		// Synchronizing makes a stop request from another thread visible to the compiling thread.
		synchronized (this) {
			return stopFlag;
		}
	}
	public void stopCompilation() {
		synchronized (this) {
			stopFlag = true;
		}
	}
}
