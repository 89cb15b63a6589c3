/*
 * Callbacks for span start and stop, each given the tracing node context and the span.
 */
package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.service.tribe.annotation.SimpleTribe;
import com.jd.evlerix.profiler.tracer.context.TracingNodeContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;

/**
 * Tracing Span生命周期处理器
 */
@SimpleTribe
public interface SpanLifeCycleHandler {

    public void onSpanStarted(TracingNodeContext tracingContext, TracingSpan span);

    /**
     * Stop also receives the root span, so handlers can relate each span to its root.
     */
    public void onSpanStopped(TracingNodeContext tracingContext, TracingSpan span, TracingSpan rootSpan);


}
