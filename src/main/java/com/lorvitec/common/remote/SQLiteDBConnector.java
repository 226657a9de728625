package com.lorvitec.common.remote;

import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.sqlite.SQLiteJDBCLoader;

/**
 * Class for managing connection to the SQLite database file.
 * 
 * TODO refactoring: unify code with H2DBConnector
 */
public class SQLiteDBConnector implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private static final String DATABASE_OK = "ok";
	
	private static final int MAX_DELETE_TRIES = 16;
	
	private transient ILogger logger = LoggerFactory.getLogger(SQLiteDBConnector.class);
	
	private transient Connection conn;
	
	private String dbPath;
	
	/**
	 * Constructor.
	 * @param dbPath File path to the database. In case of NULL in-memory database
	 * will be created. 
	 */
	public SQLiteDBConnector(String dbPath) throws SQLException {
		this(dbPath, false);
	}
	
	public SQLiteDBConnector(String dbPath, boolean clearIfCorrupted) throws SQLException {
		this.dbPath = dbPath;
		this.connect();
		if(clearIfCorrupted) {
			boolean status = testIntegrity();
			if(!status) {
				recreateCorruptedDB();
			}	
		}
		// This runs after any recreation, so a fresh file also gets UTF-8. SQLite ignores an
		// encoding change once the database has content.
		setDefaultParameters();
	}
	
	private void connect() throws SQLException {
		try {
			Class.forName("org.sqlite.JDBC");
		} catch(ClassNotFoundException ex) {
			throw new SQLException("Driver for SQLite DB was not found.");
		}
		if(dbPath == null) {
			// Each ":memory:" connection opens its own private database.
			conn = DriverManager.getConnection("jdbc:sqlite::memory:");
		} else {
			conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
		}
		try {
			logger.info(String.format("Created connection with '%s' database in %s mode.", dbPath, SQLiteJDBCLoader.isNativeMode()?"native":"pure-java"));
		} catch(Exception ex) {
			// ignore any failure while determining the driver mode
		}
		
	}
	
	private boolean testIntegrity() {
		boolean integrity = true;
		try {
			@SuppressWarnings("resource")
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("PRAGMA integrity_check;");
			while(rs.next()) {
				String msg = rs.getString(1);
				// A sound database returns a single "ok" row, and any other row is a problem
				// report. The warning is logged once, and each report at debug level.
				if(!DATABASE_OK.equalsIgnoreCase(msg)) {
					if(integrity){
						integrity = false;
						logger.warn(String.format("SQLite database '%s' is corrupted.", dbPath));
					}
					logger.debug(msg);
				}
			}
			st.close();
		} catch (SQLException ex) {
			logger.warn(String.format("SQLite database '%s' is corrupted: %s", dbPath, ex.getMessage()));
			logger.debug(ex);
			integrity = false;
		}
		return integrity;
	}
	
	private void recreateCorruptedDB() throws SQLException {
		logger.debug("Removing corrupted DB file");
		closeConnection();
		File file = new File(dbPath);
		boolean deleted = false;
		try {
			// Up to MAX_DELETE_TRIES attempts 1 s apart. An interrupt ends the retries, and a file
			// still present is reported as an SQLException.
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
		connect();	
	}
	
	public Connection getConnection() {
		return conn;
	}
	
	public void closeConnection() {
		try {
			if(conn != null) {
				conn.close();
			}
		} catch(SQLException ex) {
			logger.error(ex, "Error closing database connection");
		}
		conn = null;
	}
	
	private void setDefaultParameters() throws SQLException {
		Statement st = conn.createStatement();
		st.executeUpdate("PRAGMA encoding='UTF-8'");
		if(logger.isDebugEnabled()) {
			ResultSet rs = st.executeQuery("PRAGMA encoding");
			logger.debug("Database encoding: " + rs.getObject(1));
			rs.close();
		}
		st.close();
	}
	
	@Override
	protected void finalize() throws Throwable {
		closeConnection();
	}
	
	
	/**
	 * Serialization: store if the connection was closed.
	 * @param out The object output stream.
	 * @throws IOException 
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();  
        boolean closed;
		try {
			closed = conn == null || conn.isClosed();
		} catch (SQLException ex) {
			closed = true;
		}
		out.writeBoolean(closed);
    }
	
	/**
	 * Serialization: reopen the connection.
	 * @param in The object input stream
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Only dbPath and this flag are serialized. The connection is reopened only if it was open
		// when written. For an in-memory connector that means a new, empty database.
		boolean closed = in.readBoolean();
		if(!closed) {
			try {
				connect();
			} catch (SQLException ex) {
				throw new IOException("Error reopening DB connection after serialization.");
			}
		}
		// The logger is transient and comes back null from deserialization, so it is rebuilt here.
		logger = LoggerFactory.getLogger(SQLiteDBConnector.class); // reset transient variable
	}
	
}
