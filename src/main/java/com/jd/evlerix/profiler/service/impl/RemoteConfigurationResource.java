/*
 * Keeps a map of string settings pulled over HTTP from the master service for the current
 * application id, and serves it as a configuration source. doInitialize tracks the application id
 * and the retry delay, reads the master address and makes one pull. It then gives the scheduled
 * service a delayed task that keeps pulling until a pull succeeds. Each successful pull goes
 * through upgrade, which swaps in the new map under updateLock and tells the single registered
 * listener which keys were added, changed or removed.
 */
package com.jd.evlerix.profiler.service.impl;

import com.jd.evlerix.profiler.common.util.HttpClient;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.ConfigurationResource;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.ScheduledService;
import com.jd.evlerix.profiler.utils.DelayedTask;
import com.jd.evlerix.profiler.utils.ObjectUtils;
import com.jd.evlerix.profiler.utils.SmartKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * @Description 远端配置对象
 */
public class RemoteConfigurationResource extends AbstractActivityService implements ConfigurationResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteConfigurationResource.class);

    private static final int DEFAULT_SUCCEED_DELAY_SECOND = 300;
    private static final int DEFAULT_FAULT_DELAY_SECOND = 60;

    private static final long DEFAULT_CONFIG_VERSION = 0;

    /**
     * upgrade replaces this whole map instead of editing it, so keys() and getConfig read from one
     * pull result rather than a mix of two.
     */
    private Map<String, String> configs = new HashMap<String, String>();

    private final Object updateLock = new Object();

    /**
     * Stays 0 until the tracker sets it; while it is 0 or negative, pullConfig returns false
     * without sending any request.
     */
    private int applicationId = 0;

    private String masterUrl;

    private ConfigurationResource.ConfigUpdateListener updateListener;

    /**
     * Comes from REMOTE_CONFIG_PULL_RETRY_DELAY_SECONDS (default 60) and is the first delay of the
     * background task when the first pull fails.
     */
    private int pullConfigDelaySeconds;

    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {

        ConfigurationService configurationService = profilerContext.getService(ConfigurationService.class);

        configurationService.trackConfig(ConfigKey.APPLICATION_ID, 0, new ConfigurationService.ConfigTracker<Integer>() {
            @Override
            public void update(SmartKey<Integer> key, Integer value) {
                applicationId = value;
            }
        });
        configurationService.trackConfig(ConfigKey.REMOTE_CONFIG_PULL_RETRY_DELAY_SECONDS, 60, new ConfigurationService.ConfigTracker<Integer>() {
            @Override
            public void update(SmartKey<Integer> key, Integer value) {
                pullConfigDelaySeconds = value;
            }
        });
        masterUrl = configurationService.get(ConfigKey.MASTER_ADDRESS, "http://master.example");

        // The first pull uses version 0 and fails at once if the application id is not yet
        // positive.
        boolean fristPull = pullConfig(DEFAULT_CONFIG_VERSION);

        // Example: a successful first pull waits 300 seconds before the background pull, and a
        // failed one waits pullConfigDelaySeconds, 60 by default.
        int delaySecond = fristPull ? DEFAULT_SUCCEED_DELAY_SECOND : pullConfigDelaySeconds;
        // The scheduler re-queues this task while process returns false, so pulls repeat until one
        // succeeds; after that the task is dropped.
        profilerContext.getService(ScheduledService.class).addDelayedTask(new DelayedTask.AbstractDelayedTask(TimeUnit.SECONDS.toMillis(delaySecond)) {
            @Override
            public boolean process() {
                return pullConfig(DEFAULT_CONFIG_VERSION);
            }
        });
        return true;
    }

    @Override
    protected void doShutdown() {
        // do nothing
    }

    @Override
    public int activeOrder() {
        return -200;
    }

    @Override
    public Collection<String> keys() {
        // Returns the key view of the map current at call time; a later upgrade installs a
        // different map and leaves this view as it was.
        return this.configs.keySet();
    }

    @Override
    public String getConfig(String key) {
        return this.configs.get(key);
    }

    @Override
    public int configOrder() {
        return 200;
    }

    /**
     * Only one listener is kept, so a second call replaces the first.
     */
    @Override
    public void addUpdateListener(ConfigUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    @Override
    public boolean refresh(long version) {
        return pullConfig(version);
    }

    /**
     * Returns true only when a non-empty body was parsed and installed; any failure leaves the
     * previous map in place.
     */
    private boolean pullConfig(long version) {
        if (applicationId <= 0) {
            return false;
        }
        try {
            // Example: application 7 at version 0 requests masterUrl + "/config/7/0".
            String url = masterUrl + "/config/" + applicationId + "/" + version;
            String body = HttpClient.doGet(url);
            if (StringUtil.isEmpty(body)) {
                return false;
            }
            HashMap<String, String> newConfigMap = new HashMap<String, String>();

            // The body alternates keys and values separated by '|', which is escaped because split
            // takes a regex; "a|1|b|2" gives {a=1, b=2}. An odd token count makes split[i + 1]
            // throw, and the catch then returns false.
            String[] split = body.split("\\|");
            for (int i = 0; i < split.length; i += 2) {
                newConfigMap.put(split[i], split[i + 1]);
            }
            LOGGER.info("request config. url={} response={}", url, newConfigMap);

            upgrade(newConfigMap);
            return true;
        } catch (Exception e) {
            LOGGER.warn("remote config update error. applicationId={} configVersion={}", applicationId, version, e);
        }
        return false;
    }

    /**
     * The lock serializes the background pull and refresh, so each diff compares against the map
     * that the swap actually replaced.
     */
    private void upgrade(Map<String, String> newConfigs) {
        synchronized (updateLock) {
            Map<String, String> oldConfigs = configs;
            configs = newConfigs;
            if (updateListener != null) {
                List<String> changedKeys = new ArrayList<String>();
                // With no previous settings, every new key counts as changed.
                if (oldConfigs == null || oldConfigs.isEmpty()) {
                    changedKeys.addAll(newConfigs.keySet());
                } else {
                    Set<String> expiredKeys = new HashSet<String>(oldConfigs.keySet());
                    for (Map.Entry<String, String> configEntry : newConfigs.entrySet()) {
                        String key = configEntry.getKey();
                        String newValue = configEntry.getValue();

                        // This catches both new keys (old value null) and changed values. Example:
                        // old {a=1,b=2} and new {a=1,c=3} adds c here, and b stays in expiredKeys.
                        if (!ObjectUtils.equals(oldConfigs.get(key), newValue)) {
                            changedKeys.add(key);
                        }

                        expiredKeys.remove(key);
                    }
                    // Keys that existed before but are gone now are reported too, so the example
                    // yields [c, b].
                    changedKeys.addAll(expiredKeys);
                }
                // No callback is made when the pull returned identical settings.
                if (!changedKeys.isEmpty()) {
                    updateListener.onConfigUpdate(changedKeys);
                }
            }
        }
    }
}
