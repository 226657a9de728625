/*
 * Opens a local cache database through an aggregator on the engine named by the first argument,
 * then upserts each following name=quantity argument into table REGION. After a commit it prints
 * every row sorted by name and closes the aggregator. The nested aggregator supplies the schema
 * script and schema version, and exposes the handler that main fetches only after openAggregator
 * has run.
 */
import com.zaldetra.etl.util.localdb.LocalCachePathHandler;
import com.zaldetra.etl.util.localdb.LocalDatabaseFacade;
import com.zaldetra.etl.util.localdb.LocalDatabaseHandlerInterface;
import com.zaldetra.etl.util.localdb.aggregator.DataAggregator;
import com.zaldetra.etl.util.localdb.handler.AbstractLocalDatabaseHandler;
import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.logger.LoggerFactory;

import java.io.Reader;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Example of a caller: keeps a quantity for each region in the local cache.
 * Usage: CacheExample h2|sqlite name=quantity ...
 */
public class CacheExample {

	static class RegionAggregator extends DataAggregator {

		RegionAggregator(ILogger logger, Properties props) {
			// Schema version "1" is handed to the base aggregator with the logger and engine
			// properties.
			super(logger, props, "1");
		}

		@Override
		public Reader getSchemaDefinition() {
			// The script is the shared version-table statement and the REGION table, separated by
			// LINESEP.
			return new StringReader(AbstractLocalDatabaseHandler.CREATE_SCHEMA_VER_TABLE + AbstractLocalDatabaseHandler.LINESEP
					+ "create table REGION (NAME varchar(40) primary key, QTY integer);");
		}

		LocalDatabaseHandlerInterface handler() {
			return localDbHandler;
		}
	}

	public static void main(String[] args) throws Exception {
		if(args.length == 0) {
			System.err.println("Usage: CacheExample h2|sqlite name=quantity ...");
			return;
		}
		// The root java.util.logging level is set to WARNING, so FINE and INFO records from the
		// library loggers, which write to java.util.logging, are not printed.
		Logger.getLogger("").setLevel(Level.WARNING);
		ILogger logger = LoggerFactory.getLogger(CacheExample.class);
		Properties props = new Properties();
		props.setProperty(LocalDatabaseFacade.DB_HANDLER, args[0]);
		RegionAggregator agg = new RegionAggregator(logger, props);
		// The engine argument is lowercased for the cache service name, so "SQLite" gives the
		// static path "../localdb/examplesqlite.db".
		LocalCachePathHandler path = new LocalCachePathHandler("example", args[0].toLowerCase(), logger, false);
		agg.openAggregator(path, false);
		LocalDatabaseHandlerInterface h = agg.handler();

		// One statement is reused for every argument: parameter 1 is NAME and parameter 2 is QTY.
		PreparedStatement ps = h.getPreparedStatement(h.getInsertOrReplaceQuery("REGION"));
		for(int i = 1; i < args.length; i++) {
			// The name may not contain '=' and the quantity is an optional minus and 1 to 9
			// digits, so it always fits an int. "north=12" passes, "north=1234567890" and "a=b=1"
			// are skipped, and split then always yields exactly two parts.
			if(!args[i].matches("[^=]+=-?\\d{1,9}")) {
				System.err.println("Skipping '" + args[i] + "': expected name=quantity");
				continue;
			}
			String[] row = args[i].split("=");
			ps.setString(1, row[0]);
			ps.setInt(2, Integer.parseInt(row[1]));
			// A repeated name replaces the earlier quantity, so "north=1 north=5" leaves north=5.
			ps.execute();
		}
		ps.close();
		h.commit();

		System.out.println("Rows in " + path.getDatabasePath() + ":");
		ResultSet rs = h.getConnection().createStatement().executeQuery("select NAME, QTY from REGION order by NAME");
		while(rs.next()) {
			System.out.println(rs.getString(1) + "=" + rs.getInt(2));
		}
		rs.close();
		agg.closeAggregator();
	}

}
