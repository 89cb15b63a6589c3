/*
 * Mutable holder for the state needed to continue a trace elsewhere. It carries the trace, node
 * and span ids, the upstream path, timing baselines, the last real component and an optional
 * attachment. Setters return this so a snapshot can be built in one chained expression. HEADER and
 * NOOP are two shared instances with every field at its default.
 */
package com.jd.evlerix.profiler.tracer.context;

import com.jd.evlerix.profiler.common.protocol.CarrierPath;
import com.jd.evlerix.profiler.common.protocol.ID;
import com.jd.evlerix.profiler.common.tracer.Component;

/**
 * 跟踪上下文快照
 * 用于储存一些重要信息
 */
public class ContextSnapshot {

    /**
     * 用于判断是否能够从头探针启动当前请求（当前还没有跟踪节点）
     */
    public static final ContextSnapshot HEADER = new ContextSnapshot();

    /**
     * This is a separate object from HEADER even though both hold the same empty values, so the
     * two can be told apart only by reference.
     */
    public static final ContextSnapshot NOOP = new ContextSnapshot();

    /**
     * 跟踪Id
     */
    private ID traceId;
    /**
     * 跟踪图，上游节点Id
     */
    private ID fatherNodeId;
    /**
     * 异步跟踪，上一异步节点Id
     */
    private ID asyncNodeId;
    /**
     * As a primitive int this reads 0 when never set. spanId and operationId are boxed and stay
     * null until set.
     */
    private int fatherSpanId;
    /**
     * 目标Span Id
     */
    private Integer spanId;
    private Integer operationId;
    private String operationName;

    /**
     * 上游传播路径
     */
    private CarrierPath upstreamPath;

    /**
     * 快照是否是从当前上下文制作的
     */
    private boolean report = false;
    /**
     * Wall-clock start of the node in milliseconds. benchmarkNano is the nanosecond baseline that
     * span start times are measured from when they are exported.
     */
    private long nodeStartMillis;
    private long benchmarkNano;

    /**
     * 最后一个真实的span的component
     */
    private Component component;
    /**
     * 附加参数
     */
    private Object attachment;

    public CarrierPath getUpstreamPath() {
        return upstreamPath;
    }

    public ContextSnapshot setUpstreamPath(CarrierPath upstreamPath) {
        this.upstreamPath = upstreamPath;
        return this;
    }

    public boolean isReport() {
        return report;
    }

    public ContextSnapshot setReport(boolean report) {
        this.report = report;
        return this;
    }

    public ContextSnapshot setTraceId(ID traceId) {
        this.traceId = traceId;
        return this;
    }

    public ContextSnapshot setFatherNodeId(ID fatherNodeId) {
        this.fatherNodeId = fatherNodeId;
        return this;
    }

    public ContextSnapshot setFatherSpanId(int fatherSpanId) {
        this.fatherSpanId = fatherSpanId;
        return this;
    }

    public ContextSnapshot setAsyncNodeId(ID asyncNodeId) {
        this.asyncNodeId = asyncNodeId;
        return this;
    }


    public ContextSnapshot setNodeStartMillis(long nodeStartMillis) {
        this.nodeStartMillis = nodeStartMillis;
        return this;
    }

    public ContextSnapshot setBenchmarkNano(long benchmarkNano) {
        this.benchmarkNano = benchmarkNano;
        return this;
    }

    public ContextSnapshot setComponent(Component component) {
        this.component = component;
        return this;
    }

    public ContextSnapshot setAttachment(Object attachment) {
        this.attachment = attachment;
        return this;
    }

    public ID getTraceId() {
        return traceId;
    }

    public ID getFatherNodeId() {
        return fatherNodeId;
    }

    public int getFatherSpanId() {
        return fatherSpanId;
    }

    public ID getAsyncNodeId() {
        return asyncNodeId;
    }

    public long getNodeStartMillis() {
        return nodeStartMillis;
    }

    public long getBenchmarkNano() {
        return benchmarkNano;
    }

    public Component getComponent() {
        return component;
    }

    /**
     * Unchecked cast to whatever type the caller assigns the result to. A mismatch fails with
     * ClassCastException at the caller, not inside this method.
     */
    public <T> T getAttachment() {
        return (T) attachment;
    }

    public Integer getSpanId() {
        return spanId;
    }

    /**
     * Accepts null, which getSpanId then returns unchanged.
     */
    public ContextSnapshot setSpanId(Integer spanId) {
        this.spanId = spanId;
        return this;
    }

    public Integer getOperationId() {
        return operationId;
    }

    public ContextSnapshot setOperationId(Integer operationId) {
        this.operationId = operationId;
        return this;
    }

    public String getOperationName() {
        return operationName;
    }

    public ContextSnapshot setOperationName(String operationName) {
        this.operationName = operationName;
        return this;
    }
}
