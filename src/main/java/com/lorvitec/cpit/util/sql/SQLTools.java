package com.lorvitec.cpit.util.sql;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * SQL utilities.
 */
public class SQLTools {

	/**
	 * Runs every statement of the script on the connection. Statements end at ';' outside quotes,
	 * '--' comments run to the end of the line, and blank statements are skipped.
	 * @return One line for each statement with its update count.
	 */
	public static CharSequence executeScript(Connection conn, Reader script) throws SQLException, IOException {
		StringBuilder out = new StringBuilder();
		StringBuilder sql = new StringBuilder();
		Statement st = conn.createStatement();
		try {
			char quote = 0;
			boolean comment = false;
			int c;
			int prev = 0;
			while((c = script.read()) != -1) {
				if(comment) {
					comment = c != '\n';
				} else if(quote != 0) {
					sql.append((char)c);
					if(c == quote) {
						quote = 0;
					}
				} else if(c == '-' && prev == '-') {
					// the first '-' is already in the statement
					sql.setLength(sql.length() - 1);
					comment = true;
				} else if(c == ';') {
					execute(st, sql, out);
				} else {
					sql.append((char)c);
					if(c == '\'' || c == '"') {
						quote = (char)c;
					}
				}
				prev = c;
			}
			execute(st, sql, out);
		} finally {
			st.close();
		}
		return out;
	}

	private static void execute(Statement st, StringBuilder sql, StringBuilder out) throws SQLException {
		String text = sql.toString().trim();
		sql.setLength(0);
		if(text.length() > 0) {
			st.execute(text);
			out.append(text).append(": ").append(st.getUpdateCount()).append('\n');
		}
	}

}
