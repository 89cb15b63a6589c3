/*
 * An in-memory configuration source whose entries are set and removed in code through put and
 * remove. Each change that alters the stored value is pushed to every registered
 * ConfigUpdateListener as a one-key list; that is how ConfigurationServiceImpl learns of it and
 * refires its trackers. refresh reports success without loading anything.
 */
package com.jd.evlerix.profiler.service.impl;

import com.jd.evlerix.profiler.service.ConfigurationResource;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.tribe.annotation.SingletonTribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The type Advanced configuration resource.
 */
@SingletonTribe
public class AdvancedConfigurationResource extends AbstractActivityService implements ConfigurationResource {

    private final Map<String, String> map = new HashMap<String, String>();
    
    private final List<ConfigUpdateListener> listeners = new ArrayList<ConfigUpdateListener>();
    
    @Override
    public Collection<String> keys() {
        // Returns the map's live key view, so later put and remove calls show through it.
        Set<String> ret = map.keySet();
        return ret;
    }

    @Override
    public String getConfig(String key) {
        return map.get(key);
    }

    @Override
    public int configOrder() {
        return ADVANCE_CONFIG_PRIORITY;
    }
    
    @Override
    public void addUpdateListener(ConfigUpdateListener updateListener) {
        listeners.add(updateListener);
    }

    @Override
    public boolean refresh(long version) {
        return true;
    }

    @Override
    public int activeOrder() {
        return -500;
    }

    /**
     * Put.
     *
     * @param key the key
     * @param value the value
     */
    public void put(String key, String value) {
        String oldValue = map.get(key);
        map.put(key, value);
        // A new key or a different value notifies listeners, while storing an equal value again is
        // silent; e.g. put("a","1") twice notifies once.
        if (oldValue == null || !oldValue.equals(value)) {
            List<String> keys = Collections.singletonList(key);
            for (ConfigUpdateListener listener : listeners) {
                listener.onConfigUpdate(keys);
            }
        }
    }
    

    /**
     * Remove.
     *
     * @param key the key
     */
    public void remove(String key) {
        // Listeners are told only when the key held a non-null value that was removed.
        if (map.remove(key) != null) {
            List<String> keys = Collections.singletonList(key);
            for (ConfigUpdateListener listener : listeners) {
                listener.onConfigUpdate(keys);
            }
        }
    }

    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {
        return true;
    }

    @Override
    protected void doShutdown() {

    }
}
