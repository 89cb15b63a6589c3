/*
 * Holds an async operation's start time in nanoseconds, plus a header name constant; the setter
 * returns this so calls can be chained.
 */
package com.jd.evlerix.plugin.common;

public class BaseAsyncContext {
    public static final String ASYNC_HEADER = "p_async";

    private Long startNano;

    public Long getStartNano() {
        return startNano;
    }

    public BaseAsyncContext setStartNano(Long startNano) {
        this.startNano = startNano;
        return this;
    }
}
