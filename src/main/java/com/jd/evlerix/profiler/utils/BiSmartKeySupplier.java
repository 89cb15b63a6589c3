/*
 * Builds a SmartKey of type T from two key parts.
 */
package com.jd.evlerix.profiler.utils;

public interface BiSmartKeySupplier<K, U, T> {

    SmartKey<T> get(K key1, U key2);
}
