package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A source of map objects for LayersCompiler.compile(): an SQL query or a compiler that reads files.
 * The column names, sizes and types describe the objects' attribute values, in the same order.
 */
public interface MapObjectQueryInterface {

	/**
	 * @return the next objects, or null at the end of the data
	 */
	CompilableMapObject[] readNext() throws Exception;

	void cancel() throws SQLException;

	boolean isCancelled();

	String[] getColumnNames();

	int[] getColumnSizes();

	/**
	 * @return java.sql.Types of the attribute columns
	 */
	int[] getColumnTypes();

	Connection getConnection();

	String getQueryText();
}
