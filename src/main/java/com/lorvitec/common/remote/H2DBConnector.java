/*
 * Opens and holds one JDBC connection to an H2 database: a file-backed database at a path, or a
 * new in-memory database when the path is null. The constructor connects first and, if asked, runs
 * a table listing to check the database can be read. When that check fails, it closes the
 * connection, deletes the file with retries and connects again. Callers get the connection from
 * getConnection and release it with closeConnection, which finalize also calls.
 */
package com.lorvitec.common.remote;

import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.logger.LoggerFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class for managing connection to the H2 database file.
 * @see http://www.h2database.com
 */
public class H2DBConnector {

	
	/**
	 * Caps the delete attempts in recreateCorruptedDB, so it waits at most about 16 s.
	 */
	private static final int MAX_DELETE_TRIES = 16;
	
	private transient ILogger logger = LoggerFactory.getLogger(H2DBConnector.class);
	
	private transient Connection conn;
	
	private String dbPath;
	
	/**
	 * Shared by all instances, so each null-path connector gets its own database name: the first
	 * is "mem:1", the next "mem:2", and they never share one in-memory database.
	 */
	private static AtomicInteger inMemDbIdx = new AtomicInteger(0);
	
	/**
	 * Constructor.
	 * @param dbPath File path to the database. In case of NULL in-memory database
	 * will be created. 
	 */
	public H2DBConnector(String dbPath) throws SQLException {
		this(dbPath, false);
	}
	
	public H2DBConnector(String dbPath, boolean clearIfCorrupted) throws SQLException {
		this.dbPath = dbPath;
		// Connecting must come first because testIntegrity runs its query on conn.
		this.connect();
		if(clearIfCorrupted) {
			boolean status = testIntegrity();
			if(!status) {
				recreateCorruptedDB();
			}
		}
	}
	
	private void connect() throws SQLException {
		try {
			Class.forName("org.h2.Driver");
		} catch(ClassNotFoundException ex) {
			throw new SQLException("Driver for H2 DB was not found.");
		}
		if(dbPath == null) {
			conn = DriverManager.getConnection("jdbc:h2:mem:" + inMemDbIdx.addAndGet(1));
		} else {
			// The parameters follow the path, e.g. "/data/cache" gives
			// "jdbc:h2:/data/cache;MAX_COMPACT_TIME=5000;MAX_QUERY_TIMEOUT=120000;...".
			conn = DriverManager.getConnection("jdbc:h2:" + dbPath + getDefaultParameters());
		}
		logger.info(String.format("Created connection with '%s'", dbPath));
	}
	
	private String getDefaultParameters() {
		StringBuilder params = new StringBuilder();
		params.append(";MAX_COMPACT_TIME=5000"); 
		params.append(";MAX_QUERY_TIMEOUT=120000"); 
		params.append(";TRACE_LEVEL_FILE=0");
		params.append(";ALIAS_COLUMN_NAME=TRUE");
		return params.toString();
	}

	/**
	 * Returns false only when the query throws; the table names it returns are only logged.
	 */
	private boolean testIntegrity() {
		boolean integrity = true;
		try {
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("SHOW TABLES");
			while(rs.next()) {
				String msg = rs.getString(1);
				logger.debug(msg);
			}
			st.close();
		} catch (SQLException ex) {
			logger.warn(String.format("H2 database '%s' is corrupted: %s", dbPath, ex.getMessage()));
			if (logger.isDebugEnabled()) {
				logger.debug(ex, "Full exception");
			}
			integrity = false;
		}
		return integrity;
	}
	
	private void recreateCorruptedDB() throws SQLException {
		if (logger.isDebugEnabled()) {
			logger.debug("Removing corrupted DB file");
		}
		// The connection is closed first so that it no longer holds the file while it is deleted.
		closeConnection();
		File file = new File(dbPath);
		boolean deleted = false;
		try {
			// Up to MAX_DELETE_TRIES attempts 1 s apart. An interrupt ends the retries early, and a
			// file still present is then reported as an SQLException.
			for(int i=0; i<MAX_DELETE_TRIES && !deleted; i++) {
				deleted = file.delete();
				if(!deleted){
					logger.debug("Database file not deleted. Try again ("+i+"/"+MAX_DELETE_TRIES+")");
					Thread.sleep(1000);
				}
			}
		} catch(InterruptedException ex) {
			logger.debug("Interrupted during sleep");
		}
		if(!deleted) {
			throw new SQLException("Could not delete corrupted SQLite DB");
		}
		// Reconnecting at the same path creates a new, empty database there.
		connect();	
	}
	
	public Connection getConnection() {
		return conn;
	}
	
	public void closeConnection() {
		try {
			if(conn != null) {
				conn.close();
				// Setting conn to null makes repeated calls do nothing; if close throws, conn
				// keeps its value.
				conn = null;
			}
		} catch(Exception ex) {
			logger.error(ex, "Error closing database connection");
		}	
	}
	
	@Override
	protected void finalize() throws Throwable {
		closeConnection();
	}

}
