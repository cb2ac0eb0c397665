package com.norrevel.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class MyMapUtil {
	/**
	 * Adds value to the collection held under key, first putting a new one there when key has
	 * none. The collection keeps order and repeats.
	 */
	@SuppressWarnings("unchecked")
	public static <K> void fillMapCollectionIgnoreExist(Map<K, Object> map, K key, Object value) {
		// Throws ClassCastException when key already holds a value that is not a Collection.
		Collection<Object> values = (Collection<Object>) map.get(key);
		if(null==values){
			values = new ArrayList<Object>();
			map.put(key, values);
		}
		values.add(value);
	}
}
