/*
 * Maps a parameter of type K to a smart key for T.
 */
package com.jd.evlerix.profiler.utils;

public interface SmartKeySupplier<K, T> {
	SmartKey<T> get(K k);
}
