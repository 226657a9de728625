package com.zaldetra.etl.util.localdb;

import com.lorvitec.cpit.logger.ILogger;

import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * Contract between an aggregator and a concrete local database engine.
 */
public interface LocalDatabaseHandlerInterface
{

	/**
	 * getter
	 * @return dbType
	 */
	LocalDatabaseFacade.LocalDatabaseType getDbType();

	/**
	 * setter
	 * @param dbType
	 */
	void setDbType(LocalDatabaseFacade.LocalDatabaseType dbType);

	/**
	 * Setter
	 * @param props
	 */
	void setProperties(Properties props);
	
	/**
	 * Setter
	 * @param logger
	 */
	void setLogger(ILogger logger);
	
	/**
	 * Open the db
	 * @param path
	 * @param schemaDefinition SqlSchena content
	 * @param isLightweightmode
	 * @param schemaVersion
	 * @throws SQLException
	 */
	void openDatabase(LocalCachePathHandler path,Reader schemaDefinition,boolean isLightweightmode,String schemaVersion) throws SQLException;
	/**
	 * Create the local schema
	 * @param sqlSchema
	 * @param isLightweightmode
	 * @param schemaVersion
	 * @throws Exception
	 */
	void createSchema(Reader sqlSchema,boolean isLightweightmode,String schemaVersion) throws Exception;
	
	/**
	 * Close/release db connections
	 */
	void closeDatabase();
	
	/**
	 * Delete  db
	 * @param basepath
	 * @param szDBPath
	 * @param log
	 * @param waitBeforeDelete
	 * @return
	 */
	boolean deleteDatabaseFile(String basepath, String szDBPath, ILogger log, boolean waitBeforeDelete) ;

	/**
	 * Get a Map of columns/types
	 * @param tablename
	 * @param columnsToExclude
	 * @return
	 * @throws SQLException
	 */
	Map<String,String> getTableColumns(String tablename,String ... columnsToExclude) throws SQLException;
	
	/**
	 * Get the query for Insert/Replace (upsert in some implementations )
	 * @param tableName
	 * @param columnsToExclude
	 * @return
	 * @throws SQLException
	 */
	String getInsertOrReplaceQuery(String tableName,String ... columnsToExclude) throws SQLException;
	
	/**
	 * Get the query for insert into table
	 * @param tableName
	 * @param columnsToExclude
	 * @return
	 * @throws SQLException
	 */
	String getInsertQuery(String tableName,String ... columnsToExclude) throws SQLException;
	
	/**
	 * commit changes
	 * @throws SQLException
	 */
	void commit() throws SQLException;
	
	/**
	 * rollback changes
	 * @throws SQLException
	 */
	void rollback() throws SQLException;
	
	/**
	 * Check the existence of table
	 * @param tableName
	 * @return
	 * @throws SQLException
	 */
	boolean isTableExistent(String tableName) throws SQLException;
	
	/**
	 * Return connection instance
	 * @return
	 */
	Connection getConnection();

	/**
	 * Log kind of warning message
	 * @param szLogMessage
	 * @param th
	 */
	void logRecoverableError(String szLogMessage, Throwable th) ;

	/**
	 * Get a prepared statement
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	PreparedStatement getPreparedStatement(String sql) throws SQLException;
	
	/**
	 * Empty a table
	 * @param tableName
	 * @throws SQLException
	 */
	void clearTable(String tableName) throws SQLException;

}
