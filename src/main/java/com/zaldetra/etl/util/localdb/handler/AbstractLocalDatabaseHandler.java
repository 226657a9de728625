/*
 * Shared base for local database backends: it holds the properties, logger and type that
 * LocalDatabaseFacade injects, and defines the version table used to decide whether a schema must
 * be rebuilt. Subclasses provide the connection and table operations, which setSchemaVersion
 * combines to write the version row.
 */
package com.zaldetra.etl.util.localdb.handler;

import com.zaldetra.etl.util.localdb.LocalCachePathHandler;
import com.zaldetra.etl.util.localdb.LocalDatabaseFacade;
import com.zaldetra.etl.util.localdb.LocalDatabaseHandlerInterface;
import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

public abstract class AbstractLocalDatabaseHandler implements LocalDatabaseHandlerInterface
{


	public static final String SCHEMA_VER_TABLE = "SCHEMA_VERSION";
	/**
	 * Column order matters: setSchemaVersion binds version, lightweight flag and reload flag as
	 * parameters 1 to 3, so the generated insert query must list them in this order.
	 */
	public static final String CREATE_SCHEMA_VER_TABLE = "create table " + SCHEMA_VER_TABLE
			+ " (VERSION varchar, LIGHTWEIGHTMODE integer, FORCERELOADRELATIONS integer);";
	public static final String QUERY_GETSCHEMA_VERSION = "SELECT VERSION from "+SCHEMA_VER_TABLE;
	
	public static final String LINESEP = System.getProperty("line.separator");
	
	protected Properties props;	
	protected LocalCachePathHandler localDbPath;
	protected ILogger logger;
	protected LocalDatabaseFacade.LocalDatabaseType dbType;

	
	public AbstractLocalDatabaseHandler(){
	}

	@Override
	public LocalDatabaseFacade.LocalDatabaseType getDbType()
	{
		return dbType;
	}

	@Override
	public void setDbType(LocalDatabaseFacade.LocalDatabaseType db)
	{
		this.dbType=db;
	}
	@Override
	public void setLogger(ILogger logger)
	{
		this.logger = logger;
	}



	@Override
	public void setProperties(Properties props)
	{
		this.props = props;
	}


	

	/*
	 * Stores the local DB schema version and lightweight mode flag.
	 */
	public void setSchemaVersion(Connection conn, String schemaTable, String schemaVersion, boolean isLightweightmode) throws Exception
	{
		boolean autocommit = conn.getAutoCommit();
		// Autocommit is off so that clearing the table and inserting the row commit together,
		// leaving a single version row once the commit succeeds; the caller's setting is then
		// restored.
		conn.setAutoCommit(Boolean.FALSE);

		this.clearTable(schemaTable);
		String query = getInsertQuery(schemaTable);
		PreparedStatement stm = conn.prepareStatement(query);
		stm.setString(1, schemaVersion);
		// The lightweight flag is stored as 1 or 0, and the reload flag is always written as 0.
		stm.setInt(2, (isLightweightmode ? 1 : 0));
		stm.setInt(3, 0);
		stm.execute();
		stm.close();
		conn.commit();

		conn.setAutoCommit(autocommit);
	}


	/**
	 * Reads the whole schema script, so that the recovery of a failed first attempt can run it
	 * again from the start.
	 */
	protected static String readSchema(Reader sqlSchema) throws SQLException
	{
		StringBuilder ret = new StringBuilder();
		try
		{
			// Characters are appended one at a time until read returns -1; an I/O failure surfaces
			// as SQLException so callers handle one exception type.
			for (int c = sqlSchema.read(); c != -1; c = sqlSchema.read())
			{
				ret.append((char) c);
			}
		}
		catch (IOException e)
		{
			throw new SQLException("Error loading schema file", e);
		}
		return ret.toString();
	}
	
	/**
	 * Log kind of warning message 
	 * @param szLogMessage
	 * @param th
	 */
	@Override
	public void logRecoverableError(String szLogMessage, Throwable th)
	{
		// With debug logging on, the full stack trace goes to the debug level; otherwise only the
		// exception's message is logged as a warning.
		if (this.logger.isDebugEnabled())
		{
			this.logger.debug(szLogMessage + " . Exception: " + StringTools.getStacktrace(th));
		}
		else
		{
			this.logger.warn(szLogMessage + " - " + th.getLocalizedMessage());
		}
	}

}
