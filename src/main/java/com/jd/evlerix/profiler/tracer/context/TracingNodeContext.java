/*
 * Live, mutable state of one trace node while a request runs, turned into a TracingNode by
 * exportReport. addSpan stores spans up to maxReportSpanNumber. Later spans feed a single
 * OverflowSpanContext that onSpanFinish keeps updating, so an export holds at most that many
 * regular spans plus one overflow span. nextSpanId numbers spans from 1, spanStack holds the open
 * spans, and benchmarkNano is the baseline for exported start times.
 */
package com.jd.evlerix.profiler.tracer.context;

import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.common.protocol.ID;
import com.jd.evlerix.profiler.utils.ArrayStack;

import java.util.ArrayList;
import java.util.List;

/**
 * 节点上下文 (on tracing)
 * 包含节点元数据以及当前处理队列
 */
public class TracingNodeContext {
    /**
     * traceId
     */
    private ID traceId;
    /**
     * nodeId
     */
    private ID nodeId;
    /**
     * 上游nodeId
     */
    private ID fatherNodeId;
    /**
     * spans
     */
    private List<TracingSpanContext> spans = new ArrayList<TracingSpanContext>();
    /**
     * 是否是异步调用
     */
    private boolean async = false;
    /**
     * 开始时间
     */
    private long startMillis;
    /**
     * 是否包含 error span
     */
    private boolean hasError;
    /**
     * 是否需要向collector发送数据
     */
    private boolean report;
    /**
     * span的记录数量
     */
    private long spanCount = 0;
    /**
     * 可以记录的最大span数量，所有超过数量的span会被折叠记录
     */
    private final int maxReportSpanNumber;
    /**
     * (OverflowSpan)超过可记录的最大SpanId数量限制后，额外的的span会被合并为一个特殊的syanId
     */
    private OverflowSpanContext overflowSpanContext;
    /**
     * 当前node通过怎样的渠道传播过来的
     */
    private ContextCarrier upstreamCarrier;
    /**
     * (OnTracing)active spans
     */
    private final ArrayStack<TracingSpanContext> spanStack = new ArrayStack<TracingSpanContext>();
    /**
     * 参照时间
     */
    private long benchmarkNano;
    /**
     * 当前node的span id计数，由1开始递增
     */
    private int spanIdCounter = 0;

    /**
     * fatherNodeId, the start time and benchmarkNano stay unset until their setters run. With
     * benchmarkNano left at 0, exported start times would be raw clock readings.
     */
    public TracingNodeContext(ID traceId, ID nodeId, int maxReportSpanNumber) {
        this.traceId = traceId;
        this.nodeId = nodeId;
        this.maxReportSpanNumber = maxReportSpanNumber;
    }

    public ID getTraceId() {
        return traceId;
    }

    public TracingNodeContext setTraceId(ID traceId) {
        this.traceId = traceId;
        return this;
    }

    public ID getNodeId() {
        return nodeId;
    }

    public TracingNodeContext setNodeId(ID nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    public ID getFatherNodeId() {
        return fatherNodeId;
    }

    public TracingNodeContext setFatherNodeId(ID fatherNodeId) {
        this.fatherNodeId = fatherNodeId;
        return this;
    }

    public List<TracingSpanContext> getSpans() {
        return spans;
    }

    public TracingNodeContext setSpans(List<TracingSpanContext> spans) {
        this.spans = spans;
        return this;
    }

    public boolean isAsync() {
        return async;
    }

    public TracingNodeContext setAsync(boolean async) {
        this.async = async;
        return this;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public TracingNodeContext setStartMillis(long startMillis) {
        this.startMillis = startMillis;
        return this;
    }

    public boolean isHasError() {
        return hasError;
    }

    public TracingNodeContext setHasError(boolean hasError) {
        this.hasError = hasError;
        return this;
    }

    public boolean isReport() {
        return report;
    }

    /**
     * True only while reporting is on and fewer spans than the limit have been added. With a limit
     * of 3 and spanCount 3 it is false, so it turns false as soon as the next span would overflow.
     */
    public boolean isCarrierReport() {
        return this.report && spanCount < maxReportSpanNumber;
    }

    public TracingNodeContext setReport(boolean report) {
        this.report = report;
        return this;
    }

    public ContextCarrier getUpstreamCarrier() {
        return upstreamCarrier;
    }

    public TracingNodeContext setUpstreamCarrier(ContextCarrier upstreamCarrier) {
        this.upstreamCarrier = upstreamCarrier;
        return this;
    }

    public long getBenchmarkNano() {
        return benchmarkNano;
    }

    public TracingNodeContext setBenchmarkNano(long benchmarkNano) {
        this.benchmarkNano = benchmarkNano;
        return this;
    }

    /**
     * spanCount is compared before it is incremented. With a limit of 2, the first two spans are
     * stored and the third creates the overflow context from its id and start time. The fourth and
     * later spans only raise the count and are folded in later through onSpanFinish.
     */
    public TracingNodeContext addSpan(TracingSpanContext spanContext) {
        if (spanCount++ < maxReportSpanNumber) {
            this.spans.add(spanContext);
        } else if (overflowSpanContext == null) {
            overflowSpanContext = new OverflowSpanContext(spanContext);
        }
        return this;
    }

    /**
     * Once an overflow context exists, every finished span is passed to it, and
     * OverflowSpanContext drops those with ids below its first span. Before overflow this does
     * nothing.
     */
    public TracingNodeContext onSpanFinish(TracingSpanContext spanContext) {
        if (overflowSpanContext != null) {
            overflowSpanContext.append(spanContext);
        }
        return this;
    }

    /**
     * Pre-increment, so the first call returns 1. After setSpanIdCounter(n), the next id is n+1.
     */
    public int nextSpanId() {
        return ++spanIdCounter;
    }

    public TracingNodeContext setSpanIdCounter(int spanIdCounter) {
        this.spanIdCounter = spanIdCounter;
        return this;
    }

    public ArrayStack<TracingSpanContext> getSpanStack() {
        return spanStack;
    }

    /**
     * Exports each stored span and then the overflow span, both against the same benchmarkNano.
     * The list is sized up front to include that extra entry.
     */
    public TracingNode exportReport() {
        TracingNode tracingNode = new TracingNode();
        tracingNode.setAsync(this.async);
        tracingNode.setTraceId(this.traceId);
        tracingNode.setNodeId(this.nodeId);
        tracingNode.setFatherNodeId(this.fatherNodeId);
        tracingNode.setStartTime(this.startMillis);

        ArrayList<BaseTracingSpan> exportSpans = new ArrayList<BaseTracingSpan>(spans.size() +
                (overflowSpanContext != null ? 1 : 0));

        for (TracingSpanContext span : spans) {
            exportSpans.add(span.export(benchmarkNano));
        }

        if (overflowSpanContext != null) {
            exportSpans.add(overflowSpanContext.export(benchmarkNano));
        }
        tracingNode.setSpans(exportSpans);

        return tracingNode;
    }
}
