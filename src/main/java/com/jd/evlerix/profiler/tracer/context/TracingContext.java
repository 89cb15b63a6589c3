package com.jd.evlerix.profiler.tracer.context;

import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.common.protocol.ID;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.tracer.plugin.InterceptorContext;

/**
 * 追踪上下文：一个线程内创建、结束、传播和上报Span的入口，由{@link ContextManager}按线程持有
 */
public interface TracingContext {

    /**
     * 用当前Span的上下文填充carrier，用于跨进程传播
     *
     * @return true if the carrier was filled
     */
    boolean inject(ContextCarrier carrier);

    /**
     * 用快照中的上下文填充carrier
     *
     * @return true if the carrier was filled
     */
    boolean inject(ContextCarrier carrier, ContextSnapshot snapshot);

    /**
     * 从上游carrier中提取上下文到当前节点
     */
    void extract(ContextCarrier carrier);

    TracingSpan activeSpan();

    TracingSpan createSpan(String operationName, Component component);

    TracingSpan createSpan(String operationName, Component component, ContextCarrier carrier);

    void pushInterceptor(InterceptorContext<?> interceptorContext);

    InterceptorContext<?> popInterceptor();

    TracingNodeContext currentTracingNode();

    /**
     * 结束当前Span，节点结束时上报
     */
    void finish();

    /**
     * 丢弃当前Span，不做处理也不上报
     */
    void dropCurrentSpan();

    /**
     * 结束当前Span但不上报
     *
     * @return the finished tracing node, or null if the node is not finished yet
     */
    TracingNodeContext finishButNoReport();

    /**
     * 上报{@link #finishButNoReport()}返回的节点
     */
    void report(TracingNodeContext finishedTracingNode);

    ContextSnapshot snapshot();

    ContextSnapshot snapshot(String operationName, Component component);

    /**
     * 从快照恢复上下文并创建Span；注意component在operationName之前
     */
    TracingSpan resume(ContextSnapshot contextSnapshot, Component component, String operationName);

    TracingSpan resume(ContextSnapshot contextSnapshot, String operationName);

    /**
     * 从快照恢复一个异步tracing node
     *
     * @return true if resumed
     */
    boolean resume(ContextSnapshot contextSnapshot);

    boolean isCollectDetail();

    boolean isTracing();

    Component activeSpanComponent();

    ContextCarrier getUpstreamCarrier();

    void setActiveSpanAttribute(Object attribute);

    <T> T getActiveSpanAttribute();

    ID traceId();
}
