/*
 * Converts a value of type T into a result of type R.
 */
package com.jd.evlerix.profiler.utils;

public interface Converter<T, R> {

	R convert(T origin);
}
