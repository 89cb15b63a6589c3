package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.service.tribe.annotation.OrderedTribe;

import java.util.Collection;
import java.util.Comparator;

/**
 * Resources sort by ascending configOrder: advance -100 (values set in code win), local 0, id 100,
 * remote 200.
 */
@OrderedTribe(ConfigurationResource.OrderComparator.class)
public interface ConfigurationResource {

    public static int LOCAL_CONFIG_PRIORITY = 0;

    public static int ID_CONFIG_PRIORITY = 100;

    public static int REMOTE_CONFIG_PRIORITY = 200;

    public static int ADVANCE_CONFIG_PRIORITY = -100;

    Collection<String> keys();

    /**
     * Get configuration
     *
     * @param key config key
     * @return config String
     */
    String getConfig(String key);

    int configOrder();

    void addUpdateListener(ConfigUpdateListener listener);

    public interface ConfigUpdateListener {

        void onConfigUpdate(Collection<String> keys);
    }

    /**
     * refresh resource
     *
     * @param timeout timeout in mills
     * @return true if refresh is success; otherwise false
     */
    boolean refresh(long timeout);

    class OrderComparator implements Comparator<ConfigurationResource> {

        @Override
        public int compare(ConfigurationResource r1, ConfigurationResource r2) {
            // Negative when r1 has the lower order, so lower values sort first; e.g. 0 - 200 is
            // -200.
            return r1.configOrder() - r2.configOrder();
        }
    }
}
