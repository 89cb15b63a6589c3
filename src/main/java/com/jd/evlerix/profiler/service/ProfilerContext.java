/*
 * Looks up services by type, either one or all of them, and reports whether the profiler is
 * running.
 */
package com.jd.evlerix.profiler.service;

import java.util.Collection;

public interface ProfilerContext {

    <T> T getService(Class<T> type);

    public <T> Collection<T> getAllService(Class<T> type);

    boolean isRunning();
}
