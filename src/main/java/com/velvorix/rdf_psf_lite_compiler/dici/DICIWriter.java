/*
 * Base class for a thread that drains one in-memory queue into a database table through a single
 * prepared statement. A subclass constructor calls initWriter, which in the shown subclasses sets
 * the statement through prepareStatement, and then setThreadName. run writes one queued item per
 * pass until close() is called, and its finally block flushes what is left, commits and closes the
 * statement.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public abstract class DICIWriter extends Thread implements Thread.UncaughtExceptionHandler {

	public DICIWriter(String packageName0, Map theMap, ThreadGroup group) {
		super(group, packageName0);
		// This replaces the JVM-wide default handler, so the writer built last handles uncaught
		// exceptions of every thread that has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(this);
		map = theMap;
		packageName=packageName0;
		// The name is cut at the first .xml in any case, then at the last separator, which is
		// kept: data/city/file.xml becomes data/city/file and then /file.
		if (packageName.toLowerCase().indexOf(".xml")!=-1){
			packageName=packageName.substring(0,packageName0.toLowerCase().indexOf(".xml"));
		}
		if (packageName.endsWith("\\") || packageName.endsWith("/")){
			packageName=packageName.substring(0,packageName.length()-1);
		}
		if (packageName.indexOf('/')!=-1){
			packageName=packageName.substring(packageName.lastIndexOf('/'));
		}
		if (packageName.indexOf('\\')!=-1){
			packageName=packageName.substring(packageName.lastIndexOf('\\'));
		}
	}

	public void uncaughtException(Thread t, Throwable e) {
		Logger.getLogger(getClass()).fatal(
				"Exception in thread "
						+ (null == t ? "Discover Cities to Database writer"
								: t.getName()), e);
		Throwable kid = e.getCause();
		while (null != kid) {
			Logger.getLogger(getClass()).fatal(
					"caused by " + kid.getMessage(), kid);
			kid = kid.getCause();
		}
	}

	protected void setThreadName() {
		setName(getClass().getName() + " " + packageName);
	}

	protected void commit(boolean forced) {
		// Passing false gives no commit at all, so writeToDB and the idle loop never commit; only
		// flushCloseBuffers forces one.
		if (false == forced)
			return;
		try {
			// The commit is skipped for an SQLite database or when there is no map.
			if (null != map && Map.DB_SQLITE != map.getDatabaseType())
				map.commit();
		} catch (SQLException sqlex) {
			Logger.getLogger(getClass()).error(
					"Committing failed on connection "
							+ map.getDatabaseJdbcUrl(), sqlex);
		}
	}

	abstract boolean isBufferEmpty();

	abstract void writeToDB() throws SQLException;

	abstract void initWriter() throws SQLException;

	protected synchronized void flush() throws SQLException {
		// This ends only because each writeToDB call removes one queued item; items queued while
		// it loops are written too.
		while (!isBufferEmpty()) {
			writeToDB();
		}
	}

	protected synchronized void flushCloseBuffers() throws SQLException {
		try {
			flush();
			commit(true);
		} finally {
			// The statement is closed after the final commit, or after a failed flush; no writes
			// are possible after this.
			prepStatement.close();
		}
	}

	public void run() {
		try {
			// While idle the thread sleeps 500 ms, so after close() it may take about that long to
			// leave the loop and flush.
			while (!isClosing()) {
				if (isBufferEmpty()) {
					commit(false);
					sleep(500);
				} else {
					try {
						writeToDB();
					} catch (SQLException e) {
						log.error("Error while writing to DB", e);
						throw new RuntimeException("Compilation error in "
								+ getName(), e);
					}
					counter++;
				}
			}
		} catch (InterruptedException interupt) {
			log.warn(interupt);
		} finally {
			try {
				flushCloseBuffers();
			} catch (SQLException e) {
				log.error("Error while writing to DB", e);
				throw new RuntimeException("Compilation error in "
						+ getName(), e);
			}
		}
	}

	protected void prepareStatement(String sqlStatement) throws SQLException {
		// The connection's own autocommit setting is read only while the shared static flag is
		// false; autocommit is then turned off, so rows stay uncommitted until commit(true).
		if (!isAutoCommitSet)
			autoCommit = map.getDatabaseConnection().getAutoCommit();
		map.getDatabaseConnection().setAutoCommit(false);
		prepStatement = map.prepareForAnyDB(sqlStatement);
	}

	public void close() {
		closing = true;
		log.info(getClass().getName() + " " + getName() + "starts closing.");
	}

	public boolean isClosing() {
		return closing;
	}
	/** encoding to be used */
	public static final String UTF_16BE = "UTF-16BE";
	public static final String UTF_8 = "UTF-8";
	public static final String UTF_16LE = "UTF-16LE";
	public static final String charset = UTF_8;

	public static String UNIX_NEWLINE = "\n";

	public static String WIND_NEWLINE = "\r\n";

	public static String NEWLINE = UNIX_NEWLINE;

	int counter = 0;

	protected Map map;

	String packageName;

	Logger log = Logger.getLogger(getClass());

	PreparedStatement prepStatement;

	public static boolean isAutoCommitSet = false;

	public static boolean autoCommit;

	/**
	 * Volatile so that close(), called from another thread, is seen by the run loop.
	 */
	volatile boolean closing = false;

}
