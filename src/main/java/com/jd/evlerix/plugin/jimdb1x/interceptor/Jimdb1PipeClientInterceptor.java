/*
 * Traces each flushAndReturnAll call on a pipeline client as one JimDB span, and supplies the
 * snapshot and metric processors used for it. The constructor hook copies the string array from
 * the Cluster passed in. On method entry that array gives the span name from its url slot and a
 * config tag from its id slot. Ids for the name and the action are then set on the active span.
 * Exit finishes the span, and an exception marks it as an error. setProfilerContext must run
 * before any method entry, because the id service it caches is used there.
 */
package com.jd.evlerix.plugin.jimdb1x.interceptor;

import com.jd.jim.cli.Cluster;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.IdGenerateService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.ThirdPartActionContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedMetricPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedSnapshotPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ConstructorInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginClass;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessors;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ProfilerContextAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.SnapshotProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.TopologySnapshotProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.TracePathSnapshotProcessor;

import java.util.Arrays;
import java.util.List;

public class Jimdb1PipeClientInterceptor implements AroundMethodInterceptor, ConstructorInterceptor,
        ExtendedOriginInterceptor, AdvancedSnapshotPolicy, AdvancedMetricPolicy, ProfilerContextAware {
    /**
     * The component supplies the span name prefix and is also passed to span creation and to the
     * metric processor.
     */
    private static final BuiltInComponent COMPONENT = BuiltInComponent.JIMDB;
    private static final String ACTION_NAME = "flushAndReturnAll";
    private static final String VERSION = "jimdb1.x";
    /**
     * Both fields are set by setProfilerContext, and idGenerateService stays null until then.
     */
    private ProfilerContext profilerContext;
    private IdGenerateService idGenerateService;

    public Jimdb1PipeClientInterceptor() {
    }

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {

        // The array is null when the Cluster given to the constructor carried none.
        String[] clusterEnhanceParam = (String[]) param.getExtendedOrigin().getEvleRixField();
        String operationName;
        if (clusterEnhanceParam != null) {
            // For example, a url slot holding u gives the prefix followed by u. An unset url slot
            // is concatenated as the text null.
            operationName = COMPONENT.namePrefix() + clusterEnhanceParam[1];
        } else {
            operationName = COMPONENT.namePrefix() + "unknowns";
        }
        // The span is created whether or not detail collection is on; only its tags depend on that
        // setting.
        TracingSpan span = ContextManager.createSpan(operationName, COMPONENT);

        if (ContextManager.isCollectDetail()) {
            span.tag("@FQON", "<ON>#" + ACTION_NAME);
            span.tag("version", VERSION);
            if (clusterEnhanceParam != null) {
                // An unset config id is tagged as 0 instead of being left out.
                span.tag("config", clusterEnhanceParam[0] == null ? "0": clusterEnhanceParam[0]);
            }
        }

        // Attaches ids generated from the operation name and from the fixed action name to the
        // active span.
        ContextManager.getContext().setActiveSpanAttribute(new ThirdPartActionContext(
                idGenerateService.operationId(operationName), idGenerateService.operationId(ACTION_NAME)));
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Ends the span created in onMethodEnter.
        ContextManager.finishCurrentSpan();
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Flags the current span as failed and logs the thrown exception under the key ex. It does
        // not finish the span itself.
        ContextManager.currentSpan().error().log("ex", context.getException());
    }

    @Override
    public void onConstructed(InterceptorParam.ConstructorInterParam param) {
        // The cast relies on the plugin matching only one-argument constructors that take a
        // Cluster. A Cluster not woven by the factory plugin leaves this client's field unset,
        // which later yields the unknowns name.
        Cluster c = (Cluster) param.getOriginArgs()[0];
        if (c instanceof ExtendedOriginClass) {
            param.getOrigin().setEvleRixField(((ExtendedOriginClass) c).getEvleRixField());
        }
    }

    @Override
    public List<SnapshotProcessor> snapshotProcessors() {
        // Both processors are built from the context cached by setProfilerContext, so that method
        // must have been called first.
        return Arrays.asList(TopologySnapshotProcessor.FACTORY.create(profilerContext),
                TracePathSnapshotProcessor.FACTORY.create(profilerContext));
    }

    @Override
    public MetricProcessor metricProcessor(MetricRegistry metricRegistry) {
        // The component lets the processor attribute metrics to JimDB third-party calls.
        return new MetricProcessors.ThirdPartTagMetricProcessor(metricRegistry, profilerContext, COMPONENT);
    }

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        this.profilerContext = profilerContext;
        // Looks up the id service once here, so each traced call does not repeat the lookup.
        this.idGenerateService = profilerContext.getService(IdGenerateService.class);
    }
}
