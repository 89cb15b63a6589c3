/*
 * Declares a Map that can build a missing value through a factory, optionally with a compensator,
 * and can update entries. Values implementing Mergeable can fold themselves into an existing
 * value.
 */
package com.jd.evlerix.profiler.utils;

import java.util.Map;

public interface ComputingMap<K, V> extends Map<K, V>{

	V createIfAbsent(K key, ValueFactory<K, V> valueFactory);

	V createIfAbsent(K key, ValueFactory<K, V> valueFactory, Compensator<K, V> compensator);

	V update(K key, V value);

	static interface ValueFactory<K, V> {

		V create(K key);
	}

	static interface Mergeable<V extends Mergeable<V>> {

		V merge(V origin);
	}

	static interface Compensator<K, V> {

		V compensate(K key, ComputingMap<K, V> computingMap);

	}
}
