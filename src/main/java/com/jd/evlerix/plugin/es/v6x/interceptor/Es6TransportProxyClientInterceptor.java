/*
 * Traces calls through an intercepted Elasticsearch transport proxy client and is marked
 * deprecated. onConstructed stores the client's first constructor argument in a one-element array
 * on the client. onMethodEnter later reads a Settings object from that array for the cluster name,
 * takes the action and request from the call's first two arguments, opens a span, and records
 * operation ids. onMethodExit and onException act only when the trace flag was set after span
 * creation. setProfilerContext must run first, to supply the id service and start tracking the
 * detail level and cluster-grouping settings.
 */
package com.jd.evlerix.plugin.es.v6x.interceptor;

import com.jd.evlerix.plugin.es.v6x.common.Const;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.ConfigurationService;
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
import com.jd.evlerix.profiler.utils.SmartKey;

import java.util.Arrays;
import java.util.List;

import org.elasticsearch.action.Action;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.common.settings.Settings;

@Deprecated
public class Es6TransportProxyClientInterceptor implements AroundMethodInterceptor, ConstructorInterceptor, ExtendedOriginInterceptor,
        ProfilerContextAware, AdvancedSnapshotPolicy, AdvancedMetricPolicy {

    private static final BuiltInComponent COMPONENT = BuiltInComponent.ES;

    private ProfilerContext profilerContext;

    private IdGenerateService idGenerateService;

    private int collectDetailLevel;

    /**
     * Updated by a config tracker; when false, every call is named with the shared ElasticSearch
     * suffix instead of the cluster name.
     */
    private boolean clusterClassify = true;

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        this.profilerContext = profilerContext;
        //init config
        ConfigurationService configurationService = profilerContext.getService(ConfigurationService.class);
        // Tracks the detail level with default 0, so request text stays out of spans unless config
        // raises it.
        configurationService.trackConfig(Const.ES_COLLECT_DETAIL_LEVEL, 0, new ConfigurationService.ConfigTracker<Integer>() {

            @Override
            public void update(SmartKey<Integer> key, Integer value) {
                collectDetailLevel = value;
            }
        });

        // Tracks cluster grouping with default true, the same as the field's initial value.
        configurationService.trackConfig(Const.ES_CLUSTER_CLASSIFY, true, new ConfigurationService.ConfigTracker<Boolean>() {

            @Override
            public void update(SmartKey<Boolean> key, Boolean value) {
                clusterClassify = value;
            }
        });

        // Needed by onMethodEnter for operation ids, so this method must be called before any
        // traced call.
        idGenerateService = profilerContext.getService(IdGenerateService.class);
    }

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Stays off until this call's span exists, so a throw before it leaves the caller's span
        // alone.
        context.setTrace(false);
        String clusterName = null;
        Object[] evleRixField = (Object[]) param.getExtendedOrigin().getEvleRixField();
        // A missing or empty array leaves clusterName null; element 0 is cast to Settings as
        // stored by onConstructed.
        if (evleRixField != null && evleRixField.length >= 1) {
            Settings settings = (Settings) evleRixField[0];
            clusterName = settings.get(Const.ES_CLUSTER_NAME);
        }

        // Argument 0 of the intercepted method is taken as the Action; its name becomes the detail
        // operation.
        Action action = (Action) param.getOriginArgs(0);
        String actionName = action.name();

        String operationName;
        // For example, with cluster.name set to c1, the operation is namePrefix() followed by c1;
        // a null name gives UnknownEsCluster.
        if (clusterClassify) {
            operationName = COMPONENT.namePrefix() + (clusterName == null ? "UnknownEsCluster" : clusterName);
        } else {
            operationName = COMPONENT.namePrefix() + "ElasticSearch";
        }

        // From here on a span exists, so the trace flag is switched on right after creation.
        TracingSpan span = ContextManager.createSpan(operationName, COMPONENT);
        context.setTrace(true);
        if (ContextManager.isCollectDetail()) {
            // Argument 1 is read only when detail is collected, and is used for the request text
            // and index tags.
            ActionRequest request = (ActionRequest) param.getOriginArgs(1);
            span.tag("@FQON", "<ON>/" + actionName);
            if (clusterName != null) {
                span.tag("cn", clusterName);
            }
            // Any positive level adds the request's toString output; at 0 it is left out.
            if (collectDetailLevel > 0) {
                span.tag("request", request.toString());
            }
            if (request instanceof IndicesRequest) {
                span.tag("indices", Arrays.toString(((IndicesRequest) request).indices()));
            }
        }
        // Stores ids for the operation name and action name on the active span for the metric and
        // snapshot processors.
        ContextManager.getContext().setActiveSpanAttribute(
                new ThirdPartActionContext(idGenerateService.operationId(operationName), idGenerateService.operationId(actionName)));
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // A span is finished only when onMethodEnter created one.
        if (context.isTrace()) {
            ContextManager.finishCurrentSpan();
        }
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Only when a span was opened, the current span is marked as an error and the exception is
        // logged under ex.
        if (context.isTrace()) {
            ContextManager.currentSpan().error().log("ex", context.getException());
        }
    }

    @Override
    public void onConstructed(InterceptorParam.ConstructorInterParam param) {
        // The array is what onMethodEnter checks for null and length before reading element 0.
        ExtendedOriginClass origin = param.getOrigin();
        // keep the first constructor argument (the client Settings) for reading the cluster name later
        origin.setEvleRixField(new Object[]{param.getOriginArgs(0)});
    }

    @Override
    public List<SnapshotProcessor> snapshotProcessors() {
        // Each call builds new topology and trace-path processors bound to the stored profiler
        // context.
        return Arrays.asList(
                TopologySnapshotProcessor.FACTORY.create(profilerContext),
                TracePathSnapshotProcessor.FACTORY.create(profilerContext)
        );
    }

    @Override
    public MetricProcessor metricProcessor(MetricRegistry metricRegistry) {
        // Tags third-party metrics with the ES component so they line up with the spans created
        // above.
        return new MetricProcessors.ThirdPartTagMetricProcessor(metricRegistry, profilerContext, COMPONENT);
    }
}
