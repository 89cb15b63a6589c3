package com.jd.evlerix.profiler.tracer.context;

import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.common.protocol.ID;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.tracer.plugin.InterceptorContext;

/**
 * {@link NoopTracingContext} is only used in {@link ContextManager}
 * 当IdGenerateService不可用时使用，避免产生大量的nullPointerException
 */
public class NoopTracingContext implements TracingContext {

    /**
     * The JVM initializes this nested class on the first instance() call, which gives lazy,
     * thread-safe creation without locking.
     */
    private static final class InstanceHolder {
        /**
         * singleton pattern (holder)
         */
        private static final NoopTracingContext INSTANCE = new NoopTracingContext();
    }

    /**
     * Private, so the holder's instance is the only one.
     */
    private NoopTracingContext() {
    }

    public static NoopTracingContext instance() {
        return NoopTracingContext.InstanceHolder.INSTANCE;
    }


    @Override
    public boolean inject(ContextCarrier carrier) {
        // Returning false tells the caller that nothing was written into the carrier.
        return false;
    }

    @Override
    public boolean inject(ContextCarrier carrier, ContextSnapshot snapshot) {
        return false;
    }

    /**
     * The carrier is ignored, so no upstream context is ever attached.
     */
    @Override
    public void extract(ContextCarrier carrier) {
    }


    @Override
    public TracingSpan activeSpan() {
        return TracingSpanContext.noopInstance();
    }

    @Override
    public TracingSpan createSpan(String operationName, Component component) {
        return TracingSpanContext.noopInstance();
    }

    @Override
    public TracingSpan createSpan(String operationName, Component component, ContextCarrier carrier) {
        return TracingSpanContext.noopInstance();
    }

    @Override
    public void pushInterceptor(InterceptorContext<?> interceptor) {
    }

    @Override
    public InterceptorContext<?> popInterceptor() {
        // Returns null even after pushInterceptor, because pushed interceptors are discarded.
        return null;
    }

    @Override
    public TracingNodeContext currentTracingNode() {
        return null;
    }

    @Override
    public void finish() {
    }

    @Override
    public void dropCurrentSpan() {

    }

    @Override
    public TracingNodeContext finishButNoReport() {
        return null;
    }

    @Override
    public void report(TracingNodeContext finishedTracingNode) {
    }

    @Override
    public ContextSnapshot snapshot() {
        // Unlike the span methods this returns null, so callers taking a snapshot through
        // ContextManager must handle null.
        return null;
    }

    @Override
    public ContextSnapshot snapshot(String operationName, Component component) {
        return null;
    }

    @Override
    public TracingSpan resume(ContextSnapshot contextSnapshot, Component component, String operationName) {
        return TracingSpanContext.noopInstance();
    }

    @Override
    public TracingSpan resume(ContextSnapshot contextSnapshot, String operationName) {
        return TracingSpanContext.noopInstance();
    }

    /**
     * Returning false signals that the snapshot was not applied.
     */
    @Override
    public boolean resume(ContextSnapshot contextSnapshot) {
        return false;
    }

    @Override
    public boolean isCollectDetail() {
        return false;
    }

    @Override
    public boolean isTracing() {
        return false;
    }

    @Override
    public Component activeSpanComponent() {
        // Returns UNKNOWN rather than null, so callers always receive a component.
        return BuiltInComponent.UNKNOWN;
    }

    @Override
    public ContextCarrier getUpstreamCarrier() {
        return null;
    }

    @Override
    public void setActiveSpanAttribute(Object attribute) {

    }

    @Override
    public <T> T getActiveSpanAttribute() {
        return null;
    }

    @Override
    public ID traceId() {
        return ID.NOOP;
    }
}
