/*
 * Maps the OpenTracing span API onto the profiler's context spans. One constructor opens a new
 * span from a builder's name and tags, and the other wraps whatever span is current on the thread.
 * String tags reach the underlying span, with booleans and numbers turned into strings; logs,
 * renames, baggage and timestamps are dropped. Finishing closes the thread's current span in the
 * context rather than using this object's reference.
 */
package com.jd.evlerix.plugin.opentracing.v0_30_0.impl;

import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;

import io.opentracing.Span;
import io.opentracing.SpanContext;

import java.util.Map;

public class EvleRixSpan implements Span {
    /**
     * Tags are written to this span, but finishing does not use it.
     */
    private TracingSpan span;

    EvleRixSpan(EvleRixSpanBuilder builder) {
        // The span is opened in the profiler context during construction, so each builder start
        // method opens it at once, with the UNKNOWN component.
        this.span = ContextManager.createSpan(builder.getOperationName(), BuiltInComponent.UNKNOWN);
        // 把tag 写入
        for (Map.Entry<String, String> tag : builder.getTags().entrySet()) {
            this.span.tag(tag.getKey(), tag.getValue());
        }
    }

    EvleRixSpan(EvleRixTracer tracer) {
        // The tracer argument is not read; tags set later land on whatever span the thread had
        // open at construction.
        span = ContextManager.currentSpan();
    }

    @Override
    @Deprecated
    public Span setOperationName(String operationName) {
        return this;
    }

    @Override
    @Deprecated
    public Span log(String eventName, Object payload) {
        return this;
    }

    @Override
    @Deprecated
    public Span log(long timestampMicroseconds, String eventName, Object payload) {
        return this;
    }

    @Override
    @Deprecated
    public Span log(long timestampMicroseconds, Map<String, ?> fields) {
        return this;
    }

    @Override
    public void finish(long finishMicros) {
        // The timestamp is ignored. The context's current span is closed, which is this one only
        // when spans are finished in the reverse order they were opened.
        ContextManager.finishCurrentSpan();
    }

    @Override
    @Deprecated
    public Span log(long timestampMicroseconds, String event) {
        return this;
    }

    @Override
    public void finish() {
        ContextManager.finishCurrentSpan();
    }

    @Override
    public SpanContext context() {
        // Every span returns the same shared context, which holds no baggage.
        return EvleRixSpanContext.instance;
    }

    @Override
    public Span setTag(String key, String value) {
        this.span.tag(key, value);
        return this;
    }

    @Override
    public Span setTag(String key, boolean value) {
        return setTag(key, String.valueOf(value));
    }

    @Override
    public Span setTag(String key, Number value) {
        return setTag(key, String.valueOf(value));
    }

    @Override
    public Span log(Map<String, ?> fields) {
        // The overload called here drops the fields, so nothing is logged.
        return log(System.currentTimeMillis(), fields);
    }

    @Override
    public Span log(String event) {
        return log(System.currentTimeMillis(), event);
    }

    @Override
    @Deprecated
    public Span setBaggageItem(String key, String value) {
        return this;
    }

    @Override
    public String getBaggageItem(String key) {
        return null;
    }
}
