package com.lorvitec.common.remote;

import com.zaldetra.etl.util.localdb.LocalDatabaseFacade;
import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.logger.LoggerFactory;
import com.lorvitec.cpit.util.sql.SQLTools;
import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class SQLiteHelper implements Serializable, ILocalDBHelper {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Set once by a constructor; every later call reaches the database only through this
	 * connector.
	 */
	private SQLiteDBConnector conn;
	private ILogger logger = LoggerFactory.getLogger(SQLiteHelper.class);

	
	public SQLiteHelper(String dbPath, boolean clearIfCorrupted) throws SQLException {
		
		this.conn = new SQLiteDBConnector(dbPath, clearIfCorrupted);
				
	}

	
	@Override
	public LocalDatabaseFacade.LocalDatabaseType getLocalDBType(){
		return LocalDatabaseFacade.LocalDatabaseType.SQLITE;
	}
	

    /**
     * If enabling auto-vacuum fails, the connection is closed before the exception is rethrown, so
     * a failed constructor leaves no connection open.
     */
    public SQLiteHelper(String dbPath, boolean clearIfCorrupted, final boolean setAutoDefragment) throws SQLException {

        this.conn = new SQLiteDBConnector(dbPath, clearIfCorrupted);

        if (conn != null && setAutoDefragment) {
            try {
                setAutoDefragment();
            } catch (SQLException se) {
                this.conn.closeConnection();
                throw se;
            }
        }

    }
	 
	
	@Override
	public boolean isTableExistent(String tableName) throws SQLException {
		
		// Only whether a row exists matters, so null is selected. The name is bound as a parameter
		// rather than placed in the SQL text.
		final PreparedStatement st = conn.getConnection().prepareStatement("SELECT null FROM SQLITE_MASTER WHERE type='table' AND name=?");
		st.setString(1, tableName);
		final ResultSet rs = st.executeQuery();
		boolean found = false;
		// Drains the result set; one matching row is enough to set found.
		while(rs.next()){
			found = true;
		}
		st.close();
		return found;
	}

	
	@Override
	public Connection getConnection(){
		
		return conn.getConnection();
	}
	
	
	public PreparedStatement getPreparedStatement(String sql) throws SQLException{
		
		return conn.getConnection().prepareStatement(sql);
	}
	
	
	public Statement getStatement() throws SQLException{
		
		return conn.getConnection().createStatement();
	}
	
	
	public void defragment() throws SQLException{
		
		
		final Statement st = conn.getConnection().createStatement();
		
		// VACUUM rebuilds the whole database file to reclaim free pages, and SQLite refuses it
		// inside an open transaction.
		st.executeUpdate("VACUUM");
		
		
		st.close();
		
		logger.debug("Database file was defragmented successfully.");
	}

    /**
     * Sets the auto vacuum property of the database (incremental mode)
     */
    public void setAutoDefragment() throws SQLException{
        final Statement sta = conn.getConnection().createStatement();
        // On a database that already has tables, SQLite applies a new auto_vacuum mode only after
        // the next VACUUM.
        sta.executeUpdate("PRAGMA auto_vacuum = 2");
        sta.close();
    }

	
	@Override
	public void closeConnection(){
		
		conn.closeConnection();
	}
	

	@Override
	public Map<String, String> getColumns(String tableName, String... columnsToExclude) throws SQLException{
				
		final LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();

		final Statement st = conn.getConnection().createStatement();
		try {
			// The table name is placed in the SQL text and not bound, so it must be a usable
			// identifier. An unknown table returns no rows, which gives an empty map.
			final ResultSet rs = st.executeQuery("PRAGMA table_info(" + tableName + ")");
			
			// Both the exclusions and the column names are upper-cased before comparing, so
			// excluding "id" also drops a column named "ID".
			final Collection<String> filterOutColumns = new HashSet<String>(columnsToExclude.length);
			for(String currColumn: columnsToExclude){
				filterOutColumns.add(currColumn.toUpperCase());
			}
			while(rs.next()){
				
				final String name = rs.getString("name");
				final String type = rs.getString("type");
				if(! filterOutColumns.contains(name.toUpperCase())){
					// LinkedHashMap keeps the schema's declaration order, which the insert
					// builders rely on for positional parameter binding.
					ret.put(name, type);
				}
			}
		} finally {
			st.close();
		}
		
		return ret;
	}
	
	
	@Override
	public PreparedStatement getInsertOrReplaceStatement(String tableName, String... columnsToExclude) throws SQLException{

		return conn.getConnection().prepareStatement(getInsertOrReplaceQuery(tableName, columnsToExclude));
	}


    /**
     * Returns the "INSERT OR REPLACE" query for this table (without a ';')
     */
    public String getInsertOrReplaceQuery(String tableName, String... columnsToExclude) throws SQLException {

        return getInsertOrReplaceQueryImpl(tableName, true, columnsToExclude);
    }

    /**
     * Returns the "INSERT" query for this table (without a ';')
     */
    public String getInsertQuery(String tableName, String... columnsToExclude) throws SQLException {

        return getInsertOrReplaceQueryImpl(tableName, false, columnsToExclude);
    }

    private String getInsertOrReplaceQueryImpl(String tableName, boolean addReplaceClause, String... columnsToExclude) throws SQLException {

        final Map<String, String> cols = getColumns(tableName, columnsToExclude);
        final StringBuilder query = new StringBuilder();
        query.append("INSERT ");
        if (addReplaceClause) {
            query.append("OR REPLACE ");
        }
        // Column names are double-quoted, so reserved words and mixed-case names survive, but the
        // table name is written as given.
        query.append("INTO ").append(tableName).append(" (\"").append(StringTools.join(cols.keySet(), "\", \"")).append("\") VALUES(");
        // The remaining columns are listed in the table's declaration order, and parameters bind in
        // that order. For example, three remaining columns give "("A", "B", "C") VALUES(?, ?, ?)".
        for (int i = 0; i < cols.size(); i++) {

            if (i > 0) {
                query.append(", ");
            }
            query.append("?");
        }
        query.append(")");

        return query.toString();
    }





	@Override
	public void clearTable(String tableName) throws SQLException {
		
		final Statement st = conn.getConnection().createStatement();
		
		try {
			// With no WHERE clause, every row is removed, but the table itself stays.
			st.executeUpdate("DELETE FROM " + tableName);
			// Commit applies to the shared connection, so any other pending work is committed too. In
			// auto-commit mode the delete is already committed, and the driver refuses commit().
			if(!conn.getConnection().getAutoCommit()) {
				conn.getConnection().commit();
			}
		} finally {
			st.close();
		}
		
		logger.debug("Table " + tableName +  " was cleared.");
	}
	

	@Override
	public CharSequence executeScript(Reader script) throws SQLException, IOException {


		// The script runs on the same connection as the other methods, so when auto-commit is off
		// it shares their pending transaction.
		return SQLTools.executeScript(conn.getConnection(), script);
	}



    /**
     * Gets a date from the 'indexCol' position.
	 */
	public static Date getDateFromRS(ResultSet rs, int indexCol) throws SQLException{


        //Dates are stored as strings, so they are read as text and parsed.

        final String date = rs.getString(indexCol);


        // The stored text must follow the pattern of year-month-day, then a 24-hour
        // hour:minute:second time. What a null or non-matching value gives depends on DateTools.
        return DateTools.toDate(date, "yyyy-MM-dd HH:mm:ss");

    }
	

}
