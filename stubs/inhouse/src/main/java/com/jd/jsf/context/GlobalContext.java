/** Stand-in for the in-house JSF 2.x RPC library: process wide settings (such as "appId"). Only what the evlerix plug-ins call. */
package com.jd.jsf.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings shared by every call of the process.
 */
public final class GlobalContext {

    private static final Map<String, Object> CONTEXT = new ConcurrentHashMap<String, Object>();

    private GlobalContext() {
    }

    public static Object get(String key) {
        return CONTEXT.get(key);
    }

    /**
     * A null value removes the key.
     */
    public static void put(String key, Object value) {
        if (value == null) {
            CONTEXT.remove(key);
        } else {
            CONTEXT.put(key, value);
        }
    }
}
