/*
 * Checks the three ways a cache path is built. Static mode keeps one fixed file and creates the
 * folder. Increment mode resumes from the highest numbered file already present. A forced path is
 * used as given. In static and forced modes, incrementing returns the same path.
 */
package com.zaldetra.etl.util.localdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.logger.LoggerFactory;

import java.io.File;

import org.junit.Test;

/**
 * Cache file path: static, increment and forced mode.
 */
public class LocalCachePathHandlerTest {

	private static final ILogger LOG = LoggerFactory.getLogger(LocalCachePathHandlerTest.class);

	@Test
	public void staticModeMakesTheFolder() {
		// The folder is emptied and removed first, so the constructor itself must create it.
		File dir = new File(LocalCachePathHandler.DB_PATH);
		File[] files = dir.listFiles();
		for(int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		dir.delete();
		LocalCachePathHandler path = new LocalCachePathHandler("agg", "7", LOG, false);
		assertTrue(dir.isDirectory());
		assertTrue(path.useFixedFile());
		assertEquals("../localdb/agg7.db", path.getDatabasePath());
		assertEquals("../localdb/agg7.db", path.incrementAndGetDatabasePath());
		assertEquals("agg7.db", path.getBaseFileName());
	}

	@Test
	public void incrementModeResumesOnTheHighestNumber() throws Exception {
		File dir = new File(LocalCachePathHandler.DB_PATH);
		dir.mkdirs();
		for(int i = 1; i < 10; i++) {
			new File(dir, "inc7_" + i + ".db").createNewFile();
		}
		// Only "inc7_12.h2.db" counts, as the expected start of 12 shows: the trace, lock,
		// non-numeric and other-prefix names are ignored, or 40, 41 or 50 would win.
		String[] others = { "inc7_12.h2.db", "inc7_40.db.trace.db", "inc7_41.lock.db", "inc7_x.db", "other7_50.db" };
		for(String name : others) {
			new File(dir, name).createNewFile();
		}
		LocalCachePathHandler path = new LocalCachePathHandler("inc", "7", LOG, true);
		assertFalse(path.useFixedFile());
		// The highest number among 1 to 9 and 12 is 12, and one increment gives 13.
		assertEquals("../localdb/inc7_12.db", path.getDatabasePath());
		assertEquals("../localdb/inc7_13.db", path.incrementAndGetDatabasePath());
		assertEquals("../localdb/", path.getBaseDir());
		assertEquals("inc7_13.db", path.getBaseFileName());

		// With no matching files the number starts at 0.
		assertEquals("../localdb/none7_0.db", new LocalCachePathHandler("none", "7", LOG, true).getDatabasePath());
	}

	@Test
	public void forcedPathIsNeverIncremented() {
		// Path, folder and file name are all given explicitly.
		LocalCachePathHandler path = new LocalCachePathHandler("agg", "7", "../forced/agg.db", "../forced/", "agg.db", LOG);
		assertEquals("../forced/agg.db", path.getDatabasePath());
		assertEquals("../forced/agg.db", path.incrementAndGetDatabasePath());
		assertEquals("agg.db", path.getBaseFileName());
	}

}
