package com.lorvitec.cpit.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collection utilities.
 */
public class CollectionTools {

	/**
	 * Returns a map keeping only the given number of most recently used entries.
	 * @param maxEntries The number of entries kept.
	 */
	public static <K, V> Map<K, V> lruCache(final int maxEntries) {
		return new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxEntries;
			}
		};
	}

}
