/*
 * Chooses the local database backend from the local.dh.handler property and builds a handler for
 * it. The handler gets the same logger, properties and chosen type before callers fetch it through
 * getDatabaseHandler.
 */
package com.zaldetra.etl.util.localdb;

import com.zaldetra.etl.util.localdb.handler.H2DatabaseHandler;
import com.zaldetra.etl.util.localdb.handler.SQLiteDatabaseHandler;
import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.util.text.StringTools;

import java.util.Properties;

/**
 * Factory method for Local DB Handlers
 *
 */
public class LocalDatabaseFacade
{

	public static enum LocalDatabaseType
	{
		SQLITE, H2;
	}

	public static final String DB_HANDLER="local.dh.handler";
	private LocalDatabaseType dbType = LocalDatabaseType.H2;
	private Properties props;
	private ILogger logger;
	private LocalDatabaseHandlerInterface dbHandler = null;

	/**
	 * Constructor
	 * @param sProps
	 * @param logger
	 */
	public LocalDatabaseFacade(Properties sProps,ILogger logger)
	{		
		this.props = sProps;
		this.logger = logger;
		loadHandler();
	}

	private void loadHandler(){
		String tp = props.getProperty(DB_HANDLER);
		// The value is matched ignoring case, so "sqlite" selects SQLite; a missing, empty or
		// unrecognised value keeps the H2 default.
		if (StringTools.notEmpty(tp)){
			if (LocalDatabaseType.H2.toString().equalsIgnoreCase(tp)){
				dbType = LocalDatabaseType.H2;
			}else if(LocalDatabaseType.SQLITE.toString().equalsIgnoreCase(tp)){
				dbType = LocalDatabaseType.SQLITE;
			}
			
		}
		logger.debug("Loading "+dbType+" local database handler");
		if(dbType == LocalDatabaseType.SQLITE){
			dbHandler = new SQLiteDatabaseHandler();
		}else if (dbType == LocalDatabaseType.H2)
		{
			dbHandler = new H2DatabaseHandler();
		}
		else
		{
			logger.error("Error loading UNKNOWN database handler type: " + dbType);
			return;
		}
		// These setters run in the constructor, so the handler has its logger and properties
		// before any caller can reach openDatabase.
		dbHandler.setLogger(this.logger);
		dbHandler.setProperties(this.props);
		dbHandler.setDbType(dbType);
	}

	public LocalDatabaseHandlerInterface getDatabaseHandler(){
		return dbHandler;
	}



}
