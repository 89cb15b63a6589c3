/*
 * Rejects plugin and service addons whose JAVA_VERSION tag asks for a newer Java than the running
 * one, using one check for both filter interfaces. doInitialize parses the running version from
 * the java.version system property, and setCurrentJavaVersion can replace it. One of these must
 * run before filter is used. Addons with a missing or empty tag are always accepted.
 */
package com.jd.evlerix.profiler.service.impl;

import com.jd.evlerix.profiler.consts.AddonTags;
import com.jd.evlerix.profiler.load.Addon;
import com.jd.evlerix.profiler.service.PluginLoadFilter;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.ServiceLoadFilter;
import com.jd.evlerix.profiler.utils.Version;

/**
 * The type Java version addon loader filter.
 */
public class JavaVersionAddonLoaderFilter extends AbstractActivityService implements PluginLoadFilter,ServiceLoadFilter {

    private Version currentJavaVersion;

    @Override
    public boolean filterPluginAddon(Addon pluginAddon) {
        return filter(pluginAddon);
    }

    @Override
    public boolean filterServiceAddon(Addon serviceAddon) {
        return filter(serviceAddon);
    }

    /**
     * Filter boolean.
     *
     * @param addon the addon
     * @return the boolean
     */
    public boolean filter(Addon addon) {
        String addonJavaVersion = addon.getRawTag(AddonTags.JAVA_VERSION.key(), null);
        if (addonJavaVersion == null || addonJavaVersion.isEmpty()) {
            return true;
        }
        // The tag acts as a minimum: an addon is accepted when the running version compares equal
        // to or above it.
        return currentJavaVersion.compareTo(addonJavaVersion) >= 0;
    }

    @Override
    public int activeOrder() {
        // Returns -600, lower than the -500 used by the configuration services.
        return -600;
    }

    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {
        currentJavaVersion = Version.parse(System.getProperty("java.version"));
        return true;
    }

    @Override
    protected void doShutdown() {

    }

    /**
     * Sets current java version.
     *
     * @param version the version
     */
    public void setCurrentJavaVersion(String version) {
        this.currentJavaVersion = Version.parse(version);
    }
}
