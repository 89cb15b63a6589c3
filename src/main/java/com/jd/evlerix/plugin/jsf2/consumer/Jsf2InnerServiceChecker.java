/*
 * Identifies JSF registry-service calls, which both the filter and the handler interceptor exclude
 * from tracing, by matching the interface name.
 */
package com.jd.evlerix.plugin.jsf2.consumer;

/**
 * Jsf2InnerServiceChecker
 */
public class Jsf2InnerServiceChecker {
    private static String JSF2_REGISTRY_SERVICE = "com.jd.jsf.service.RegistryService";

    /**
     * A null interfaceName throws NullPointerException.
     */
    public static boolean check(String interfaceName, String methodName) {
        return interfaceName.equals(JSF2_REGISTRY_SERVICE);
    }
}
