package com.jd.evlerix.plugin.mdc;

import com.jd.evlerix.profiler.service.SpanLifeCycleHandler;
import com.jd.evlerix.profiler.tracer.context.TracingNodeContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;

import org.slf4j.MDC;

public class Slf4jMdcSpanService implements SpanLifeCycleHandler {
	private static final String PF_TRACE_ID = "PFTID";

    @Override
    public void onSpanStarted(TracingNodeContext node, TracingSpan span) {
        try {
            // Written on every span start. MDC failures are ignored so they cannot affect the
            // traced call.
            MDC.put(PF_TRACE_ID, node.getTraceId().toReadableString());
        } catch (Exception ignore){
        }
    }

    @Override
    public void onSpanStopped(TracingNodeContext node, TracingSpan span, TracingSpan currentSpan) {
        // Removed only when no span remains current (the context hands over its no-op span
        // then), so the id stays until the outermost span stops.
        if (currentSpan == null || !currentSpan.isAvailable()) {
            try {
                MDC.remove(PF_TRACE_ID);
            } catch (Exception ignore){
            }
        }
    }
}
