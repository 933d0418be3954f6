package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.util.Arrays;

/**
 * Test Class compiling the files given on the command line into the database
 */
public class DICIParserTest {
	/***
	 * Compiles each given file into the database
	 * 
	 * @param commandLineArguments:
	 *            the JDBC URL, user and password of the database, then the names of the files to compile
	 */
	public static void main(String[] commandLineArguments) throws Exception {
		// The map is opened as the Compiler opens it.
		Map map = new Map(commandLineArguments[0], commandLineArguments[1], commandLineArguments[2], false, true);
		// Each file is compiled on its own; an exception from one file is printed and the loop
		// goes on with the next file.
		for (String fileName : Arrays.copyOfRange(commandLineArguments, 3, commandLineArguments.length)) {
			try {
				// A new DICIXML2DB is built per file, so nothing is carried over from one file to
				// the next: each load creates the DICI tables afresh, and the last file's rows stay.
				DICIXML2DB loader = new DICIXML2DB(map, fileName);
				loader.loadXML();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		map.close();
	}
}
