/*
 * Serializable report of one node of a trace. It holds the trace, node and parent node ids, the
 * exported spans, an async flag and a start time. The protostuff @Tag numbers fix each field's
 * slot in the serialized form, so changing them breaks reading data written before the change.
 * TracingNodeContext.exportReport fills instances through the no-argument constructor and chained
 * setters.
 */
package com.jd.evlerix.profiler.tracer.context;

import com.jd.evlerix.profiler.common.protocol.ID;

import java.util.ArrayList;
import java.util.List;

import evlerix.shade.io.protostuff.Tag;

/**
 * 单个trace详细数据
 */
public class TracingNode {
    /**
     * traceId
     */
    @Tag(1)
    private ID traceId;
    /**
     * nodeId
     */
    @Tag(2)
    private ID nodeId;
    /**
     * 上游nodeId
     */
    @Tag(3)
    private ID fatherNodeId;
    /**
     * spans
     */
    @Tag(4)
    private List<BaseTracingSpan> spans;
    /**
     * 是否是异步调用
     */
    @Tag(5)
    private boolean async = false;
    /**
     * 开始时间
     */
    @Tag(6)
    private long startTime;

    /**
     * Leaves every field empty; exportReport fills them through setters.
     */
    public TracingNode() {
    }

    /**
     * Throws NullPointerException for a null trace id. A null father node id is accepted.
     */
    public TracingNode(ID traceId, ID fatherNodeId) {
        if (traceId != null) {
            this.traceId = traceId;
            this.fatherNodeId = fatherNodeId;
        } else {
            throw new NullPointerException("Trace id is null when get a trace node !");
        }
    }

    public boolean isAsync() {
        return async;
    }

    public TracingNode setAsync(boolean async) {
        this.async = async;
        return this;
    }

    public ID getTraceId() {
        return traceId;
    }

    public ID getNodeId() {
        return nodeId;
    }

    public ID getFatherNodeId() {
        return fatherNodeId;
    }

    /**
     * Returns the live list, or null if no span was ever set or put.
     */
    public List<BaseTracingSpan> getSpans() {
        return spans;
    }

    public TracingNode setTraceId(ID traceId) {
        this.traceId = traceId;
        return this;
    }

    public TracingNode setNodeId(ID nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    public TracingNode setFatherNodeId(ID fatherNodeId) {
        this.fatherNodeId = fatherNodeId;
        return this;
    }

    public TracingNode setSpans(List<BaseTracingSpan> spans) {
        this.spans = spans;
        return this;
    }

    /**
     * Creates the list on first use, so a node built without setSpans can still collect spans.
     * setSpans replaces the list as a whole.
     */
    public TracingNode putSpan(BaseTracingSpan span) {
        if (spans == null) {
            spans = new ArrayList<BaseTracingSpan>();
        }
        spans.add(span);
        return this;
    }

    public long getStartTime() {
        return startTime;
    }

    public TracingNode setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TracingNode{");
        sb.append("traceId=").append(traceId);
        sb.append(", nodeId=").append(nodeId);
        sb.append(", fatherNodeId=").append(fatherNodeId);
        sb.append(", spans=").append(spans);
        sb.append(", startTime=").append(startTime);
        sb.append(", async=").append(async);
        sb.append('}');
        return sb.toString();
    }
}
