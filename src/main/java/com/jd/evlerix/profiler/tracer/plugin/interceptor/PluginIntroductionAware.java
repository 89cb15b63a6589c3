/*
 * Lets an object receive its PluginIntroduction through a single setter call.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

public interface PluginIntroductionAware {
    void setPluginIntroduction(PluginIntroduction pluginIntroduction);
}
