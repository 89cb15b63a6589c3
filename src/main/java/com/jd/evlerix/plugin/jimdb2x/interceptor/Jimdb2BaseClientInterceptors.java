/*
 * Traces commands sent through the shard client. The constructor hook copies the config id and URL
 * from the client's user parameters onto the client instance, and both execute hooks read them
 * back to name spans. The synchronous hook wraps the call in a span and marks the command with a
 * no-op reference, which the asynchronous hook and the completion interceptor treat as already
 * handled. The asynchronous hook stores either a context snapshot carrying a Jimdb2AsyncContext,
 * or that context alone, on the command for Jimdb2JimCommandInterceptor to pick up on completion.
 */
package com.jd.evlerix.plugin.jimdb2x.interceptor;

import com.jd.jim.cli.DefaultUserParam;
import com.jd.jim.cli.UserParam;
import com.jd.jim.cli.core.JimContext;
import com.jd.jim.cli.protocol.JimCommand;
import com.jd.evlerix.plugin.jimdb2x.Jimdb2AsyncContext;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.util.SystemClock;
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
import java.util.concurrent.atomic.AtomicReference;

public class Jimdb2BaseClientInterceptors {

    private static final BuiltInComponent COMPONENT    = BuiltInComponent.JIMDB;
    private static final String           VERSION      = "jimdb2.x";
    /**
     * Shared marker placed on commands traced synchronously; it wraps ContextSnapshot.NOOP, the
     * value the completion interceptor compares against so that it skips these commands.
     */
    private static final AtomicReference  NOOP = new AtomicReference(ContextSnapshot.NOOP);

    public static class BaseClientConstructorInterceptor implements ConstructorInterceptor, ExtendedOriginInterceptor {
        @Override
        public void onConstructed(InterceptorParam.ConstructorInterParam param) {
            JimContext jimContext = (JimContext) param.getOriginArgs(1);// JimContext 在第二个参数位置
            UserParam contextUserParam = jimContext.getUserParam();
            // Only DefaultUserParam exposes a config id and URL; for other types nothing is
            // stored, and the execute hooks fall back to the name unknowns.
            if ((Object) contextUserParam instanceof DefaultUserParam) {
                DefaultUserParam userParam = (DefaultUserParam) (Object) contextUserParam;
                // Order matters: index 0 is the config id and index 1 the URL, and both execute
                // hooks read the array by these positions.
                String[] evlerixFiled = new String[]{userParam.getConfigId(), userParam.getJimUrl()};
                param.getOrigin().setEvleRixField(evlerixFiled);
            }
        }
    }


    /**
     * Opens a span on syncExecute entry and finishes it on exit, so the call is timed where it
     * runs; setProfilerContext must have run before the first call because onMethodEnter uses the
     * id service.
     */
    public static class SyncCommanderInterceptor implements AroundMethodInterceptor, ExtendedOriginInterceptor, AdvancedSnapshotPolicy, AdvancedMetricPolicy, ProfilerContextAware {

        private ProfilerContext   profilerContext;

        private IdGenerateService idGenerateService;

        @Override
        public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
            String[] clusterEnhanceParam = (String[]) param.getExtendedOrigin().getEvleRixField();
            String operationName;
            // Example: a client built with URL u gets the operation name COMPONENT.namePrefix()
            // followed by u; without the array, the suffix is unknowns.
            if (clusterEnhanceParam != null) {
                operationName =  COMPONENT.namePrefix() + clusterEnhanceParam[1];
            } else {
                operationName =  COMPONENT.namePrefix() + "unknowns";
            }


            // 将命令标记为同步请求（NOOP），异步拦截器和完成回调据此跳过该命令
            ExtendedOriginClass.Tools.setField(param.getOriginArgs(0), NOOP);

            // This span becomes the current one, which onMethodExit finishes through
            // finishCurrentSpan and onException flags through currentSpan.
            TracingSpan span = ContextManager.createSpan(operationName, COMPONENT);

            String actionName = ((JimCommand) param.getOriginArgs(0)).getType().name();

            // Tags are added only when detail collection is on, and the config tag is skipped when
            // the client carried no identifiers.
            if (ContextManager.isCollectDetail()) {
                span.tag("@FQON", "<ON>#" + actionName);
                span.tag("version", VERSION);
                if (clusterEnhanceParam != null) {
                    span.tag("config", clusterEnhanceParam[0]);
                }
            }

            // Ids for both the operation name and the command type are registered on every call,
            // whether or not detail collection is on.
            ContextManager.getContext()
                    .setActiveSpanAttribute(new ThirdPartActionContext(idGenerateService.operationId(operationName),
                            idGenerateService.operationId(actionName)));
        }

        @Override
        public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
            ContextManager.finishCurrentSpan();
        }

        @Override
        public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
            ContextManager.currentSpan().error().log("ex", context.getException());
        }

        @Override
        public List<SnapshotProcessor> snapshotProcessors() {
            return Arrays.asList(TopologySnapshotProcessor.FACTORY.create(profilerContext),
                    TracePathSnapshotProcessor.FACTORY.create(profilerContext));
        }

        @Override
        public MetricProcessor metricProcessor(MetricRegistry metricRegistry) {
            return new MetricProcessors.ThirdPartTagMetricProcessor(metricRegistry, profilerContext, COMPONENT);
        }

        /**
         * Keeps the context for the snapshot and metric processors, and caches the id generation
         * service used on each method entry.
         */
        @Override
        public void setProfilerContext(ProfilerContext profilerContext) {
            this.profilerContext = profilerContext;
            this.idGenerateService = profilerContext.getService(IdGenerateService.class);
        }
    }

    /**
     * Records the submit time and trace context of an asynchronous command; exit and exception do
     * nothing here because the span is produced by the completion interceptor.
     */
    public static class AsyncCommanderInterceptor implements AroundMethodInterceptor, ExtendedOriginInterceptor {

        @Override
        public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
            // A command that already carries a value, such as the marker set by the synchronous
            // hook, is left untouched, so it is not traced a second time here.
            if (ExtendedOriginClass.Tools.getField(param.getOriginArgs(0)) != null) {
                return;
            }

            String[] clusterEnhanceParam = (String[]) param.getExtendedOrigin().getEvleRixField();
            Jimdb2AsyncContext asyncContext;
            if (clusterEnhanceParam != null) {
                // The constructor stored [configId, url], so the indices swap when mapped onto the
                // (jimUrl, configId) constructor; the start time taken here lets the completion
                // span cover the wait from submit onward.
                asyncContext = new Jimdb2AsyncContext(clusterEnhanceParam[1], clusterEnhanceParam[0], SystemClock.nanoTime());
            } else {
                asyncContext = new Jimdb2AsyncContext("unknowns", null, SystemClock.nanoTime());
            }

            ContextSnapshot snapshot = ContextManager.snapshot();
            Object arg = param.getOriginArgs(0);

            // Taken back by Jimdb2JimCommandInterceptor when the command completes. Without an
            // active trace the command keeps its async context alone, and completion resumes
            // ContextSnapshot.HEADER with it.
            if (snapshot != null) {
                snapshot.setAttachment(asyncContext);
            }
            ExtendedOriginClass.Tools.trySetAtomicField(arg, snapshot != null ? snapshot : asyncContext);
        }

        @Override
        public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        }

        @Override
        public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {

        }
    }
}
