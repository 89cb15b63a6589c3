/*
 * Answers configuration lookups by asking each ConfigurationResource in turn and converting the
 * first non-null raw string through the SmartKey. It also pushes changes to trackers. Single-key
 * trackers live in a ConfigTrackerHolder per key string, and key-group trackers live in a list of
 * MultiConfigTrackerHolder entries. Every resource calls the shared updateListener with the
 * changed keys, and processConfigUpdate refires the matching holders under updateLock.
 * doInitialize must run before get or trackConfig, since it sets resources and scheduledService.
 * refresh asks every resource to reload and schedules retries through ScheduledService on failure.
 */
package com.jd.evlerix.profiler.service.impl;

import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.ConfigurationResource;
import com.jd.evlerix.profiler.service.ConfigurationResource.ConfigUpdateListener;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.ScheduledService;
import com.jd.evlerix.profiler.utils.DelayedTask;
import com.jd.evlerix.profiler.utils.ObjectUtils;
import com.jd.evlerix.profiler.utils.SmartKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 配置服务实现
 *
 */
public class ConfigurationServiceImpl extends AbstractActivityService implements ConfigurationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationServiceImpl.class);

    /**
     * Fallback retry delay passed when tracking GLOBAL_CONFIG_REFRESH_RETRY_DELAY_SECONDS.
     */
    private final static int DEFAULT_REFRESH_RETRY_DELAY_SECONDS = 60;
    
    
    /**
     * Keyed by key string; registration, removal and firing all happen under updateLock.
     */
    private final Map<String, ConfigTrackerHolder<?>> configTrackerMap = new ConcurrentHashMap<String, ConfigTrackerHolder<?>>();

    private final List<MultiConfigTrackerHolder> multiConfigTrackerHolders = new ArrayList<MultiConfigTrackerHolder>();
    
    private final List<String> SPECIAL_KEYS = Arrays.asList(new String[]{ConfigKey.APPLICATION_ID.key(), ConfigKey.INSTANCE_ID.key()});
    
    /**
     * Serialises registration, removal and change firing, so a notification never sees a
     * half-registered tracker.
     */
    private final Object updateLock = new Object();
    
    /**
     * True while a refresh or its retries are pending; refresh calls in that time return at once.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean(false);
    
    private ScheduledService scheduledService;
    
    private Collection<ConfigurationResource> resources;

    private int refreshDelaySeconds ;
    
    /**
     * Registered with every resource so their change callbacks reach processConfigUpdate.
     */
    private final ConfigUpdateListener updateListener = new ConfigUpdateListener() {
        @Override
        public void onConfigUpdate(Collection<String> keys) {
            processConfigUpdate(keys);
        }
    };
    
    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {
        scheduledService = profilerContext.getService(ScheduledService.class);
        resources = profilerContext.getAllService(ConfigurationResource.class);
        for(ConfigurationResource resource : resources) {
            resource.addUpdateListener(updateListener);
        }
        // Tracks its own retry-delay key, so later changes to it update refreshDelaySeconds.
        profilerContext.getService(ConfigurationService.class).trackConfig(ConfigKey.GLOBAL_CONFIG_REFRESH_RETRY_DELAY_SECONDS,
                DEFAULT_REFRESH_RETRY_DELAY_SECONDS, new ConfigTracker<Integer>() {
            @Override
            public void update(SmartKey<Integer> key, Integer value) {
                refreshDelaySeconds = value;
            }
        });
        return true;
    }

    @Override
    protected void doShutdown() {

    }

    @Override
    public String getRaw(SmartKey<?> key) {
        return getRaw(key.key());
    }
    
    @Override
    public <T> T get(SmartKey<T> key) {
        return key.convert(getRaw(key));
    }

    @Override
    public <T> T get(SmartKey<T> key, T defaultValue) {
        T value = get(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public <T> void trackConfig(SmartKey<T> key, T defaultValue, ConfigTracker<T> tracker) {
        synchronized (updateLock) {
            // The new tracker gets the current value or the default at once, bypassing the
            // holder's change check, so existing trackers on the key are not refired. A later
            // registration for the same key reuses the first holder, so the first defaultValue
            // governs later updates.
            ConfigTrackerHolder.fire(key, get(key, defaultValue), tracker);
            ConfigTrackerHolder<T> configTrackerHolder = (ConfigTrackerHolder<T>)configTrackerMap.get(key.key());
            if (configTrackerHolder == null) {
                configTrackerHolder = new ConfigTrackerHolder<T>(key, defaultValue);
                configTrackerMap.put(key.key(), configTrackerHolder);
            }
            configTrackerHolder.add(tracker);
        }
    }
    
    @Override
    public <T> void trackConfig(List<SmartKey<T>> keys, T defaultValue, ConfigTracker<T> tracker) {
        @SuppressWarnings("unchecked")
        SmartKey<T>[] smartKeys = new SmartKey[keys.size()];
        // keys are stored in reverse order of the given list
        ListIterator<SmartKey<T>> keyListIterator = keys.listIterator(keys.size());
        int i = 0;
        while (keyListIterator.hasPrevious()) {
            smartKeys[i] = keyListIterator.previous();
            i++;
        }

        synchronized (updateLock) {
            // Because the keys were reversed, the last key in the caller's list is checked first
            // and is the key passed to the tracker; e.g. for [a, b] with both set, b's value wins
            // and update receives b.
            MultiLevelConfigTrackerHolder<T> trackerHolder = new MultiLevelConfigTrackerHolder<T>(smartKeys, defaultValue, tracker);
            multiConfigTrackerHolders.add(trackerHolder);
            // Delivers the initial value immediately; the wrapped tracker's first flag forces the
            // call even when it equals the default.
            trackerHolder.fire();
        }
    }

    @Override
    public void trackConfig(MultiConfigTracker tracker, SmartKey<?>... keys) {
        synchronized (updateLock) {
            MultiConfigTrackerHolder trackerHolder = new MultiConfigTrackerHolder(keys, tracker);
            multiConfigTrackerHolders.add(trackerHolder);
            trackerHolder.fire();
        }
    }

    @Override
    public void removeConfigTracker(ConfigTracker<?> tracker) {
        synchronized (updateLock) {
            for(Map.Entry<String, ConfigTrackerHolder<?>> holderEntry : configTrackerMap.entrySet()) {
                // Holders emptied this way stay in the map and simply skip firing.
                holderEntry.getValue().trackers.remove(tracker);
            }

            Iterator<MultiConfigTrackerHolder> holderIterator = multiConfigTrackerHolders.iterator();
            while (holderIterator.hasNext()) {
                MultiConfigTrackerHolder trackerHolder = holderIterator.next();
                // Only multi-level holders wrap a ConfigTracker, so those are the only ones
                // compared here.
                if(trackerHolder instanceof MultiLevelConfigTrackerHolder
                        && ObjectUtils.equals(((MultiLevelConfigTrackerHolder<?>) trackerHolder).processTracker, tracker)) {
                    holderIterator.remove();
                }
            }
        }
    }

    @Override
    public void removeConfigTracker(MultiConfigTracker tracker) {
        synchronized (updateLock) {
            Iterator<MultiConfigTrackerHolder> holderIterator = multiConfigTrackerHolders.iterator();
            while (holderIterator.hasNext()) {
                MultiConfigTrackerHolder trackerHolder = holderIterator.next();
                if(ObjectUtils.equals(trackerHolder.tracker, tracker)) {
                    holderIterator.remove();
                }
            }
        }
    }

    @Override
    public void refresh(final long version) {
        // Only one refresh cycle runs at a time; calls made while one is pending are dropped, not
        // queued.
        if (!refreshing.compareAndSet(false, true)) {
            return;
        }
        if (!doRefresh(version)) {
            // On failure a delayed task runs doRefresh again after refreshDelaySeconds, read when
            // the task is built (60 gives 60000 ms). refreshing stays true until some doRefresh
            // succeeds.
            scheduledService.addDelayedTask(new DelayedTask.AbstractDelayedTask(TimeUnit.SECONDS.toMillis(refreshDelaySeconds)) {
                @Override
                public boolean process() {
                    return doRefresh(version);
                }
            });
        }
    }
    
    private boolean doRefresh(long version) {
        try {
            boolean succeed = true;
            for(ConfigurationResource resource : resources) {
                // &= still calls every resource after one fails, so all of them get the refresh,
                // while any single false makes the result false.
                succeed &= resource.refresh(version);
            }
            if (succeed) {
                refreshing.set(false);
            }
            
            return succeed;
        } catch (Exception e) {
            LOGGER.info("refresh config error!", e);
            return false;
        }
    }
    
    @Override
    public int activeOrder() {
        return -500;
    }

    private String getRaw(String key) {
        // The first non-null value wins in the collection's iteration order, so earlier resources
        // shadow later ones.
        for(ConfigurationResource resource : resources) {
            String value = resource.getConfig(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private void processConfigUpdate(Collection<String> keys) {
        
        if (keys == null || keys.isEmpty()) {
            return;
        }
        
        synchronized (updateLock) {
            for(String key: keys) {
                ConfigTrackerHolder<?> trackerHolder = configTrackerMap.get(key);
                if (trackerHolder != null) {
                    // The holder re-reads the merged value, so a change in a resource still
                    // shadowed by an earlier one gives the same value, and the holder's equality
                    // check suppresses the call.
                    trackerHolder.fireRaw(getRaw(key));
                }
            }
            // A copy, because a tracker may remove itself from the list while it is told.
            for(MultiConfigTrackerHolder multiConfigTrackerHolder : new ArrayList<MultiConfigTrackerHolder>(multiConfigTrackerHolders)) {
                // A group fires once when any of its keys changed, even if several did.
                if (multiConfigTrackerHolder.match(keys)) {
                    multiConfigTrackerHolder.fire();
                }
            }
        }
    }

    /**
     * Per-key state: the trackers on one key and the last value delivered, used to skip updates
     * that change nothing.
     */
    private static class ConfigTrackerHolder<T> {

        private final SmartKey<T> key;

        private final T defaultValue;

        private T lastValue ;
        
        /**
         * Logs a tracker's exception so the remaining trackers in the loop still run.
         */
        private static <T> void fire(SmartKey<T> key, T value, ConfigTracker<T> tracker) {
            try {
                tracker.update(key, value);
            } catch (Exception e) {
                LOGGER.error("update config error. key={} value={}", key, value, e);
            }
        }

        /**
         * Lets the first fire through even when the value equals lastValue's initial null.
         */
        private boolean first = true;
        private final List<ConfigTracker<T>> trackers = new ArrayList<ConfigTracker<T>>();

        private ConfigTrackerHolder(SmartKey<T> key, T defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        private void fire(T value) {

            if (trackers.isEmpty()) {
                return;
            }
            T newValue = value;
            if (newValue == null) {
                // A missing value maps to the default, so removing a key reports defaultValue,
                // unless that already was the last value.
                newValue = defaultValue;
            }

            if (first || !ObjectUtils.equals(newValue, lastValue)) {
                first = false;
                lastValue = newValue;
                // Iterates a copy so a tracker can register or remove trackers from inside its
                // callback.
                for(ConfigTracker<T> configTracker : new ArrayList<ConfigTracker<T>>(trackers)) {
                    fire(key, newValue, configTracker);
                }
            }
        }

        public void fireRaw(String value) {
            fire(key.convert(value));
        }
        

        public void add(ConfigTracker<T> tracker) {
            trackers.add(tracker);
        }
        
    }
    
    /**
     * Adapts a ConfigTracker over several keys into a MultiConfigTracker. Each fire takes the
     * first key with a value, falls back to the default, and calls the tracker only when the
     * result changed. It is non-static so it can use the outer get.
     */
    private class MultiLevelConfigTrackerHolder<T> extends MultiConfigTrackerHolder {

        private final ConfigTracker<T> processTracker;

        private MultiLevelConfigTrackerHolder(final SmartKey<T>[] keys, final T defaultValue, final ConfigTracker<T> tracker) {
            super(keys, new MultiConfigTracker() {
                private T lastValue;
                private boolean first = true;
                @Override
                public void update() {
                    // first key with a value wins
                    T value = null;
                    for (SmartKey<T> key : keys) {
                        value = ConfigurationServiceImpl.this.get(key);
                        if (value != null) {
                            break;
                        }
                    }

                    if (value == null) {
                        value = defaultValue;
                    }

                    if (first || !ObjectUtils.equals(value, lastValue)) {
                        first = false;
                        lastValue = value;
                        // Always reports keys[0], the highest-priority key, whichever key supplied
                        // the value.
                        tracker.update(keys[0], value);
                    }
                }
            });
            // Kept so removeConfigTracker(ConfigTracker) can find this holder.
            processTracker = tracker;
        }
    }

    private static class MultiConfigTrackerHolder {

        private final SmartKey<?>[] keys;
        private final MultiConfigTracker tracker;

        private MultiConfigTrackerHolder(SmartKey<?>[] keys, MultiConfigTracker tracker) {
            this.keys = keys;
            this.tracker = tracker;
        }

        boolean match(Collection<String> changedKeys) {
            for (String changedKey : changedKeys) {
                if (match(changedKey)) {
                    return true;
                }
            }

            return false;
        }

        boolean match(String key) {
            for (SmartKey<?> smartKey : keys) {
                // Compares by key string, the form in which resources report changed keys.
                if (smartKey.key().equals(key)) {
                    return true;
                }
            }
            return false;
        }

        void fire() {
            // Logging here keeps one failing group from stopping the others in
            // processConfigUpdate.
            try {
                tracker.update();
            } catch (Exception e) {
                LOGGER.error("update config error.", e);
            }
        }
    }
}
