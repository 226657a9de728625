/*
 * Creates ILogger instances that forward to a java.util.logging Logger named after the class:
 * debug goes to FINE, info to INFO, warn to WARNING and error to SEVERE. The logger serializes
 * only its name, and readResolve builds a fresh instance on reading so the transient JDK logger is
 * looked up again.
 */
package com.lorvitec.cpit.logger;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates loggers writing to java.util.logging.
 */
public class LoggerFactory {

	public static ILogger getLogger(Class<?> clazz) {
		return new JdkLogger(clazz.getName());
	}

	/**
	 * Serializable, since it is kept by serializable classes: only the name is written.
	 */
	private static class JdkLogger implements ILogger, Serializable {

		private static final long serialVersionUID = 1L;

		private final String name;

		/**
		 * Transient, so it is null in a freshly deserialized object until readResolve replaces
		 * that object.
		 */
		private transient Logger logger;

		private JdkLogger(String name) {
			this.name = name;
			this.logger = Logger.getLogger(name);
		}

		/**
		 * Without this replacement, the deserialized logger field would be null and every logging
		 * call would throw NullPointerException.
		 */
		private Object readResolve() {
			return new JdkLogger(name);
		}

		@Override
		public boolean isDebugEnabled() {
			return logger.isLoggable(Level.FINE);
		}

		@Override
		public void debug(CharSequence msg) {
			logger.log(Level.FINE, String.valueOf(msg));
		}

		@Override
		public void debug(Throwable ex) {
			// The record's message is the throwable's own message, which may be null.
			logger.log(Level.FINE, ex.getMessage(), ex);
		}

		@Override
		public void debug(Throwable ex, String msg) {
			logger.log(Level.FINE, msg, ex);
		}

		@Override
		public void info(String msg) {
			logger.log(Level.INFO, msg);
		}

		@Override
		public void warn(String msg) {
			logger.log(Level.WARNING, msg);
		}

		@Override
		public void warn(Throwable ex, String msg) {
			logger.log(Level.WARNING, msg, ex);
		}

		@Override
		public void error(String msg) {
			logger.log(Level.SEVERE, msg);
		}

		@Override
		public void error(Throwable ex, String msg) {
			logger.log(Level.SEVERE, msg, ex);
		}
	}

}
