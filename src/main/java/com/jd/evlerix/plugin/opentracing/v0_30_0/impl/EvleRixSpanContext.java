/*
 * A span context whose baggage map stays empty, because nothing in this class adds entries. One
 * shared instance is returned by every EvleRixSpan.
 */
package com.jd.evlerix.plugin.opentracing.v0_30_0.impl;

import io.opentracing.SpanContext;

import java.util.HashMap;
import java.util.Map;

public class EvleRixSpanContext implements SpanContext {

    public static EvleRixSpanContext instance = new EvleRixSpanContext();

    private Map<String, String> baggages;

    public EvleRixSpanContext() {
        this.baggages = new HashMap<>();
    }

    public Iterable<Map.Entry<String, String>> baggageItems() {
        return baggages.entrySet();
    }
}
