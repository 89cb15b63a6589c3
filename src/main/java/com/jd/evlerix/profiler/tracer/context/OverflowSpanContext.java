/*
 * Folds every span past a node's report limit into one summary span. It takes its id and start
 * time from the first overflowing span. append counts each later span with an id at or above that
 * one, records the latest clock time and ORs the error flags. export turns these totals into a
 * BaseTracingSpan.
 */
package com.jd.evlerix.profiler.tracer.context;

import com.jd.evlerix.profiler.common.constants.Operations;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.util.SystemClock;

import java.util.HashMap;

/**
 * span 上下文In-Request缓存的最大限制
 * 过多的span被折叠为一个合并的super span
 */
public class OverflowSpanContext {
    /**
     * 开始的span id，超过这个id的span视为一个OverflowSpan
     */
    private int spanId;
    private long startNano;
    private long finishNano;
    private long count = 0;
    private boolean hasError = false;

    OverflowSpanContext(TracingSpanContext spanContext) {
        this.startNano = spanContext.getStartNano();
        this.spanId = spanContext.getSpanId();
    }

    void append(TracingSpanContext spanContext) {
        // Spans with lower ids were reported normally and are skipped.
        if (spanContext.getSpanId() < spanId) {
            return;
        }
        this.finishNano = SystemClock.nanoTime();
        hasError = hasError || spanContext.hasError();
        count++;
    }

    public BaseTracingSpan export(long benchmarkNano) {
        BaseTracingSpan baseTracingSpan = new BaseTracingSpan();

        baseTracingSpan.setOperationId(Operations.OVERFLOW_SPAN_OPERATION.getId());
        baseTracingSpan.setFatherSpanId(0);
        baseTracingSpan.setComponentId(BuiltInComponent.OVERFLOW_SPAN.id());
        baseTracingSpan.setSpanId(spanId);
        // Start time is made relative to the node baseline: a start of 5000 with a benchmark of
        // 1000 gives 4000. Elapsed time runs to the last append.
        baseTracingSpan.setStartTime(startNano - benchmarkNano);
        baseTracingSpan.setElapsedTime(finishNano - startNano);
        baseTracingSpan.setUpperSpanId(0);
        baseTracingSpan.setHasError(hasError);

        HashMap<String, String> tags = new HashMap<String, String>();
        tags.put("overflow_spans", String.valueOf(count));
        baseTracingSpan.setTags(tags);
        return baseTracingSpan;
    }

}
