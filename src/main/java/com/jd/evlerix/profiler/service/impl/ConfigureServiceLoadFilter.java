/*
 * Decides whether a service addon may load, using include and exclude patterns from configuration.
 * An addon matching the exclude pattern is rejected; otherwise it must match the include pattern.
 * The patterns are read once in doInitialize, so later configuration changes have no effect. The
 * include pattern falls back to "*".
 */
package com.jd.evlerix.profiler.service.impl;

import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.load.Addon;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.ServiceLoadFilter;
import com.jd.evlerix.profiler.utils.AddonMatcher;

public class ConfigureServiceLoadFilter extends AbstractActivityService implements ServiceLoadFilter {

    private AddonMatcher.MatchPattern includes;
    private AddonMatcher.MatchPattern excludes;

    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {
        ConfigurationService config = profilerContext.getService(ConfigurationService.class);
        includes = AddonMatcher.matchPattern(config.get(ConfigKey.SERVICE_LOAD_INCLUDE, "*"));
        excludes = AddonMatcher.matchPattern(config.get(ConfigKey.SERVICE_LOAD_EXCLUDE, ""));
        return true;
    }

    @Override
    protected void doShutdown() {

    }

    @Override
    public boolean filterServiceAddon(Addon serviceAddon) {
        // Exclusion is checked first, so an addon matching both patterns is rejected.
        if (excludes.match(serviceAddon)) {
            return false;
        }

        return includes.match(serviceAddon);
    }
}
