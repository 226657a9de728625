package com.lorvitec.common.remote;

import com.zaldetra.etl.util.localdb.LocalDatabaseFacade;
import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.logger.LoggerFactory;
import com.lorvitec.cpit.util.CollectionTools;
import com.lorvitec.cpit.util.sql.SQLTools;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SQL helper for H2 database.
 * 
 * 
 * TODO!: DUPLICATION WITH SQLITEHELPER - unify?
 */
public class H2DBHelper implements ILocalDBHelper {
	
	private H2DBConnector conn;
	
	private ILogger logger = LoggerFactory.getLogger(H2DBHelper.class);
	
	/** Cache for merge queries, keyed by table name */
	private Map<String, String> queryCache = CollectionTools.lruCache(15);

	
	public H2DBHelper(String dbPath, boolean clearIfCorrupted) throws SQLException {
		// With clearIfCorrupted, the connector deletes and recreates a database whose integrity
		// test fails.
		conn =  new H2DBConnector(dbPath, clearIfCorrupted);
	}
	
	/**
	 * Returns H2
	 */
	@Override
	public LocalDatabaseFacade.LocalDatabaseType getLocalDBType() {
		return LocalDatabaseFacade.LocalDatabaseType.H2;
	}
	
	/**
	 * Is table existent?
	 * @param tableName The table name.
	 * @return The flag.
	 * @throws SQLException 
	 */
	@Override
	public boolean isTableExistent(String tableName) throws SQLException {
		PreparedStatement st = conn.getConnection().prepareStatement("SHOW COLUMNS FROM " + tableName);
		ResultSet rs = st.executeQuery();
		boolean found = false;
		// Any returned column row counts as the table existing.
		while(rs.next()) {
			found = true;
		}
		st.close();
		return found;
	}

	/**
	 * Getter for connection.
	 */
	@Override
	public Connection getConnection() {
		return conn.getConnection();
	}
	
	
	/**
	 * Returns a prepared statement for the given SQL.
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		return conn.getConnection().prepareStatement(sql);
	}
	
	/**
	 * Statement getter
	 */
	public Statement getStatement() throws SQLException {
		return conn.getConnection().createStatement();
	}
	
	/**
	 * Closes connection.
	 */
	@Override
	public void closeConnection() {
		conn.closeConnection();
	}
	
	/**
	 * Returns map of type column names and types. 
	 * @param tableName
	 * @param columnsToExclude
	 * @return
	 * @throws SQLException
	 */
	@Override
	public Map<String, String> getColumns(String tableName, String ... columnsToExclude) throws SQLException {
		// LinkedHashMap keeps the metadata order, which JDBC defines by ordinal position, so
		// placeholders follow the table's column order.
		LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
		DatabaseMetaData meta = conn.getConnection().getMetaData(); 
		// tableName is used as a metadata pattern and must match the case in which the table is
		// stored.
		ResultSet resultSet = meta.getColumns(null, null, tableName, null);
		Collection<String> filterOutColumns = new HashSet<String>(columnsToExclude.length);
		for(String currColumn : columnsToExclude) {
			// Exclusions are upper-cased and then matched exactly against names as the metadata
			// returns them.
			filterOutColumns.add(currColumn.toUpperCase());
		}
		while(resultSet.next()) {
			String name = resultSet.getString("COLUMN_NAME");
			String type = resultSet.getString("TYPE_NAME");
			if(filterOutColumns.contains(name)) {
				continue;
			}
			ret.put(name, type);
		}
		resultSet.close();
		return ret;
	}
	
	/**
	 * Returns merge (MERGE INTO) column statement with multiple values.
	 * @param tableName The table name.
	 * @param columnsToExclude Columns to exclude from parameter inclusion.
	 * @return The new prepared statement.
	 * @throws SQLException 
	 */
	public PreparedStatement getMergeStatement(String tableName, String ... columnsToExclude) throws SQLException {
		return conn.getConnection().prepareStatement(getMergeQuery(tableName, columnsToExclude));
	}
	
	@Override
	public PreparedStatement getInsertOrReplaceStatement(String tableName, String ... columnsToExclude) throws SQLException {
		return this.getMergeStatement(tableName, columnsToExclude);
	}
	
	/**
	 * Merge type insert column:  MERGE INTO table (a, b) KEY (a) VALUES (?, ?); 
	 * @param tableName The table name.
	 * @param columnsToExclude Strings of columns names, which should not be included
	 * for updating. This is used when for example ID column is autoincrement and we cannot
	 * pass it as a parameter value.
	 */
	public String getMergeQuery(String tableName, String ... columnsToExclude) throws SQLException {
		// The cache is keyed by table name only, so every caller for one table must pass the same
		// columnsToExclude. Up to 15 tables are kept.
		String q = queryCache.get(tableName);
		if(StringTools.notEmpty(q)) {
			return q;
		}
		DatabaseMetaData meta = conn.getConnection().getMetaData(); 
		ResultSet resultSet = meta.getPrimaryKeys(null, null, tableName);
		ArrayList<String> pk = new ArrayList<String>();
		while(resultSet.next()) {
			pk.add(resultSet.getString("COLUMN_NAME"));
		}
		resultSet.close();
		Map<String, String> cols = getColumns(tableName, columnsToExclude);
		StringBuilder query = new StringBuilder();
		ArrayList<String> questionMark = new ArrayList<String>();
		query.append("MERGE INTO ").append(tableName).append(" (");
		int i = 0;
		for(String name : cols.keySet()) {
			if(i > 0) {
				query.append(", ");
			}
			query.append(name);
			questionMark.add("?");
			i++;
		}
		// Example: table T with columns ID and NAME and primary key ID gives "MERGE INTO T (ID,
		// NAME) KEY (ID) VALUES (?,?)". MERGE updates the row with that key or inserts it.
		query.append(") KEY (").append(StringTools.join(pk, ",")).append(")");
		query.append(" VALUES (").append(StringTools.join(questionMark, ",")).append(")");
		q = query.toString();
		queryCache.put(tableName, q);
		return q;
	}
	
	/**
	 * INSERT INTO table ("A", "B") VALUES (?, ?);
	 * @param tableName The table name.
	 * @param columnsToExclude Columns to exclude.
	 */
	public String getInsertQuery(String tableName, String ... columnsToExclude) throws SQLException {
		Map<String, String> cols = getColumns(tableName, columnsToExclude);
		StringBuilder query = new StringBuilder();
		query.append("INSERT INTO ").append(tableName).append(" (\"").append(StringTools.join(cols.keySet(), "\", \"")).append("\") VALUES(");
		// The columns left after exclusion are listed, with one placeholder each, e.g. three columns
		// give "INSERT INTO T ("A", "B", "C") VALUES(?, ?, ?)".
		for(int i=0; i<cols.size(); i++) {
			if(i>0) {
				query.append(", ");
			}
			query.append("?");
		}
		query.append(")");
		return query.toString();
	}
	
	/**
	 * Clears content of given table.
	 */
	@Override
	public void clearTable(String tableName) throws SQLException {
		Statement st = conn.getConnection().createStatement();
		try {
			st.executeUpdate("TRUNCATE TABLE " + tableName);
			// The commit covers everything pending on this shared connection, not just the truncate.
			conn.getConnection().commit();
		} finally {
			st.close();
		}
		logger.debug("Table " + tableName + " was cleared.");
	}


	@Override
	public CharSequence executeScript(Reader script) throws SQLException, IOException {
		return SQLTools.executeScript(conn.getConnection(), script);
	}
	
}
