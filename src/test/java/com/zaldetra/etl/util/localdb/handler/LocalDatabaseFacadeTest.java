package com.zaldetra.etl.util.localdb.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.zaldetra.etl.util.localdb.LocalDatabaseFacade;
import com.zaldetra.etl.util.localdb.LocalDatabaseFacade.LocalDatabaseType;
import com.zaldetra.etl.util.localdb.aggregator.TestAggregator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

/**
 * Engine choice by property, and the SQLite settings applied on open.
 */
public class LocalDatabaseFacadeTest {

	/**
	 * A null value leaves the property unset; the handler must hold the very same properties and
	 * logger objects.
	 */
	private static void assertHandler(String value, Class<?> handlerClass, LocalDatabaseType type) {
		Properties props = new Properties();
		if(value != null) {
			props.setProperty(LocalDatabaseFacade.DB_HANDLER, value);
		}
		AbstractLocalDatabaseHandler h = (AbstractLocalDatabaseHandler)new LocalDatabaseFacade(props, TestAggregator.LOG).getDatabaseHandler();
		assertEquals(handlerClass, h.getClass());
		assertEquals(type, h.getDbType());
		assertSame(props, h.props);
		assertSame(TestAggregator.LOG, h.logger);
	}

	@Test
	public void engineFollowsTheProperty() {
		// "sQLite" selects SQLite, so the match ignores case; any other value, or none, gives H2.
		assertHandler("sQLite", SQLiteDatabaseHandler.class, LocalDatabaseType.SQLITE);
		assertHandler("h2", H2DatabaseHandler.class, LocalDatabaseType.H2);
		assertHandler("oracle", H2DatabaseHandler.class, LocalDatabaseType.H2);
		assertHandler(null, H2DatabaseHandler.class, LocalDatabaseType.H2);
	}

	private static TestAggregator openSQLite(String service, Properties props) throws SQLException {
		// SQLite is forced whatever the given properties hold.
		props.setProperty(LocalDatabaseFacade.DB_HANDLER, "sqlite");
		TestAggregator agg = new TestAggregator(props, "v1");
		agg.openAggregator(TestAggregator.freshPath(service), false);
		return agg;
	}

	private static String pragma(TestAggregator agg, String name) throws SQLException {
		ResultSet rs = agg.handler().getConnection().createStatement().executeQuery("PRAGMA " + name);
		String ret = rs.getString(1);
		rs.close();
		return ret;
	}

	@Test
	public void sqliteDefaultsExclusiveLockingAndMemoryJournal() throws Exception {
		Properties props = new Properties();
		// A timeout that is not a number falls back to 30000, as asserted below.
		props.setProperty(SQLiteDatabaseHandler.PROP_AGGREGATOR_BUSY_TIMEOUT, "soon");
		// With the in-memory flag, journal_mode reads "memory" and temp_store reads 2, which in
		// SQLite means memory; locking is exclusive when its property is unset.
		props.setProperty(SQLiteDatabaseHandler.PROP_SQLITEINMEMORY, "true");
		TestAggregator agg = openSQLite("settings", props);
		assertEquals("30000", pragma(agg, "busy_timeout"));
		assertEquals("exclusive", pragma(agg, "locking_mode"));
		assertEquals("memory", pragma(agg, "journal_mode"));
		assertEquals("2", pragma(agg, "temp_store"));
		// The connection comes out of opening with auto-commit off.
		assertFalse(agg.handler().getConnection().getAutoCommit());
		agg.closeAggregator();
	}

	@Test
	public void sqliteSettingsFromProperties() throws Exception {
		Properties props = new Properties();
		props.setProperty(SQLiteDatabaseHandler.PROP_AGGREGATOR_BUSY_TIMEOUT, "4500");
		// "False" with a capital letter still turns exclusive locking off, giving "normal";
		// without the in-memory flag the journal mode is "delete".
		props.setProperty(SQLiteDatabaseHandler.PROP_SQLITE_USE_EXCLUSIVE_LOCKING, "False");
		TestAggregator agg = openSQLite("settings2", props);
		assertEquals("4500", pragma(agg, "busy_timeout"));
		assertEquals("normal", pragma(agg, "locking_mode"));
		assertEquals("delete", pragma(agg, "journal_mode"));
		agg.closeAggregator();
	}

}
