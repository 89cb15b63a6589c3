/*
 * Opens one JimDB span for each cluster command call and closes it on return, tagging the span
 * with the command name, client version and config id. The span name comes from the url slot of
 * the array the factory plugin attached to the cluster, or is unknowns when there is none. Ids for
 * the span name and for the upper-cased command are set as the active span attribute.
 * setProfilerContext must be called first, because it supplies the id service and the context used
 * by the snapshot and metric processors.
 */
package com.jd.evlerix.plugin.jimdb1x.interceptor;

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

public class Jimdb1SyncClientInterceptor implements AroundMethodInterceptor, ExtendedOriginInterceptor,
        AdvancedSnapshotPolicy, AdvancedMetricPolicy, ProfilerContextAware {
    private static final BuiltInComponent COMPONENT = BuiltInComponent.JIMDB;
    private static final String VERSION = "jimdb1.x";
    private ProfilerContext profilerContext;
    /**
     * Null until setProfilerContext runs; onMethodEnter dereferences it on every call.
     */
    private IdGenerateService idGenerateService;

    public Jimdb1SyncClientInterceptor() {
    }

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Upper-cases the method name. For example, a call to get yields GET, which becomes the
        // @FQON tag <ON>#GET and the input to the action's operation id.
        String actionName = param.getMethod().getName().toUpperCase();
        String[] clusterEnhanceParam = (String[]) param.getExtendedOrigin().getEvleRixField();
        String operationName;
        // When the cluster carries no array, the name becomes the prefix plus unknowns. An unset
        // url slot is concatenated as the text null.
        if (param.getExtendedOrigin().getEvleRixField() != null) {
            operationName = COMPONENT.namePrefix() + clusterEnhanceParam[1];
        } else {
            operationName = COMPONENT.namePrefix() + "unknowns";
        }
        // The span is always created, while its tags depend on whether detail collection is on.
        TracingSpan span = ContextManager.createSpan(operationName, COMPONENT);

        if (ContextManager.isCollectDetail()) {
            span.tag("@FQON", "<ON>#" + actionName);
            span.tag("version", VERSION);
            if (clusterEnhanceParam != null) {
                // Slot 0 holds the config id, and an unset id is tagged as 0.
                span.tag("config", clusterEnhanceParam[0] == null ? "0": clusterEnhanceParam[0]);
            }
        }
        // Each distinct command name gets its own action id, while the operation id follows the
        // cluster's url.
        ContextManager.getContext().setActiveSpanAttribute(new ThirdPartActionContext(
                idGenerateService.operationId(operationName), idGenerateService.operationId(actionName)));
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Ends the span created on entry for this command.
        ContextManager.finishCurrentSpan();
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Marks the current span as an error and logs the exception under the key ex. Finishing
        // the span is left to onMethodExit.
        ContextManager.currentSpan().error().log("ex", context.getException());
    }

    @Override
    public List<SnapshotProcessor> snapshotProcessors() {
        // Relies on profilerContext already being set; before that, both factories receive null.
        return Arrays.asList(TopologySnapshotProcessor.FACTORY.create(profilerContext),
                TracePathSnapshotProcessor.FACTORY.create(profilerContext));
    }

    @Override
    public MetricProcessor metricProcessor(MetricRegistry metricRegistry) {
        return new MetricProcessors.ThirdPartTagMetricProcessor(metricRegistry, profilerContext, COMPONENT);
    }

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        this.profilerContext = profilerContext;
        // Caches the id service so that onMethodEnter can generate ids without a lookup on each
        // command.
        this.idGenerateService = profilerContext.getService(IdGenerateService.class);
    }
}
