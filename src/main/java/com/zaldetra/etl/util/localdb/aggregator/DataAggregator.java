/*
 * Base class for caches held in a local database: a subclass supplies the schema script, and this
 * class opens, rebuilds and closes the database through the handler chosen by LocalDatabaseFacade.
 * openAggregator must run before rebuildDatabase, because it records the path that rebuildDatabase
 * deletes and reopens. Whether the schema is current is judged by comparing the version table with
 * the version given to the constructor.
 */
package com.zaldetra.etl.util.localdb.aggregator;

import com.zaldetra.etl.util.localdb.LocalCachePathHandler;
import com.zaldetra.etl.util.localdb.LocalDatabaseFacade;
import com.zaldetra.etl.util.localdb.LocalDatabaseHandlerInterface;
import com.zaldetra.etl.util.localdb.handler.AbstractLocalDatabaseHandler;
import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.logger.LoggerFactory;
import com.lorvitec.cpit.util.CollectionTools;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * Generic data aggregator class.<br>
 * <br>
 * 
 *
 */
public abstract class DataAggregator
{

	protected LocalCachePathHandler localDbPath;
	protected LocalDatabaseHandlerInterface localDbHandler;
	protected ILogger logger = LoggerFactory.getLogger(DataAggregator.class);
	protected String schemaVersion;
	protected Map<String, String> queryCache;

	/**
	 * Constructor
	 * 
	 * @param logger
	 * @param props
	 * @param schemaVersion
	 */
	public DataAggregator(ILogger logger, Properties props, String schemaVersion)
	{
		this.schemaVersion = schemaVersion;
		this.logger = logger;

		queryCache = CollectionTools.lruCache(20);
		LocalDatabaseFacade dbh = new LocalDatabaseFacade(props, logger);
		localDbHandler = dbh.getDatabaseHandler();
	}

	/**
	 * Open the local database
	 * 
	 * @param path
	 * @param isLightweightmode
	 * @throws SQLException
	 */
	public void openAggregator(LocalCachePathHandler path, boolean isLightweightmode) throws SQLException
	{
		this.localDbPath = path;
		localDbHandler.openDatabase(localDbPath, getSchemaDefinition(), isLightweightmode, schemaVersion);
	}

	/**
	 * Rebuild the local cached database
	 * 
	 * @param isLightweightmode
	 * @throws Exception
	 */
	public void rebuildDatabase(boolean isLightweightmode) throws Exception
	{
		closeAggregator();
		// Deletion waits about two seconds first. On failure the path is advanced inside the
		// warning message itself, so removing that log line would also drop the switch to a new
		// file name in rotating mode.
		if (!localDbHandler.deleteDatabaseFile(localDbPath.getBaseDir(), localDbPath.getBaseFileName(), this.logger, true))
		{
			logger.warn("Fail to delete aggregator file: " + localDbPath + " - create a new file: "
					+ localDbPath.incrementAndGetDatabasePath());
		}
		openAggregator(localDbPath, isLightweightmode);
		// Opening already creates the schema when the version table is missing, so this mainly
		// catches a stored version that differs from schemaVersion or an empty version table.
		if (isSchemaToRebuild())
		{
			this.createSchema(isLightweightmode);
		}

	}

	/**
	 * Close the connection to local cached database
	 */
	public void closeAggregator()
	{
		queryCache = null;

		if (this.localDbHandler != null)
		{
			this.localDbHandler.closeDatabase();
		}
	}

	protected Map<String, String> getTableColumns(String tablename) throws SQLException
	{
		return localDbHandler.getTableColumns(tablename);

	}

	/**
	 * Called on every open and schema creation, and the handler reads the Reader to its end, so
	 * each call has to return a new Reader.
	 */
	public abstract Reader getSchemaDefinition();

	public String getSchemaVersion()
	{
		return schemaVersion;
	}

	public boolean schemaExists()
	{
		try
		{
			// Any SQLException is treated as the schema being absent.
			return localDbHandler.isTableExistent(AbstractLocalDatabaseHandler.SCHEMA_VER_TABLE);

		}
		catch (SQLException e)
		{
			return false;
		}
	}

	public boolean isSchemaToRebuild()
	{
		boolean isNotOk = false;
		try
		{
			if (!localDbHandler.isTableExistent(AbstractLocalDatabaseHandler.SCHEMA_VER_TABLE))
			{
				return true;
			}

			PreparedStatement st = localDbHandler.getConnection().prepareStatement(AbstractLocalDatabaseHandler.QUERY_GETSCHEMA_VERSION);
			ResultSet rs = st.executeQuery();
			int rows = 0;
			// Every stored row is compared ignoring case, and one mismatch is enough: for required
			// version 2.1, a single row 2.1 gives false, while rows 2.1 and 2.0 give true.
			while (rs.next())
			{
				rows++;
				String version = rs.getString(1);
				if (!schemaVersion.equalsIgnoreCase(version))
				{
					logger.info("Current schema version is: " + version + ", but required version is " + schemaVersion
							+ ". Rebuilding schema.");
					isNotOk = true;
				}
				else
				{
					logger.info("Current schema version is: " + version);
				}
			}
			// An existing but empty version table also counts as needing a rebuild.
			if (rows == 0)
			{
				isNotOk = true;
			}

			rs.close();
			st.close();
		}
		catch (SQLException e)
		{
			// A failure leaves the result as it stood, so an error before any mismatch is reported
			// as no rebuild needed.
			logger.warn("Unable to check schema version.");
		}
		return isNotOk;
	}

	/*
	 * Create the local cached DB schema
	 */
	public void createSchema(boolean isLightweightmode) throws Exception
	{
		// With no handler this only logs; no exception reaches the caller.
		if (localDbHandler != null)
		{
			localDbHandler.createSchema(getSchemaDefinition(), isLightweightmode, this.schemaVersion);
		}
		else
		{
			logger.error("Cannot create schema: no connection to DB.");
		}
	}

}
