/*
 * Source of ServiceFactory entries, each describing one service.
 */
package com.jd.evlerix.profiler.service;

public interface EvleRixServiceLoader {

    Iterable<ServiceFactory> load();
}
