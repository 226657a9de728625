/*
 * Logging interface the library writes through, at debug, info, warn and error levels, optionally
 * with a throwable.
 */
package com.lorvitec.cpit.logger;

/**
 * Logger used by the library classes.
 */
public interface ILogger {

	boolean isDebugEnabled();

	void debug(CharSequence msg);

	void debug(Throwable ex);

	void debug(Throwable ex, String msg);

	void info(String msg);

	void warn(String msg);

	void warn(Throwable ex, String msg);

	void error(String msg);

	void error(Throwable ex, String msg);

}
