package com.velvorix.rdf_psf_lite_compiler.dici;

/**
 * Test Class compiling the files given on the command line into the database
 */
public class DICIParserTest {
	/***
	 * Compiles each given file into the database
	 * 
	 * @param commandLineArguments:
	 *            the names of the files to compile
	 */
	public static void main(String[] commandLineArguments) {
		// Each file is compiled on its own; an exception from one file is printed and the loop
		// goes on with the next file.
		for (String fileName : commandLineArguments) {
			try {
				// A new DICIXML2DB is built per file, so nothing is carried over from one file to
				// the next.
				DICIXML2DB doIt = new DICIXML2DB(null, fileName);
				doIt.loadXML();
			} catch (Exception xdfFileException) {
				xdfFileException.printStackTrace();
			}
		}
	}
}
