/*
 * Closes the span for a command issued through asyncExecute once its complete method returns. The
 * value that AsyncCommanderInterceptor parked on the command is read back with takeAtomicField. A
 * snapshot is resumed directly, while a bare Jimdb2AsyncContext means no trace was active, so a
 * new span starts from ContextSnapshot.HEADER. The span is backdated to the submit time held in
 * the async context, tagged when detail is collected, flagged on a command error and finished
 * before the hook returns.
 */
package com.jd.evlerix.plugin.jimdb2x.interceptor;

import com.jd.jim.cli.protocol.CommandOutput;
import com.jd.jim.cli.protocol.JimCommand;
import com.jd.evlerix.plugin.jimdb2x.Jimdb2AsyncContext;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.IdGenerateService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.ContextSnapshot;
import com.jd.evlerix.profiler.tracer.context.ThirdPartActionContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedMetricPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedSnapshotPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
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

public class Jimdb2JimCommandInterceptor implements AroundMethodInterceptor, ExtendedOriginInterceptor, AdvancedSnapshotPolicy, AdvancedMetricPolicy, ProfilerContextAware {

    private static final BuiltInComponent COMPONENT = BuiltInComponent.JIMDB;
    private static final String           VERSION   = "jimdb2.x";

    private ProfilerContext   profilerContext;

    private IdGenerateService idGenerateService;

    /**
     * Nothing is needed before complete runs; all work happens on exit.
     */
    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Null means asyncExecute never attached a snapshot. NOOP means the synchronous
        // interceptor already traced this command.
        // A command issued outside a trace holds its Jimdb2AsyncContext alone; it starts at HEADER.
        Object field = ExtendedOriginClass.Tools.takeAtomicField(param.getOrigin());
        // Example: for a field that holds only a context, the snapshot becomes HEADER; for a
        // snapshot field, it is that snapshot itself, which may be NOOP or null.
        ContextSnapshot snapshot = field instanceof Jimdb2AsyncContext ? ContextSnapshot.HEADER : (ContextSnapshot) field;
        if (snapshot != null && snapshot != ContextSnapshot.NOOP) {
            // The async context set by AsyncCommanderInterceptor, on the snapshot or on its own.
            Jimdb2AsyncContext asyncContext = (Jimdb2AsyncContext) (field instanceof Jimdb2AsyncContext ? field : snapshot.getAttachment());
            // The span name uses the stored URL, or unknowns when the client had no identifiers,
            // matching the name the synchronous hook gives.
            String operationName =  COMPONENT.namePrefix() + asyncContext.getJimUrl();
            // Setting the start nano from the submit time makes the span cover the whole
            // asynchronous wait: a command submitted at 1,000 ns and completed at 9,000 ns gets a
            // span starting at 1,000 rather than 9,000.
            TracingSpan span = ContextManager.resume(snapshot, operationName, COMPONENT).setStartNano(asyncContext.getStartNano());

            if (ContextManager.isCollectDetail()) {
                String actionName = ((JimCommand) param.getOrigin()).getType().name();
                span.tag("@FQON", "<ON>#" + actionName);
                span.tag("version", VERSION);

                // Null when the client carried no identifiers or no config id, in which case the
                // config tag is omitted.
                String configId = asyncContext.getConfigId();
                if (configId != null) {
                    span.tag("config", configId);
                }

                // Unlike the synchronous path, the action ids are registered only when details are
                // collected.
                ContextManager.getContext().setActiveSpanAttribute(new ThirdPartActionContext(idGenerateService.operationId(operationName), idGenerateService.operationId(actionName)));
            }

            // A failed command still gets its span finished, and the output's error is logged on
            // the span first.
            CommandOutput output = ((JimCommand) param.getOrigin()).getOutput();
            if (output.hasError()) {
                span.error().log("ex", output.getError());
            }

            ContextManager.finishCurrentSpan();
        }
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }

    /**
     * Must run before any completion is traced, since the exit hook uses the cached id service.
     */
    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        this.profilerContext = profilerContext;
        this.idGenerateService = profilerContext.getService(IdGenerateService.class);
    }

    @Override
    public MetricProcessor metricProcessor(MetricRegistry metricRegistry) {
        return new MetricProcessors.ThirdPartTagMetricProcessor(metricRegistry, profilerContext, COMPONENT);
    }

    @Override
    public List<SnapshotProcessor> snapshotProcessors() {
        return Arrays.asList(TopologySnapshotProcessor.FACTORY.create(profilerContext), TracePathSnapshotProcessor.FACTORY.create(profilerContext));
    }
}
