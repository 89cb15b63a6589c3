/*
 * Immutable holder for a client call's target alias, which is attached to a span or snapshot for
 * metric tagging.
 */
package com.jd.evlerix.plugin.jsf1.interceptor;

public class Jsf1ClientInvokeContext {

    private final String targetAlias;

    public Jsf1ClientInvokeContext(String targetAlias) {
        this.targetAlias = targetAlias;
    }

    public String getTargetAlias() {
        return targetAlias;
    }
}
