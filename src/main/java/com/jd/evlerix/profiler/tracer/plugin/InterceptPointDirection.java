/*
 * Two intercept-point directions, inbound and outbound, each paired with a lowercase key from
 * key().
 */
package com.jd.evlerix.profiler.tracer.plugin;

public enum InterceptPointDirection {

    INBOUND("inbound"),
    OUTBOUND("outbound");

    private final String key;

    InterceptPointDirection(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

}
