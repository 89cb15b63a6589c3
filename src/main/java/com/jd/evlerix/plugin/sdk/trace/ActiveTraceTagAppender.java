/*
 * Adds key-value tags to a given tracing span, ignoring and logging any pair whose key or value is
 * empty.
 */
package com.jd.evlerix.plugin.sdk.trace;

import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.sdk.TraceTagAppender;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;

/**
 * append trace tag
 */
public class ActiveTraceTagAppender implements TraceTagAppender {
    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveTraceTagAppender.class);
    /**
     * The span that every accepted tag is written to, fixed at construction.
     */
    private final TracingSpan spanContext;

    public ActiveTraceTagAppender(TracingSpan spanContext) {
        this.spanContext = spanContext;
    }

    /**
     * Returns this in every branch so calls can be chained. A rejected pair is logged as a warning
     * and leaves the span unchanged; the key is checked before the value.
     */
    @Override
    public TraceTagAppender append(String key, String value) {
        if (StringUtil.isEmpty(key)) {
            LOGGER.warn("trace-tag key is blank, append action ignored. key={} value={}", key, value);
            return this;
        }

        if (StringUtil.isEmpty(value)) {
            LOGGER.warn("trace-tag value is blank, append action ignored. key={} value={}", key, value);
            return this;
        }

        spanContext.tag(key, value);
        return this;
    }
}
