/*
 * Describes one service: the Addon it comes from, its type, and get for the instance.
 */
package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.load.Addon;

public interface ServiceFactory {

    Addon addon();

    Class type();

    Object get();
}
