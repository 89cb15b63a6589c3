/*
 * Lets OpenTracing 0.30 callers use the active-span API on top of the profiler's spans. Closing or
 * deactivating finishes the span that is current in the profiler context, and capture snapshots
 * that context so it can be resumed on another thread.
 */
package com.jd.evlerix.plugin.opentracing.v0_30_0.impl;

import io.opentracing.ActiveSpan;
import io.opentracing.SpanContext;

import java.util.Map;

/**
 * Adapts a EvleRixSpan to the ActiveSpan API. Every call is forwarded to the wrapped span, and
 * setters return this wrapper for chaining.
 */
public class EvleRixActiveSpan implements ActiveSpan {

    /**
     * Set only by the constructor and dereferenced by every method, so it must not be null.
     */
    private EvleRixSpan span;

    public EvleRixActiveSpan(EvleRixSpan span) {
        this.span = span;
    }

    @Override
    public void deactivate() {
        // The wrapped span's finish closes whatever span is current in the profiler context.
        span.finish();
    }

    @Override
    public void close() {
        // ActiveSpan is Closeable, so leaving a try-with-resources block finishes the span.
        deactivate();
    }

    @Override
    public Continuation capture() {
        // The snapshot is taken now, on the capturing thread, not when the continuation is
        // activated; the wrapped span plays no part in it.
        return new EvleRixContinuation();
    }

    @Override
    public SpanContext context() {
        // Always the shared, empty context that every EvleRixSpan returns.
        return span.context();
    }

    @Override
    public ActiveSpan setTag(String key, String value) {
        // The boolean and number overloads below reach the span's own overloads, which store the
        // value as a string.
        span.setTag(key, value);
        return this;
    }

    @Override
    public ActiveSpan setTag(String key, boolean value) {
        span.setTag(key, value);
        return this;
    }

    @Override
    public ActiveSpan setTag(String key, Number value) {
        span.setTag(key, value);
        return this;
    }

    @Override
    public ActiveSpan log(Map<String, ?> fields) {
        span.log(fields);
        return this;
    }

    @Override
    public ActiveSpan log(long timestampMicroseconds, Map<String, ?> fields) {
        span.log(timestampMicroseconds, fields);
        return this;
    }

    @Override
    public ActiveSpan log(String event) {
        span.log(event);
        return this;
    }

    @Override
    public ActiveSpan log(long timestampMicroseconds, String event) {
        span.log(timestampMicroseconds, event);
        return this;
    }

    @Override
    public ActiveSpan setBaggageItem(String key, String value) {
        // The wrapped span ignores baggage, so this set has no effect and getBaggageItem returns
        // null.
        span.setBaggageItem(key, value);
        return this;
    }

    @Override
    public String getBaggageItem(String key) {
        return span.getBaggageItem(key);
    }

    @Override
    public ActiveSpan setOperationName(String operationName) {
        // The wrapped span ignores renames, so the operation name stays as built.
        span.setOperationName(operationName);
        return this;
    }

    @Override
	@Deprecated
    public ActiveSpan log(String eventName, Object payload) {
        span.log(eventName, payload);
        return this;
    }

    @Override
	@Deprecated
    public ActiveSpan log(long timestampMicroseconds, String eventName, Object payload) {
        span.log(timestampMicroseconds, eventName, payload);
        return this;
    }
}
