/*
 * Collects an operation name and string tags for EvleRixSpan. Parent, reference, ignore-active and
 * start-timestamp settings are accepted and discarded, so none of them affects the span that is
 * opened. Each start method builds the span immediately from the collected name and tags.
 */
package com.jd.evlerix.plugin.opentracing.v0_30_0.impl;

import io.opentracing.ActiveSpan;
import io.opentracing.BaseSpan;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;

import java.util.HashMap;
import java.util.Map;

public class EvleRixSpanBuilder implements Tracer.SpanBuilder {
    private String operationName;
    /**
     * Boolean and number tags are stored in string form: true becomes "true" and 42 becomes "42".
     * A repeated key keeps its last value.
     */
    private Map<String,String> tags = new HashMap<>(4);

    public EvleRixSpanBuilder(String operationName) {
        this.operationName = operationName;
    }

    @Override
    public Tracer.SpanBuilder asChildOf(SpanContext parent) {
        return this;
    }

    @Override
    public Tracer.SpanBuilder asChildOf(BaseSpan<?> parent) {
        return this;
    }

    @Override
	@Deprecated
    public Tracer.SpanBuilder addReference(String referenceType, SpanContext referencedContext) {
        return this;
    }

    @Override
    public Tracer.SpanBuilder ignoreActiveSpan() {
        return this;
    }

    @Override
    public Tracer.SpanBuilder withTag(String key, String value) {
        tags.put(key,value);
        return this;
    }

    @Override
    public Tracer.SpanBuilder withTag(String key, boolean value) {
      return withTag(key,String.valueOf(value));
    }

    @Override
    public Tracer.SpanBuilder withTag(String key, Number value) {
        return withTag(key,String.valueOf(value));
    }

    @Override
    public Tracer.SpanBuilder withStartTimestamp(long microseconds) {
        return this;
    }

    @Override
    public ActiveSpan startActive() {
        // The wrapper lets close or deactivate finish the new span.
        return new EvleRixActiveSpan(new EvleRixSpan(this));
    }

    @Override
    public Span start() {
       return new EvleRixSpan(this);
    }

    @Override
	@Deprecated
    public Span startManual() {
        return new EvleRixSpan(this);
    }

    public String getOperationName() {
        return operationName;
    }

    /**
     * Returns the live map, which the EvleRixSpan constructor reads to copy each tag onto the new
     * span.
     */
    public Map<String, String> getTags() {
        return tags;
    }
}
