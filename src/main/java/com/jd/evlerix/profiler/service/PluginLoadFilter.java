/*
 * Filter consulted for each plugin Addon while plugins are loaded.
 */
package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.load.Addon;
import com.jd.evlerix.profiler.service.tribe.annotation.SimpleTribe;

/**
 * Profiler加载插件时的过滤器，可用于过滤指定的插件
 *
 */
@SimpleTribe
public interface PluginLoadFilter {

    boolean filterPluginAddon(Addon addon);
}
