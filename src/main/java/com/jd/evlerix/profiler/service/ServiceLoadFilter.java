/*
 * Filter consulted for each service Addon, shaped like PluginLoadFilter.
 */
package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.load.Addon;
import com.jd.evlerix.profiler.service.tribe.annotation.SimpleTribe;

@SimpleTribe
public interface ServiceLoadFilter {

    boolean filterServiceAddon(Addon addon);
}
