/*
 * Works out where the local cache database file lives under ../localdb/ and whether that location
 * can move. In fixed mode the path is set once and stays put. In rotating mode the file name
 * carries a numeric suffix that incrementAndGetDatabasePath advances, so a caller that fails to
 * delete the current file can switch to a new one. getBaseDir and getBaseFileName give the
 * directory and the name prefix that delete logic matches files against.
 */
package com.zaldetra.etl.util.localdb;

import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.File;

/**
 * Handle the DB path of the aggregator.<br>
 * It can change if the cache is reloaded.<br>
 * <br>
 * 
 */
public class LocalCachePathHandler
{

	public static final String DB_PATH = "../localdb/";
	private String databasePath;
	/**
	 * Current suffix of the rotating file name; after construction it is read and advanced only
	 * under updateLock.
	 */
	private int baseincrement = 0;
	private Object updateLock = new Object();

	private String serviceid, baseCacheFile;
	private String baseDir;
	private String baseFileName;

	private String fixedFile = null;
	private boolean useFixedFile = true;
	private final ILogger logger;

	/**
	 * Constructor
	 * 
	 * @param baseCacheFile
	 * @param serviceid
	 * @param forcedFilePath
	 * @param basedir
	 * @param fileName
	 * @param logger
	 */
	public LocalCachePathHandler(String baseCacheFile, String serviceid, String forcedFilePath, String basedir, String fileName,
			final ILogger logger)
	{
		this.baseCacheFile = baseCacheFile;
		this.serviceid = serviceid;
		// The forced path is used as given and the mode is fixed, so incrementAndGetDatabasePath
		// returns this same path on every call.
		this.fixedFile = forcedFilePath;
		this.useFixedFile = true;
		this.logger = logger;
		this.baseDir = basedir;
		this.baseFileName = fileName;
	}

	/**
	 * Constructor
	 * 
	 * @param baseCacheFile
	 * @param serviceid
	 * @param logger
	 * @param recreateLocalCacheAfterImport
	 */
	public LocalCachePathHandler(String baseCacheFile, String serviceid, final ILogger logger,
			boolean recreateLocalCacheAfterImport)
	{
		super();
		this.baseCacheFile = baseCacheFile;
		this.serviceid = serviceid;

		fixedFile = null;

		this.logger = logger;

		File lcpath = new File(DB_PATH);
		if (!lcpath.exists())
		{
			lcpath.mkdirs();
		}

		if (recreateLocalCacheAfterImport)
		{
			// Only the highest numeric suffix among matching files is kept. For baseCacheFile
			// "agg" and serviceid "7", files agg7_3.db and agg7_5.h2.db give 5, so the path
			// becomes ../localdb/agg7_5.db; with no match it stays agg7_0.db.
			for (File f : lcpath.listFiles())
			{
				try
				{
					// Trace and lock companions are skipped, and a name whose remainder is not a
					// number after stripping the prefix and extensions is logged and ignored.
					if (f.isFile() && f.getName().contains(baseCacheFile + serviceid + "_") && !f.getName().contains("trace")
							&& !f.getName().contains("lock"))
					{
						String increment = f.getName().replace(baseCacheFile + serviceid + "_", "");
						increment = increment.replace(".h2.db", "").trim();
						increment = increment.replace(".db", "").trim();
						if (!StringTools.isEmpty(increment))
						{
							int inc = Integer.parseInt(increment);
							if (inc > baseincrement)
							{
								baseincrement = inc;
							}
						}
					}
				}
				catch (NumberFormatException e)
				{
					logger.warn("Skipping: " + f.getName());
				}
			}
			buildPath();
		}
		else
		{
			buildStaticPath();
		}

		logger.info("LocalCachePathHandler initialized. Local database path: " + getDatabasePath() + ", useFixedFile: " + useFixedFile);

	}

	public boolean useFixedFile()
	{
		return useFixedFile;
	}

	private void buildPath()
	{
		useFixedFile = false;
		databasePath = DB_PATH + baseCacheFile + serviceid + "_" + baseincrement + ".db";

		baseDir = DB_PATH;
		baseFileName = baseCacheFile + serviceid + "_" + baseincrement + ".db";
	}

	private void buildStaticPath()
	{
		useFixedFile = true;

		fixedFile = DB_PATH + baseCacheFile + serviceid + ".db";

		baseDir = DB_PATH;
		baseFileName = baseCacheFile + serviceid + ".db";
	}

	public String getDatabasePath()
	{
		if (useFixedFile)
			return fixedFile;

		synchronized (updateLock)
		{
			return databasePath;
		}
	}

	/**
	 * In rotating mode this bumps the suffix and rebuilds the path, directory and file name under
	 * the lock, so agg7_5.db becomes agg7_6.db.
	 */
	public String incrementAndGetDatabasePath()
	{
		if (useFixedFile)
			return fixedFile;

		synchronized (updateLock)
		{
			baseincrement++;
			buildPath();
			return databasePath;
		}
	}

	/**
	 * DB dir
	 * 
	 * @return
	 */
	public String getBaseDir()
	{
		return baseDir;
	}

	/**
	 * DB filename
	 * 
	 * @return
	 */
	public String getBaseFileName()
	{
		return baseFileName;
	}

	@Override
	public String toString()
	{
		return getDatabasePath();
	}

}
