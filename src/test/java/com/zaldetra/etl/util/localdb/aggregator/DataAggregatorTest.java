/*
 * Runs each aggregator job on H2 and SQLite: opening creates the schema, the version check,
 * rebuild, writes and rollback, and reopening after close. It also covers recovery from a file
 * that is no database and from a database without the version table. Every test starts from
 * freshPath, so earlier runs leave nothing behind. Rows and version rows are compared as text
 * built by query.
 */
package com.zaldetra.etl.util.localdb.aggregator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldetra.etl.util.localdb.LocalCachePathHandler;
import com.zaldetra.etl.util.localdb.LocalDatabaseHandlerInterface;
import com.zaldetra.etl.util.localdb.handler.AbstractLocalDatabaseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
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
 * Jobs of an aggregator on each engine: open, version check, rebuild, write and read, close,
 * recovery.
 */
@RunWith(Parameterized.class)
public class DataAggregatorTest {

	/**
	 * The second value is the suffix added to the cache path to name the engine's data file.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> engines() {
		// H2 adds ".h2.db" to the cache path for its data file
		return Arrays.asList(new Object[][] { { "h2", ".h2.db" }, { "SQLite", "" } });
	}

	private final String engine;

	private final String dataSuffix;

	public DataAggregatorTest(String engine, String dataSuffix) {
		this.engine = engine;
		this.dataSuffix = dataSuffix;
	}

	/**
	 * The lightweight flag is passed through to openAggregator; the version rows read back differ
	 * between the two modes.
	 */
	private TestAggregator open(LocalCachePathHandler path, String version, boolean lightweight) throws SQLException {
		TestAggregator agg = new TestAggregator(TestAggregator.engine(engine), version);
		agg.openAggregator(path, lightweight);
		return agg;
	}

	/**
	 * Each call prepares, runs and closes its own upsert on ITEM, binding NAME then QTY.
	 */
	private static void upsert(LocalDatabaseHandlerInterface h, String name, int qty) throws SQLException {
		PreparedStatement ps = h.getPreparedStatement(h.getInsertOrReplaceQuery("ITEM"));
		ps.setString(1, name);
		ps.setInt(2, qty);
		ps.execute();
		ps.close();
	}

	/**
	 * Columns are joined with '/' and rows with ' ', e.g. "north/10 south/20"; a NULL column shows
	 * as "null".
	 */
	private static String query(TestAggregator agg, String sql) throws SQLException {
		ResultSet rs = agg.handler().getConnection().createStatement().executeQuery(sql);
		StringBuilder ret = new StringBuilder();
		while(rs.next()) {
			for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				ret.append(i > 1 ? "/" : ret.length() > 0 ? " " : "").append(rs.getString(i));
			}
		}
		rs.close();
		return ret.toString();
	}

	private static String items(TestAggregator agg) throws SQLException {
		return query(agg, "select NAME, QTY from ITEM order by NAME");
	}

	private static String versionRows(TestAggregator agg) throws SQLException {
		return query(agg, "select * from " + AbstractLocalDatabaseHandler.SCHEMA_VER_TABLE);
	}

	@Test
	public void openCreatesSchemaAndCloseCommitsPendingWork() throws Exception {
		LocalCachePathHandler path = TestAggregator.freshPath(engine + "open");
		TestAggregator agg = open(path, "v1", true);
		assertTrue(new File(path.getDatabasePath() + dataSuffix).isFile());
		// The version table holds one row of three columns; a lightweight open stores "v1/1/0".
		assertEquals("v1/1/0", versionRows(agg));
		Connection conn = agg.handler().getConnection();
		// With auto-commit off, the two upserts are still pending at close; finding them after
		// reopening shows closeAggregator commits before it closes the connection.
		conn.setAutoCommit(false);
		upsert(agg.handler(), "north", 10);
		upsert(agg.handler(), "south", 20);
		agg.closeAggregator();
		assertTrue(conn.isClosed());

		agg = open(path, "v1", true);
		assertEquals("north/10 south/20", items(agg));
		assertEquals("v1/1/0", versionRows(agg));
		agg.closeAggregator();
	}

	@Test
	public void schemaVersionCheck() throws Exception {
		LocalCachePathHandler path = TestAggregator.freshPath(engine + "version");
		// The schema is created as "V1" and reopened as "v1", yet no rebuild is flagged, so the
		// version comparison ignores case.
		open(path, "V1", false).closeAggregator();
		TestAggregator same = open(path, "v1", false);
		assertTrue(same.schemaExists());
		assertFalse(same.isSchemaToRebuild());
		same.closeAggregator();

		TestAggregator other = open(path, "v2", false);
		// Opening with another version keeps the stored "V1" row and flags a rebuild; an empty
		// version table flags one too.
		assertEquals("V1/0/0", versionRows(other));
		assertTrue(other.isSchemaToRebuild());
		other.handler().clearTable(AbstractLocalDatabaseHandler.SCHEMA_VER_TABLE);
		assertTrue(other.isSchemaToRebuild());
		other.closeAggregator();
	}

	@Test
	public void rebuildDropsRowsAndRestoresSchema() throws Exception {
		LocalCachePathHandler path = TestAggregator.freshPath(engine + "rebuild");
		open(path, "v1", false).closeAggregator();
		TestAggregator agg = open(path, "v2", false);
		upsert(agg.handler(), "north", 10);
		upsert(agg.handler(), "south", 20);
		agg.handler().commit();
		// After the rebuild the static path is unchanged, the rows are gone and the version row
		// holds the new "v2".
		agg.rebuildDatabase(true);
		assertEquals("../localdb/agg" + engine + "rebuild.db", path.getDatabasePath());
		assertEquals("", items(agg));
		assertEquals("v2/1/0", versionRows(agg));
		agg.closeAggregator();
	}

	@Test
	public void upsertInsertAndTableQueries() throws Exception {
		TestAggregator agg = open(TestAggregator.freshPath(engine + "write"), "v1", false);
		LocalDatabaseHandlerInterface h = agg.handler();
		// Auto-commit is off, so the later rollback undoes everything after the commit.
		h.getConnection().setAutoCommit(false);
		upsert(h, "north", 10);
		upsert(h, "south", 20);
		// A second upsert of "north" replaces 10 with 15.
		upsert(h, "north", 15);
		h.commit();
		assertEquals("north/15 south/20", items(agg));

		PreparedStatement ins = h.getPreparedStatement(h.getInsertQuery("ITEM"));
		ins.setString(1, "east");
		ins.setInt(2, 5);
		ins.execute();
		try {
			// Only NAME is rebound; QTY keeps the 5 bound before, and the duplicate key "south"
			// must fail.
			ins.setString(1, "south");
			ins.execute();
			fail("duplicate key inserted");
		} catch(SQLException expected) {
		}
		// The rollback also removes "east", leaving only the committed rows.
		h.rollback();
		assertEquals("north/15 south/20", items(agg));

		// Excluding "qty" in lower case removes QTY, leaving NAME.
		assertEquals(Collections.singleton("NAME"), h.getTableColumns("ITEM", "qty").keySet());
		assertTrue(h.isTableExistent("ITEM"));
		assertFalse(h.isTableExistent("MISSING"));
		h.clearTable("ITEM");
		assertEquals("", items(agg));
		agg.closeAggregator();
	}

	@Test
	public void fileThatIsNoDatabaseIsMadeAnew() throws Exception {
		LocalCachePathHandler path = TestAggregator.freshPath(engine + "broken");
		File data = new File(path.getDatabasePath() + dataSuffix);
		FileOutputStream out = new FileOutputStream(data);
		// 500 copies of a 20-character text give 10000 bytes that are no database; opening must
		// still succeed with a fresh schema and version row.
		for(int i = 0; i < 500; i++) {
			out.write("not a database file ".getBytes("UTF-8"));
		}
		out.close();
		TestAggregator agg = open(path, "v1", false);
		assertTrue(agg.schemaExists());
		assertEquals("v1/0/0", versionRows(agg));
		upsert(agg.handler(), "north", 10);
		assertEquals("north/10", items(agg));
		agg.closeAggregator();

		// a database without the version table: the script fails on the table it holds, then runs whole on a new file
		TestAggregator.freshPath(engine + "broken");
		// An empty suffix means SQLite; the engine is opened directly by JDBC URL to leave a
		// database holding ITEM but no version table.
		Connection conn = DriverManager.getConnection((dataSuffix.isEmpty() ? "jdbc:sqlite:" : "jdbc:h2:") + path.getDatabasePath());
		conn.createStatement().execute("create table ITEM (NAME varchar(20) primary key, QTY integer)");
		conn.close();
		agg = open(path, "v1", false);
		assertEquals("v1/0/0", versionRows(agg));
		upsert(agg.handler(), "south", 20);
		agg.closeAggregator();
		// The data file is back at the same path after close, and reopening finds the row written
		// after recovery.
		assertTrue(data.isFile());
		agg = open(path, "v1", false);
		assertEquals("south/20", items(agg));
		agg.closeAggregator();
	}

}
