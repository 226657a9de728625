package com.zaldetra.etl.util.localdb.handler;

import com.zaldetra.etl.util.localdb.LocalCachePathHandler;
import com.lorvitec.common.remote.SQLiteHelper;
import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class SQLiteDatabaseHandler  extends AbstractLocalDatabaseHandler {

	
	/** Property SQLITE_USE_EXCLUSIVE_LOCKING */
	public static final String PROP_SQLITE_USE_EXCLUSIVE_LOCKING = "sqlite.use.exclusive.locking";
	
	/** Property SQLITEINMEMORY */
	public static final String PROP_SQLITEINMEMORY = "sqlite.tempfiles.inmemory";
	
	/** Property AGGREGATOR_BUSY_TIMEOUT */
	public static final String PROP_AGGREGATOR_BUSY_TIMEOUT = "aggregator.busy.timeout.ms";

	/**
	 * 30 s; used when the busy-timeout property is missing or not a number.
	 */
	public static final int DEFAULT_SQLITE_BUSY_TIMEOUT_MS = 30000;
	
	/**
	 * Null before openDatabase, after closeDatabase, and after a failed open.
	 */
	private SQLiteHelper sqh;

	@Override
	public void openDatabase(LocalCachePathHandler path, Reader schemaDefinition, boolean isLightweightmode, String schemaVersion) throws SQLException {
		localDbPath = path;
		// The schema is read once into a string because a Reader can be consumed only once, and
		// the retry path needs to run it again from a new StringReader.
		String schema = readSchema(schemaDefinition);

		try {
			logger.info("Opening aggregator on path: " + path.getDatabasePath());
			
			try{
				sqh = new SQLiteHelper(path.getDatabasePath(), true, path.useFixedFile());
				// A missing file is only logged; opening goes on.
				if(!new File(path.getDatabasePath()).exists()){
					logger.warn("Unable to open aggregator file. File does not exist");
				}
				//check if table exists. if not just create schema
				if(sqh != null && !sqh.isTableExistent(SCHEMA_VER_TABLE)) {
					try {
						logger.info("Creating the schema...");
						createSchema(new StringReader(schema), isLightweightmode, schemaVersion);
					} catch(Exception e2) {
						logRecoverableError("Unable to create schema", e2);
						// Rethrown as an SQLException so the catch below handles it by deleting
						// the file and retrying.
						throw new SQLException("Unable to create schema");
					}
				}
			}catch(SQLException e1){
				// Any SQLException from the first attempt lands here, including one from
				// isTableExistent.
				logger.info("Unable to open aggregator file: " + path + ". Re-attempting...");
				// the first connection is closed, so that it holds the file no longer
				if(sqh != null)
					sqh.closeConnection();
				
				//try to delete the file
				if(!deleteDatabaseFile(path.getBaseDir(), path.getBaseFileName(), logger, false)){
					// The message calls incrementAndGetDatabasePath, so when the delete fails the
					// second attempt below opens a new file name; removing this call from the
					// message changes which file is used.
					logger.warn("Fail to delete aggregator file: " + path + " - create a new file: " + path.incrementAndGetDatabasePath());
				}
				
				//try to create again with new file name
				try {
					
					// The second attempt always creates the schema, without checking for the
					// version table.
					sqh = new SQLiteHelper(path.getDatabasePath(), true, path.useFixedFile());
					logger.info("Creating the schema...");
					createSchema(new StringReader(schema), isLightweightmode, schemaVersion);
				} catch(SQLException e2) {
					// An SQLException goes to the outer catch, which closes the connection and
					// clears sqh. Any other exception is only logged, and opening continues.
					throw e2;
				} catch(Exception ex2) {
					logRecoverableError("Unable to create schema", ex2);
				}
			}
			boolean sqliteInMemory = false;
			String szTmp = props.getProperty(PROP_SQLITEINMEMORY);

			// inspect if "in memory"
				
			if (!StringTools.isEmpty(szTmp) && Boolean.TRUE.toString().equalsIgnoreCase(szTmp)) {
					sqliteInMemory=true;
				}
			
			// busy timeout property
			String aggregatorTO=props.getProperty(PROP_AGGREGATOR_BUSY_TIMEOUT);
			long busytimeout=DEFAULT_SQLITE_BUSY_TIMEOUT_MS;
		
			if (StringTools.notEmpty(aggregatorTO)) 
			{
				try
				{
					// E.g. "60000" gives 60 s; "abc" falls back to 30000.
					busytimeout=Long.parseLong(aggregatorTO);
				} catch (NumberFormatException e)
				{
					logger.error(e,"Error setting property "+PROP_AGGREGATOR_BUSY_TIMEOUT+" - using default.");
					busytimeout=DEFAULT_SQLITE_BUSY_TIMEOUT_MS;
				}
			}
			
			// check whether to use exclusive locking for sqlite db: on unless the property says false
			boolean useExclusiveLockingForSqlite = true;
			String useExclusiveLocking = props
					.getProperty(PROP_SQLITE_USE_EXCLUSIVE_LOCKING);
			// Only "false", trimmed and in any case, turns exclusive locking off; any other value
			// keeps it on.
			if (!StringTools.isEmpty(useExclusiveLocking)
					&& Boolean.FALSE.toString().equalsIgnoreCase(
							useExclusiveLocking.trim())) {
				logger.info("Disabling exclusive locking mode for sqlite db connections");
				useExclusiveLockingForSqlite = false;
			}

			// apply the SQLite connection parameters
			setSQLiteLocalCacheParameters(logger,sqh,sqliteInMemory, busytimeout, useExclusiveLockingForSqlite);
			sqh.getConnection().setAutoCommit(Boolean.FALSE);
			

		} catch(SQLException ex) {
			// The connection is closed and sqh cleared before rethrowing, so the delegating
			// methods cannot be used after a failed open.
			logRecoverableError("Unable to open aggregator file: " + path.getDatabasePath(), ex);
			if(sqh != null)
				sqh.closeConnection();
			sqh=null;
			throw ex;
		}
	}



	@Override
	public void closeDatabase() {
		if(sqh != null) {
			//try to close the connection
			try {
				// A failed commit is only logged, and the connection is still closed.
				sqh.getConnection().commit();
			} catch (Exception ex1) {
				logger.debug("Warning on connection commit: " + StringTools.getStacktrace(ex1));
			}
			sqh.closeConnection();
			sqh = null;
		}
	}



	@Override
	public boolean deleteDatabaseFile(String baseDir, String szDBPath, ILogger log, boolean waitBeforeDelete) {
		
		// The base dir is joined without a separator, so it must end with one, e.g. "/tmp/" +
		// "agg.db".
		szDBPath=baseDir+szDBPath;
		
		if(waitBeforeDelete) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
			}
		}

		File ptf = new File(szDBPath);
		boolean bIsFileDeleted = ptf.delete();
		if(!bIsFileDeleted) {
			// One delete plus up to five retries 2 s apart, about 10 s at most. After an interrupt
			// the flag is set again, so each later sleep throws at once and the remaining retries
			// run without waiting.
			for(int i = 0; i< 5; i++) {
				if(bIsFileDeleted)
					break;
				else {
					log.info("Unable to delete aggregator file: " + szDBPath + " Re-attempting #" + (i + 1));
					//sleep for 2 seconds
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					//try to delete the file
					bIsFileDeleted = ptf.delete();
				}
			}
		}
		// The result depends on whether the file exists, so a file that was never there counts as
		// deleted.
		return !ptf.exists();

	}
	
	/**
	 * Set SQLite performance relevant parameters
	 * 
	 * @param sqh
	 */
	private static void setSQLiteLocalCacheParameters(ILogger logger,SQLiteHelper sqh, boolean bTmpInMemory, long busyTimeout, boolean useExclusiveLocking){
		try {
			// statement query timeout and busy timeout
			Statement st=null;
			try
			{
				logger.info("Setting busy timeout to " + (busyTimeout / 1000 ) + " s");
				st = sqh.getConnection().createStatement();
				// The query timeout is in seconds and busy_timeout in milliseconds, e.g. 30000
				// gives 30 s and 30000 ms.
				st.setQueryTimeout((int)busyTimeout/1000);
				st.executeUpdate("PRAGMA busy_timeout="+busyTimeout);
			} finally {
		        if (st != null)
		        	st.close();
		    }
			
			st=null;
			try
			{
				st = sqh.getConnection().createStatement();
				st.executeUpdate("PRAGMA fullfsync=true");
			} finally {
		        if (st != null)
		        	st.close();
		    }

			st=null;
			try
			{
				st = sqh.getConnection().createStatement();
				// In SQLite, 2 is the FULL synchronous level.
				st.executeUpdate("PRAGMA synchronous=2");
			} finally {
		        if (st != null)
		        	st.close();
		    }
			
			if(useExclusiveLocking)
			{
				st=null;
				try
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("setSQLiteLocalCacheParameters(): Setting EXCLUSIVE locking mode.");
					}
					st = sqh.getConnection().createStatement();
					// In SQLite this mode keeps the file lock, once taken, until the connection
					// closes, so other connections cannot use the file.
					st.executeUpdate("PRAGMA locking_mode=EXCLUSIVE");
				} catch (Exception e) 
				{
					logger.warn("Fail to set exclusive locking mode. Cause: " + e.getMessage());
				} finally {
			        if (st != null)
			        	st.close();
			    }
			}
			
			st=null;
			if (bTmpInMemory) {
				try {
					st=sqh.getConnection().createStatement();
					
					logger.info("Setting journal mode to memory");
					st.executeUpdate("PRAGMA journal_mode=MEMORY");
					
					logger.info("Setting temp store to memory");
					st.executeUpdate("PRAGMA temp_store=MEMORY");
					
				} catch (Exception ex) {
					logger.warn("Warning set journal mode to memory: " + ex.getMessage());
				}
				finally {
			        if (st != null)
			        	st.close();
			    }
			}

		} catch (SQLException e) {
			logger.warn(e, "Error setting SQLite PRAGMA commands");
		}
	}



	@Override
	public void createSchema(Reader sqlSchema, boolean isLightweightmode, String schemaVersion) throws Exception {
		if(sqh != null) {
			try {
				// The earlier autocommit setting is restored only when the script and commit
				// succeed.
				boolean autocommit = sqh.getConnection().getAutoCommit();
				sqh.getConnection().setAutoCommit(Boolean.FALSE);
				CharSequence ret = sqh.executeScript(sqlSchema);
				sqh.getConnection().commit();
				sqh.getConnection().setAutoCommit(autocommit);
				logger.debug("Schema creation output");
				logger.debug(ret);
				// The version is recorded only after the schema script has been committed.
				setSchemaVersion(sqh.getConnection(), SCHEMA_VER_TABLE, schemaVersion, isLightweightmode);
			} catch(SQLException e1) {
				logRecoverableError("Unable to create schema", e1);
				throw e1;
			} catch (IOException e) {
				logRecoverableError("Error loading schema file",e);
				throw e;
			}
		} else {
			// With no helper open, nothing is created and no exception is thrown.
			logger.error("Cannot create schema: no connection to DB.");
		}	
	}
	
	@Override
	public Map<String,String> getTableColumns(String tablename, String ... columnsToExclude) throws SQLException
	{
		return sqh.getColumns(tablename, columnsToExclude);
	}

	
	@Override
	public void commit() throws SQLException
	{
		sqh.getConnection().commit();
	}


	@Override
	public void rollback() throws SQLException {
		sqh.getConnection().rollback();
	}



	@Override
	public boolean isTableExistent(String tableName) throws SQLException {
		return sqh.isTableExistent(tableName);
	}



	@Override
	public Connection getConnection() {
		return sqh.getConnection();
	}



	@Override
	public String getInsertOrReplaceQuery(String tableName, String... columnsToExclude) throws SQLException {
		return sqh.getInsertOrReplaceQuery(tableName, columnsToExclude);
	}



	@Override
	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		return sqh.getConnection().prepareStatement(sql);
	}



	@Override
	public void clearTable(String tableName) throws SQLException {
		sqh.clearTable(tableName);
	}



	@Override
	public String getInsertQuery(String tableName, String... columnsToExclude) throws SQLException {
		return sqh.getInsertQuery(tableName, columnsToExclude);	
	}
	
	
	
	
	
}
