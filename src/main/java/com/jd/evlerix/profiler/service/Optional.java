/*
 * Availability-flag contract. It shares a simple name with java.util.Optional, so check imports.
 */
package com.jd.evlerix.profiler.service;

public interface Optional {

    public boolean available();
}
