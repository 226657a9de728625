package com.lorvitec.cpit.util.text;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;

/**
 * String utilities.
 */
public class StringTools {

	/**
	 * Is the text null or of zero length?
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static boolean notEmpty(String text) {
		return !isEmpty(text);
	}

	/**
	 * Joins the items with the separator between them, e.g. "A,B".
	 */
	public static String join(Collection<String> items, String separator) {
		StringBuilder ret = new StringBuilder();
		int i = 0;
		for(String item : items) {
			if(i++ > 0) {
				ret.append(separator);
			}
			ret.append(item);
		}
		return ret.toString();
	}

	/**
	 * Returns the stack trace as printed by printStackTrace.
	 */
	public static String getStacktrace(Throwable th) {
		StringWriter out = new StringWriter();
		th.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

}
