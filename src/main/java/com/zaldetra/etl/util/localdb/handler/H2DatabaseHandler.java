/*
 * Implements the local database handler on H2 through a helper that owns the single connection and
 * serves queries, commits and table operations. openDatabase opens the path handler's current file
 * and creates the schema when the version table is missing. On failure it deletes the files, moves
 * to a new name if the path rotates, and tries once more. All delegating methods need a successful
 * openDatabase first, since the helper is null before it and after closeDatabase.
 */
package com.zaldetra.etl.util.localdb.handler;

import com.zaldetra.etl.util.localdb.LocalCachePathHandler;
import com.lorvitec.common.remote.H2DBHelper;
import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;

public class H2DatabaseHandler extends AbstractLocalDatabaseHandler
{
	
	private H2DBHelper sqh;
	

	
	/**
	 * Removes a file at exactly the given path if one exists; the result of delete is not checked.
	 */
	private void removeOldSQLiteDB(String path)
	{
		File f = new File(path);
		if (f.exists())
		{
			f.delete();
			logger.info("Removed file: " + path);
		}

	}
	
	@Override
	public void openDatabase(LocalCachePathHandler path,Reader schemaDefinition,boolean isLightweightmode,String schemaVersion) throws SQLException
	{
		localDbPath = path;
		// The schema is read into a string once so each attempt can wrap it in a new StringReader;
		// an I/O error here is thrown before the recovery block and gets no retry.
		String schema = readSchema(schemaDefinition);
		try
		{
			removeOldSQLiteDB(path.getDatabasePath());
			logger.info("Opening aggregator on path: " + path.getDatabasePath());
			sqh = new H2DBHelper(path.getDatabasePath(), true);
			// A failure to create the schema is turned into SQLException so it takes the same
			// recovery path as a failed connection.
			if (sqh != null && !sqh.isTableExistent(SCHEMA_VER_TABLE)){
				try
				{
					logger.info("Creating the schema...");
					createSchema(new StringReader(schema), isLightweightmode,schemaVersion);
				}
				catch (Exception e)
				{
					logRecoverableError("Unable to create schema", e);
					throw new SQLException("Unable to create schema");
				}				
			}
		}
		catch (SQLException e)
		{
			// Connection failed
			logger.info("Unable to open aggregator file: " + path + ". Re-attempting...");
			// The first connection is closed, so that it holds the files no longer.
			if (sqh != null)
			{
				sqh.closeConnection();
			}
			// This deletion does not wait; on failure the path is advanced inside the warning
			// message, so in rotating mode the retry opens a new file.
			if (!deleteDatabaseFile(path.getBaseDir(), path.getBaseFileName(), logger,false))
			{
				logger.warn("Fail to delete aggregator file: " + path + " - create a new file: " + path.incrementAndGetDatabasePath());
			}

			try
			{
				sqh = new H2DBHelper(path.getDatabasePath(), true);
				logger.info("Creating the schema...");
				createSchema(new StringReader(schema), isLightweightmode,schemaVersion);
			}
			catch (SQLException exe)
			{
				// A SQLException in the retry closes and clears the helper and rethrows the first
				// attempt's exception; any other exception is only logged, and openDatabase then
				// returns normally.
				logRecoverableError("Unable to open aggregator file: " + path.getDatabasePath(), e);
				if (sqh != null)
				{
					sqh.closeConnection();
				}
				sqh = null;
				throw e;
			}
			catch (Exception exe)
			{
				logRecoverableError("Unable to create schema", exe);
			}



		}

	}


	@Override
	public void createSchema(Reader sqlSchema, boolean isLightweightmode, String schemaVersion) throws Exception
	{
		
		// With no helper this logs and returns without creating anything or throwing.
		if (this.sqh != null)
		{
			try{				
				boolean autocommit = sqh.getConnection().getAutoCommit();
				// The script runs with autocommit off so its statements commit as one unit, and
				// the earlier setting is restored before the version row is written.
				sqh.getConnection().setAutoCommit(Boolean.FALSE);
				CharSequence ret = sqh.executeScript(sqlSchema);
				sqh.getConnection().commit();
				sqh.getConnection().setAutoCommit(autocommit);
				logger.debug("Schema creation output");
				logger.debug(ret);
				setSchemaVersion(sqh.getConnection(), SCHEMA_VER_TABLE, schemaVersion, isLightweightmode);
				
			}catch (SQLException e)
			{
				logRecoverableError("Unable to create schema", e);
				throw e;
			}
			catch (IOException e1)
			{
				logRecoverableError("Error loading schema file", e1);
				throw e1;
			}
			
		}
		else
		{
			logger.error("Cannot create schema: no connection to DB.");
		}
	
	
	}

	@Override
	public void closeDatabase()
	{
		if (sqh  != null)
		{
	
			try {
				// A failed commit is only logged at debug level and the close still happens; a
				// second call does nothing because the helper is then null.
				sqh.getConnection().commit();
			} catch (Exception e) {
				logger.debug("Warning on connection commit: "+StringTools.getStacktrace(e));
			}
			sqh.closeConnection();
			sqh = null;
			
		}
	}
	

	/**
	 * Delete the aggregator files whose name starts with the given name from the base path
	 * 
	 * @param basepath
	 * @param szDBPath
	 * @param log
	 * @param waitBeforeDelete
	 * @return true if the last file has been deleted successfully, false otherwise
	 */
	@Override
	public boolean deleteDatabaseFile(String basepath, String szDBPath, ILogger log, boolean waitBeforeDelete)
	{
		if (waitBeforeDelete){
			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException e1)
			{
				Thread.currentThread().interrupt();
			}
		}
		// Every file in basepath whose name starts with szDBPath is collected, so files sharing
		// that prefix are removed together.
		HashSet<File> fileToDelete = new HashSet<File>();
		File ptf = new File(basepath);
		File[] aggrFile = ptf.listFiles();
		for (File aFile : aggrFile)
		{
			if (aFile.getName().startsWith(szDBPath))
			{
				fileToDelete.add(aFile);
			}
		}

		aggrFile = null;
		ptf = null;

		boolean okDelete = false;

		// Each file gets one attempt plus up to five retries two seconds apart. After an interrupt
		// the flag is restored, and later sleeps end at once, so the remaining retries run without
		// pause.
		for (File f : fileToDelete)
		{
			boolean bIsFileDeleted = f.delete();
			if (!bIsFileDeleted)
			{
				for (int i = 0; i < 5 && !bIsFileDeleted; i++)
				{
					log.info("Unable to delete aggregator file: " + f.getAbsolutePath() + " Re-attempting #" + (i + 1));
					try
					{
						Thread.sleep(2000);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
					bIsFileDeleted = f.delete();
				}
			}
			// Only the outcome of the last file iterated is returned, in the set's unspecified
			// order; with no matching file the result is false.
			okDelete = bIsFileDeleted;
		}

		fileToDelete = null;
		return okDelete;
	}

	@Override
	public Map<String, String> getTableColumns(String tablename,String... columnsToExclude) throws SQLException
	{	
		return sqh.getColumns(tablename,columnsToExclude);	
	}

	@Override
	public void commit() throws SQLException
	{
		sqh.getConnection().commit();
	}

	@Override
	public void rollback() throws SQLException
	{
		sqh.getConnection().rollback();
	}

	@Override
	public boolean isTableExistent(String tableName) throws SQLException
	{
		return sqh.isTableExistent(tableName);
	}

	@Override
	public Connection getConnection()
	{
		return sqh.getConnection();
	}

	@Override
	public String getInsertOrReplaceQuery(String tableName, String... columnsToExclude) throws SQLException
	{
		// Insert-or-replace is served by the helper's merge query.
		return sqh.getMergeQuery(tableName,columnsToExclude);
	}


	@Override
	public PreparedStatement getPreparedStatement(String sql) throws SQLException
	{		
		return sqh.getConnection().prepareStatement(sql);
	}


	@Override
	public void clearTable(String tableName) throws SQLException
	{		
		sqh.clearTable(tableName);
	}

	@Override
	public String getInsertQuery(String tableName, String... columnsToExclude) throws SQLException
	{		
		return sqh.getInsertQuery(tableName,columnsToExclude);
	}
	
}
