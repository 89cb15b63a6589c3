/*
 * Opens a custom span around each call to a method marked with PFTracing or the older Tracing
 * annotation, and feeds per-method metrics when spans are processed. For each Method, a lazily
 * built context holds the operation name and a metric processor tagged with the component's tags
 * plus the annotation's tags. onMethodEnter creates the span and attaches that context to the
 * active span. The processor returned by metricProcessor later reads the attribute back from each
 * span and delegates to it. The factory uses the registry and class name that metricProcessor and
 * setEnhanceTargetClassName store, so both calls need to come before a method is first seen.
 */
package com.jd.evlerix.plugin.sdk.trace;

import com.jd.evlerix.plugin.sdk.util.SDKTagConverts;
import com.jd.evlerix.profiler.common.metric.MetricTagResource;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.sdk.sync.Tracing;
import com.jd.evlerix.profiler.sdk.trace.PFTracing;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.TracingContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.context.TracingSpanContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedMetricPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.EnhanceTargetAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessors;
import com.jd.evlerix.profiler.utils.ComputingMap;
import com.jd.evlerix.profiler.utils.Converter;
import com.jd.evlerix.profiler.utils.SmartMap;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class CustomTracingPointInterceptor implements AroundMethodInterceptor, EnhanceTargetAware,
        AdvancedMetricPolicy {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomTracingPointInterceptor.class);
    private static final Component COMPONENT = BuiltInComponent.CUSTOM_SPAN;
    /**
     * Set by metricProcessor and read by the factory at the moment it builds each method's
     * processor. A method first seen before metricProcessor runs gets a processor built with
     * whatever value is here then.
     */
    private MetricRegistry metricRegistry;
    /**
     * Holds one context per Method, built on first entry and shared by every later call of that
     * method.
     */
    private ComputingMap<Method, TracingPointContext> tracingPointContextMap = new SmartMap<Method, TracingPointContext>();
    private ComputingMap.ValueFactory<Method, TracingPointContext> tracingPointContextFactory;

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Stays null if the context lookup or createSpan throws. If span is still null when the
        // block ends, the finally block turns tracing off for this call so the exit and exception
        // hooks do nothing; any exception still propagates to the caller.
        TracingSpan span = null;
        try {
            TracingPointContext tracingPointContext = tracingPointContextMap.createIfAbsent(param.getMethod(), tracingPointContextFactory);
            span = ContextManager.createSpan(tracingPointContext.getOperationName(), COMPONENT);
            // Attaching the context to the active span is what lets the returned metric processor
            // find this method's own processor when the span is later processed.
            ContextManager.getContext().setActiveSpanAttribute(tracingPointContext);
        } finally {
            if (span == null) {
                context.setTrace(false);
            }
        }
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Skipped when entry turned tracing off, so a span this interceptor did not open is not
        // finished here.
        if (context.isTrace()) {
            ContextManager.finishCurrentSpan();
        }
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // The exception is recorded on this call's span only when detail collection is enabled.
        if (context.isTrace() && ContextManager.isCollectDetail()) {
            ContextManager.currentSpan().error().log("ex", context.getException());
        }
    }

    @Override
    public MetricProcessor metricProcessor(MetricRegistry metricRegistry) {
        // Stores the registry for the factory as a side effect. The returned processor keeps no
        // per-method state and dispatches through the span attribute.
        this.metricRegistry = metricRegistry;
        return new MetricProcessor() {
            @Override
            public void processMetric(TracingContext tracingContext, TracingSpanContext spanContext) {
                // The attribute is the TracingPointContext attached in onMethodEnter. A null
                // attribute means no context was attached, and the span produces no metric here.
                TracingPointContext tracingPointContext = (TracingPointContext) spanContext.getAttribute();
                if (tracingPointContext == null) {
                    return;
                }

                tracingPointContext.getMetricProcessor().processMetric(tracingContext, spanContext);
            }
        };
    }

    @Override
    public void setEnhanceTargetClassName(final String enhanceTargetClassName) {
        this.tracingPointContextFactory = new ComputingMap.ValueFactory<Method, TracingPointContext>() {
            @Override
            public TracingPointContext create(Method method) {
                String tracingName;
                String[] tracingTags;

                // PFTracing takes precedence when both annotations are present. When it is absent,
                // the method is expected to carry Tracing instead.
                PFTracing tracing = method.getAnnotation(PFTracing.class);
                if (tracing == null) {
                    Tracing oldTracing = method.getAnnotation(Tracing.class);
                    tracingName = oldTracing.name();
                    tracingTags = oldTracing.metricTags();
                } else {
                    tracingName = tracing.name();
                    tracingTags = tracing.metricTags();
                }

                // The name is trimmed and then prefixed with the component prefix. For example,
                // with prefix P, class com.a.Svc and method save, a blank name gives
                // Pcom.a.Svc#save, while the name " order " gives Porder.
                String operationName = tracingName.trim();
                if (StringUtil.isEmpty(operationName)) {
                    operationName = COMPONENT.namePrefix() + enhanceTargetClassName + "#" + method.getName();
                } else {
                    operationName = COMPONENT.namePrefix() + operationName;
                }
                // The tag resource joins the component's tags with the annotation's tags, and also
                // keeps the class name and method it was built for.
                MetricTagResource tagResource = new TracingPointTagResource(tracingTags, COMPONENT, enhanceTargetClassName, method);


                // Each method gets its own processor, bound to its tag resource and to the
                // registry stored at this moment.
                MetricProcessor metricProcessor = new MetricProcessors.DefaultMetricProcessor(metricRegistry, tagResource);
                return new TracingPointContext(operationName, metricProcessor);
            }
        };
    }

    /**
     * Immutable per-method pair of span operation name and metric processor, attached to spans as
     * their attribute.
     */
    private static class TracingPointContext {
        private final String operationName;
        private final MetricProcessor metricProcessor;

        public TracingPointContext(String operationName, MetricProcessor metricProcessor) {
            this.operationName = operationName;
            this.metricProcessor = metricProcessor;
        }

        public String getOperationName() {
            return operationName;
        }

        public MetricProcessor getMetricProcessor() {
            return metricProcessor;
        }
    }

    /**
     * Supplies the tags for one method's metrics, rebuilding the array from the raw annotation
     * tags each time it is asked.
     */
    private static class TracingPointTagResource implements MetricTagResource {
        private static final Pattern KEY_PATTERN = Pattern.compile("^[a-z][a-z\\d_]*$");
        private static final Converter<String[], Pair<String, String>[]> tagConverter = SDKTagConverts.annoToPairs();
        private final String[] originTags;
        private final Component component;
        private final String enhanceTargetClassName;
        private final Method method;

        private TracingPointTagResource(String[] originTags, Component component, String enhanceTargetClassName, Method method) {
            this.originTags = originTags;
            this.component = component;
            this.enhanceTargetClassName = enhanceTargetClassName;
            this.method = method;
        }

        @Override
        public Pair<String, String>[] getMetricTags() {
            // Component tags come first and custom tags follow, e.g. 2 component tags and 1 custom
            // tag give an array of 3 with the custom tag at index 2. Equal keys are kept side by
            // side rather than merged.
            Pair<String, String>[] customTags = tagConverter.convert(originTags);
            Pair<String, String>[] componentTags = component.getMetricTags();
            Pair<String, String>[] ret = new Pair[componentTags.length + customTags.length];
            System.arraycopy(componentTags, 0, ret, 0, componentTags.length);
            System.arraycopy(customTags, 0, ret, componentTags.length, customTags.length);
            return ret;
        }
    }
}
