/*
 * Holds the codec-tracing switch: the key plugin.jsf.codec_tracing with a default of true.
 */
package com.jd.evlerix.plugin.jsf1;

import com.jd.evlerix.profiler.utils.SmartKey;

public class Jsf1PluginConfig {
    public static final boolean DEFAULT_CODEC_TRACING = true;
    public static final SmartKey<Boolean> CODEC_TRACING = SmartKey.ofBoolean("plugin.jsf.codec_tracing");
}
