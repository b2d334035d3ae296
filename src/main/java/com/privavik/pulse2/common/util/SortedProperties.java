package com.privavik.pulse2.common.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Properties whose keys enumerate, and so store, in ascending order, which keeps written files
 * stable. Properties.store iterates entrySet, so that is sorted as well as keys and keySet. The
 * sorted views are read-only copies; change the properties through put, setProperty and remove.
 * Keys must be Strings.
 */
public class SortedProperties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(keySet());
	}

	@Override
	public Set<Object> keySet() {
		return Collections.unmodifiableSet(new TreeSet<Object>(super.keySet()));
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		Map<Object, Object> sorted = new TreeMap<Object, Object>();
		for (Map.Entry<Object, Object> e : super.entrySet()) {
			sorted.put(e.getKey(), e.getValue());
		}
		return Collections.unmodifiableMap(sorted).entrySet();
	}
}
