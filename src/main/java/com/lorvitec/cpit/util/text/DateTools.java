package com.lorvitec.cpit.util.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date utilities.
 */
public class DateTools {

	/**
	 * Parses the text with the pattern, e.g. "yyyy-MM-dd HH:mm:ss". A null text gives null.
	 * @throws IllegalArgumentException The text does not match the pattern.
	 */
	public static Date toDate(String text, String pattern) {
		if(text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch(ParseException ex) {
			throw new IllegalArgumentException("Date '" + text + "' does not match " + pattern, ex);
		}
	}

}
