/*
 * Runs one scenario on both helper engines, each with a file path and with a null path. The
 * scenario runs a script whose quoted value and comment hold ';', then checks that an upsert
 * replaces and adds rows while a plain insert rejects a duplicate key. It then covers column
 * lookup with an exclusion, table existence and clearing, and writes that leave a column out.
 */
package com.lorvitec.common.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldetra.etl.util.localdb.LocalDatabaseFacade.LocalDatabaseType;

import java.io.File;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The helpers used directly, on a file and in memory.
 */
@RunWith(Parameterized.class)
public class LocalDBHelperTest {

	/**
	 * Four runs, each named by engine and path, with a null path given for each engine.
	 */
	@Parameters(name = "{0} {1}")
	public static List<Object[]> helpers() {
		return Arrays.asList(new Object[][] { { LocalDatabaseType.H2, "helper-h2" }, { LocalDatabaseType.H2, null },
				{ LocalDatabaseType.SQLITE, "helper.db" }, { LocalDatabaseType.SQLITE, null } });
	}

	private final LocalDatabaseType type;

	private final String path;

	public LocalDBHelperTest(LocalDatabaseType type, String path) {
		this.type = type;
		this.path = path;
	}

	/**
	 * getInsertQuery is reached through the concrete class, chosen by instanceof, with the listed
	 * columns left out.
	 */
	private String insertQuery(ILocalDBHelper helper, String... exclude) throws SQLException {
		return helper instanceof H2DBHelper ? ((H2DBHelper)helper).getInsertQuery("ITEM", exclude) : ((SQLiteHelper)helper).getInsertQuery("ITEM", exclude);
	}

	private static void execute(PreparedStatement ps, String name, int qty) throws SQLException {
		ps.setString(1, name);
		ps.setInt(2, qty);
		ps.execute();
	}

	/**
	 * Rows sorted by name as "NAME/QTY" joined by spaces, e.g. "a;b/2 c/3 d/4".
	 */
	private static String items(ILocalDBHelper helper) throws SQLException {
		ResultSet rs = helper.getConnection().createStatement().executeQuery("select NAME, QTY from ITEM order by NAME");
		StringBuilder ret = new StringBuilder();
		while(rs.next()) {
			ret.append(ret.length() > 0 ? " " : "").append(rs.getString(1)).append('/').append(rs.getInt(2));
		}
		rs.close();
		return ret.toString();
	}

	@Test
	public void scriptUpsertInsertAndTableQueries() throws Exception {
		if(path != null) {
			// H2 keeps its data in path + ".h2.db" while SQLite uses the path itself; a null path
			// has no file to delete.
			new File(type == LocalDatabaseType.H2 ? path + ".h2.db" : path).delete();
		}
		ILocalDBHelper helper = type == LocalDatabaseType.H2 ? new H2DBHelper(path, false) : new SQLiteHelper(path, false);
		assertEquals(type, helper.getLocalDBType());
		// The ';' inside the quoted value and the one in the comment line must not split a
		// statement; the output check shows the insert ran whole.
		CharSequence out = helper.executeScript(new StringReader("create table ITEM (NAME varchar(20) primary key, QTY integer);\n"
				+ "-- one row; the name holds a ';'\n" + "insert into ITEM values ('a;b', 1);\n\n"));
		assertTrue(out.toString().contains("insert into ITEM values ('a;b', 1)"));

		PreparedStatement upsert = helper.getInsertOrReplaceStatement("ITEM");
		// The upsert replaces the quantity 1 of "a;b" with 2 and adds "c".
		execute(upsert, "a;b", 2);
		execute(upsert, "c", 3);
		PreparedStatement insert = helper.getConnection().prepareStatement(insertQuery(helper));
		execute(insert, "d", 4);
		try {
			// A plain insert of the existing key "c" must throw SQLException.
			execute(insert, "c", 5);
			fail("duplicate key inserted");
		} catch(SQLException expected) {
		}
		assertEquals("a;b/2 c/3 d/4", items(helper));

		// Column names are matched regardless of case, so excluding "name" leaves only QTY.
		assertEquals(Collections.singleton("QTY"), helper.getColumns("ITEM", "name").keySet());
		assertTrue(helper.isTableExistent("ITEM"));
		assertFalse(helper.isTableExistent("MISSING"));
		helper.clearTable("ITEM");
		assertEquals("", items(helper));

		// an excluded column is left out and stays empty; H2 caches its merge query per table, so only SQLite upserts here
		PreparedStatement partial = helper.getConnection().prepareStatement(insertQuery(helper, "qty"));
		// Only NAME is bound because QTY is excluded, and reading its NULL with getInt gives 0,
		// hence "e/0".
		partial.setString(1, "e");
		partial.execute();
		if(type == LocalDatabaseType.SQLITE) {
			partial = helper.getInsertOrReplaceStatement("ITEM", "qty");
			partial.setString(1, "f");
			partial.execute();
		}
		// The expectation follows from the SQLite-only upsert above.
		assertEquals(type == LocalDatabaseType.SQLITE ? "e/0 f/0" : "e/0", items(helper));
		helper.closeConnection();
	}

}
