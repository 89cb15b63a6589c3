/*
 * Decides with a boolean for a single value of type T.
 */
package com.jd.evlerix.profiler.utils;

public interface Filter<T> {

	boolean filter(T a);

}
