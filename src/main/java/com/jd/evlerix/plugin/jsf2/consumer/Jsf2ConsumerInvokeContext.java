/*
 * Immutable holder for a call's target alias, set as the active span attribute so metric
 * processing can tag by alias.
 */
package com.jd.evlerix.plugin.jsf2.consumer;

/**
 * JSF2 Consumer InvokeContext
 */
public class Jsf2ConsumerInvokeContext {
    private final String targetAlias;

    public Jsf2ConsumerInvokeContext(String targetAlias) {
        this.targetAlias = targetAlias;
    }

    public String getTargetAlias() {
        return targetAlias;
    }
}
