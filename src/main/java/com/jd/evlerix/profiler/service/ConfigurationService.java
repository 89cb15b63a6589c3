package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.service.tribe.annotation.SingletonTribe;
import com.jd.evlerix.profiler.utils.SmartKey;

import java.util.List;

/**
 * One implementation is expected; it reads keys through the ordered configuration resources.
 */
@SingletonTribe
public interface ConfigurationService {

    /**
     * Get original String value for a conf key
     *
     * @param key String conf key
     * @return value String
     */
    String getRaw(SmartKey<?> key);

    /**
     * Get String value for a conf key
     *
     * @param key String conf key
     * @return value String
     */
    <T> T get(SmartKey<T> key);

    /**
     * Get String value for a conf key
     *
     * @param key         String conf key
     * @param defaultValue default value String
     * @return value String
     */
    <T> T get(SmartKey<T> key, T defaultValue);

    /**
     * Track configuration value
     *
     * @param configKey    config key
     * @param defaultValue default value of the key
     * @param tracker      config tracker
     */
    <T> void trackConfig(SmartKey<T> configKey, T defaultValue, ConfigTracker<T> tracker);

    <T> void trackConfig(List<SmartKey<T>> configKeys, T defaultValue, ConfigTracker<T> tracker);

    /**
     * update() carries no key or value, so the tracker must read current values back through get.
     */
    void trackConfig(MultiConfigTracker tracker, SmartKey<?>... configKeys);

    /**
     * Stop tracking the configuration value
     *
     * @param tracker all trackers to remove
     */
    void removeConfigTracker(ConfigTracker<?> tracker);

    /**
     * Stop tracking the configuration value
     *
     * @param trackers all trackers to remove
     */
    void removeConfigTracker(MultiConfigTracker trackers);

    /**
     * force refresh service
     *
     * @param timeout timeout in mills
     */
    void refresh(long timeout);

    /**
     * Config update tracker
     */
    public interface ConfigTracker<T> {
        /**
         * Receives the changed key together with its value, typed by the key.
         */
        void update(SmartKey<T> key, T value);
    }

    /**
     * Fits trackers that depend on several keys at once and recompute from all of them.
     */
    public interface MultiConfigTracker {

        public void update();
    }
}
