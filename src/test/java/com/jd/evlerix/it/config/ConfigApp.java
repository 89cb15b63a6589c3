package com.jd.evlerix.it.config;

import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.impl.AdvancedConfigurationResource;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.utils.SmartKey;

import java.util.Collections;

/**
 * Under the agent: prints what ConfigurationService gives for keys held by different sources, a
 * value set in code, and each change of k.remote told to a tracker.
 */
public class ConfigApp {
    public static void main(String[] args) throws Exception {
        ProfilerContext context = ContextManager.profilerContext();
        final ConfigurationService config = context.getService(ConfigurationService.class);
        for (String key : new String[]{"k.args", "k.prop", "k.env", "k.file", "app.id", "k.remote"}) {
            System.out.println("config " + key + "=" + config.get(SmartKey.ofString(key)));
        }
        System.out.println("config k.int+1=" + (config.get(SmartKey.ofInteger("k.int")) + 1));
        context.getService(AdvancedConfigurationResource.class).put("k.args", "code");
        System.out.println("config set in code k.args=" + config.get(SmartKey.ofString("k.args")));

        // The first tracker removes itself when told of a change; the one after it must still be told.
        config.trackConfig(Collections.singletonList(SmartKey.ofString("k.remote")), "none", new ConfigurationService.ConfigTracker<String>() {
            private boolean first = true;

            @Override
            public void update(SmartKey<String> key, String value) {
                if (!first) {
                    config.removeConfigTracker(this);
                }
                first = false;
            }
        });
        config.trackConfig(Collections.singletonList(SmartKey.ofString("k.remote")), "none",
                (SmartKey<String> key, String value) -> System.out.println("tracked k.remote=" + value));
        Thread.sleep(Long.getLong("app.millis", 60000L));
    }
}
