/*
 * Traces each request through the intercepted valve. On entry it builds an operation name from the
 * HTTP method, scheme, host and port. It then opens a span that may continue a trace from the
 * evlerix header and adds detail tags. On exit it tags the response status and finishes the span;
 * on exception it logs the error. When entry creates no span it turns tracing off for the call, so
 * exit and exception skip their work. The metric and snapshot processors are built from the
 * injected ProfilerContext, so setProfilerContext must be called before those factory methods.
 */
package com.jd.evlerix.plugin.tomcat.v7v8;

import com.jd.evlerix.profiler.common.codec.CarrierCodec;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedMetricPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedSnapshotPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessors;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ProfilerContextAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.SnapshotProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.TopologySnapshotProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.TracePathSnapshotProcessor;
import com.jd.evlerix.profiler.utils.UriUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TomcatRequestInterceptor
    implements AroundMethodInterceptor, AdvancedMetricPolicy, AdvancedSnapshotPolicy, ProfilerContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(TomcatRequestInterceptor.class);

    private static final BuiltInComponent COMPONENT = BuiltInComponent.TOMCAT;
    private static final String NULL_STR = "null";

    private ProfilerContext profilerContext;

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Starts as null so the finally block can tell whether createSpan was reached and
        // succeeded.
        TracingSpan span = null;
        try {
            HttpServletRequest request = (HttpServletRequest) param.getOriginArgs(0);
            String requestURL = request.getRequestURL().toString();
            // URI.create throws IllegalArgumentException on a malformed URL; the span then stays
            // null and the finally block disables tracing.
            URI uri = URI.create(requestURL);
            String host = uri.getHost();
            boolean hostIsIpAddress = UriUtils.isIpAddress(host);

            StringBuilder operationName = new StringBuilder(COMPONENT.namePrefix())
                .append("[").append(request.getMethod()).append("]")
                .append(uri.getScheme()).append("://")
                .append(hostIsIpAddress ? "<IP>" : host);

            int port = uri.getPort();
            // getPort returns -1 when the URL has no explicit port, so no ":port" suffix is added
            // then.
            if (port > 1) {
                operationName.append(':').append(port);
            }

            // Continues an incoming trace carried in the evlerix header, decoded with the Base64
            // converter.
            span = ContextManager.createSpan(operationName.toString(), COMPONENT, request.getHeader("evlerix"),
                CarrierCodec.BASE64_CONVERTER);
            if (ContextManager.isCollectDetail()) {
                span.tag("method", request.getMethod());
                span.tag("path", request.getRequestURI());
                // For raw path /a%20b and query x=1 the tag is "<ON>/a%20b?x=1"; without a query
                // it is "<ON>/a%20b".
                StringBuilder fqon = new StringBuilder("<ON>");
                fqon.append(uri.getRawPath());
                String queryString = request.getQueryString();
                // The query is skipped when empty or when it is the literal text "null".
                if (!StringUtil.isEmpty(queryString) && !NULL_STR.equals(queryString)) {
                    fqon.append("?").append(queryString);
                }
                span.tag("@FQON", fqon.toString());
                if (hostIsIpAddress) {
                    // Keeps the real address as a tag, because the operation name replaced it with
                    // <IP>.
                    span.tag("@IP", host);
                }
            }
        } finally {
            // Runs even when an exception escaped above. Turning tracing off means onMethodExit
            // will not finish a span this call never opened.
            if (span == null) {
                context.setTrace(false);
            }
        }
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // False only when onMethodEnter failed to create a span.
        if (!context.isTrace()) {
            return;
        }

        try {
            if (ContextManager.isCollectDetail()) {
                HttpServletResponse response = (HttpServletResponse) param.getOriginArgs(1);
                TracingSpan span = ContextManager.currentSpan();
                int statusCode = response.getStatus();
                String stateCodeStr = Integer.toString(statusCode);
                span.tag("code", stateCodeStr);
                // Only 5xx statuses mark the span as an error: 503 logs "status_code=503", while
                // 404 is just tagged.
                if (statusCode >= 500) {
                    span.error()
                        .log("ex", "status_code=" + stateCodeStr);
                }
            }
        } finally {
            // In finally so the span is closed even if reading the status or tagging throws.
            ContextManager.finishCurrentSpan();
        }
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Records the error only; this method never finishes the span, which is left to
        // onMethodExit.
        if (context.isTrace() && ContextManager.isCollectDetail()) {
            ContextManager.currentSpan().error().log("ex", context.getException());
        }
    }

    @Override
    public MetricProcessor metricProcessor(MetricRegistry metricRegistry) {
        return new MetricProcessors.UpstreamTagMetricProcessor(metricRegistry, profilerContext, COMPONENT);
    }

    @Override
    public List<SnapshotProcessor> snapshotProcessors() {
        // Both processors receive profilerContext, which is still null if setProfilerContext has
        // not been called yet.
        return Arrays.asList(new SnapshotProcessor[] {
            TopologySnapshotProcessor.FACTORY.create(profilerContext),
            TracePathSnapshotProcessor.FACTORY.create(profilerContext)
        });
    }

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        this.profilerContext = profilerContext;
    }
}
