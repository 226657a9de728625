package com.lorvitec.common.remote;

import com.zaldetra.etl.util.localdb.LocalDatabaseFacade;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

/**
 * H2 or SQLite database helper.
 */
public interface ILocalDBHelper {

	/**
	 * Returns the local database type.
	 */
	LocalDatabaseFacade.LocalDatabaseType getLocalDBType();
	
	/**
	 * Returns map of type column names and types. 
	 * @param tableName
	 * @param columnsToExclude
	 * @return
	 * @throws SQLException
	 */
	Map<String, String> getColumns(String tableName, String... columnsToExclude) throws SQLException;
	
	/**
	 * Executes script from SQL file. 
	 * @param script The script reader to read data.
	 * @return The content of output messages.
	 * @throws IOException 
	 * @throws SQLException 
	 */
	CharSequence executeScript(Reader script) throws SQLException, IOException;
	
	/**
	 * Getter for connection.
	 */
	Connection getConnection();
	
	/**
	 * Clears content of given table.
	 */
	void clearTable(String tableName) throws SQLException;
	
	/**
	 * Returns the insert or replace prepared statement.
	 * @param tableName
	 * @param columnsToExclude
	 * @return
	 * @throws SQLException
	 */
	PreparedStatement getInsertOrReplaceStatement(String tableName, String... columnsToExclude) throws SQLException;
	
	/**
	 * Is table existent?
	 * @param tableName The table name.
	 * @return The flag.
	 * @throws SQLException 
	 */
	boolean isTableExistent(String tableName) throws SQLException ;
	
	/**
	 * Closes connection.
	 */
	void closeConnection();
	
}
