/** Stand-in for the in-house JSF 1.x RPC library: the consumer side settings of one service. Only what the evlerix plug-ins call. */
package com.jd.jsf.gd.config;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The interface a consumer calls, whether it calls it generically, and which methods are called
 * asynchronously.
 */
public class ConsumerConfig {

    private final Set<String> asyncMethods = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private String interfaceId;
    private boolean generic;

    public String getInterfaceId() {
        return interfaceId;
    }

    public void setInterfaceId(String interfaceId) {
        this.interfaceId = interfaceId;
    }

    public boolean isGeneric() {
        return generic;
    }

    public void setGeneric(boolean generic) {
        this.generic = generic;
    }

    public boolean getMethodAsync(String methodName) {
        return asyncMethods.contains(methodName);
    }

    public void setMethodAsync(String methodName, boolean async) {
        if (async) {
            asyncMethods.add(methodName);
        } else {
            asyncMethods.remove(methodName);
        }
    }
}
