/*
 * Holds an id under a name and reports whether the id is available.
 */
package com.jd.evlerix.profiler.utils;

public interface IdHolder {

    boolean isAvailable();

    String getName();
}
