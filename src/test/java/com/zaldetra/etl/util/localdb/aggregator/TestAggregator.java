/*
 * Test aggregator whose schema is the version table plus one ITEM table. It builds the engine
 * properties, prepares a static cache path cleared of earlier files, and exposes the handler it
 * holds after opening.
 */
package com.zaldetra.etl.util.localdb.aggregator;

import com.zaldetra.etl.util.localdb.LocalCachePathHandler;
import com.zaldetra.etl.util.localdb.LocalDatabaseFacade;
import com.zaldetra.etl.util.localdb.LocalDatabaseHandlerInterface;
import com.zaldetra.etl.util.localdb.handler.AbstractLocalDatabaseHandler;
import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.logger.LoggerFactory;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;

/**
 * The caller's part: an aggregator with one table of its own.
 */
public class TestAggregator extends DataAggregator {

	/**
	 * One shared logger; the facade test checks that handlers keep this exact instance.
	 */
	public static final ILogger LOG = LoggerFactory.getLogger(TestAggregator.class);

	public TestAggregator(Properties props, String schemaVersion) {
		super(LOG, props, schemaVersion);
	}

	public static Properties engine(String engine) {
		Properties props = new Properties();
		props.setProperty(LocalDatabaseFacade.DB_HANDLER, engine);
		return props;
	}

	/**
	 * Static path "../localdb/agg<service>.db", with the files of an earlier run deleted.
	 */
	public static LocalCachePathHandler freshPath(String service) {
		// Static mode, so the path is fixed and never incremented.
		LocalCachePathHandler path = new LocalCachePathHandler("agg", service, LOG, false);
		// Every file whose name starts with the base file name is deleted, including H2's
		// "aggh2open.db.h2.db" for "aggh2open.db".
		for(File f : new File(path.getBaseDir()).listFiles()) {
			if(f.getName().startsWith(path.getBaseFileName())) {
				f.delete();
			}
		}
		return path;
	}

	public LocalDatabaseHandlerInterface handler() {
		return localDbHandler;
	}

	@Override
	public Reader getSchemaDefinition() {
		// The version-table statement and ITEM, separated by LINESEP, as one script.
		return new StringReader(AbstractLocalDatabaseHandler.CREATE_SCHEMA_VER_TABLE + AbstractLocalDatabaseHandler.LINESEP
				+ "create table ITEM (NAME varchar(20) primary key, QTY integer);");
	}

}
