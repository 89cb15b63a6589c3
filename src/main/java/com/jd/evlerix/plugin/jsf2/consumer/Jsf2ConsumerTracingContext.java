/*
 * Per-thread flag telling the consumer filter whether the current JSF call is asynchronous; the
 * handler interceptor writes it and the filter reads it on the same thread.
 */
package com.jd.evlerix.plugin.jsf2.consumer;

/**
 * JSF2 Consumer TracingContext
 */
public class Jsf2ConsumerTracingContext {
    private final static ThreadLocal<Jsf2ConsumerTracingContext> THREAD_LOCAL = new ThreadLocal<Jsf2ConsumerTracingContext>() {
        @Override
        protected synchronized Jsf2ConsumerTracingContext initialValue() {
            return new Jsf2ConsumerTracingContext();
        }
    };

    public static Jsf2ConsumerTracingContext getContext() {
        return THREAD_LOCAL.get();
    }

    /**
     * Defaults to true, so a thread whose handler interceptor has not set it sends calls down the
     * filter's asynchronous path.
     */
    public boolean async = true;

    public boolean isAsync() {
        return async;
    }

    public Jsf2ConsumerTracingContext setAsync(boolean async) {
        this.async = async;
        return this;
    }
}
