/*
 * Traces an intercepted method on an Elasticsearch request builder. onMethodEnter reads the
 * RequestContext that the constructor interceptor left on the builder, derives a cluster name and
 * action name, opens a span, and records operation ids in a ThirdPartActionContext. onMethodExit
 * and onException act on the span only when the context's trace flag is set. setProfilerContext
 * must run before onMethodEnter, because it supplies the id service and registers trackers that
 * keep the detail level and cluster-grouping flag current. The snapshot and metric policies hand
 * the framework topology, trace-path and third-party tag processors for ES spans.
 */
package com.jd.evlerix.plugin.es.v6x.interceptor;

import com.jd.evlerix.plugin.es.v6x.common.Const;
import com.jd.evlerix.plugin.es.v6x.common.RequestContext;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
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

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.ElasticsearchClient;
import org.elasticsearch.common.settings.Settings;

public class Es6ActionRequestBuilderGetInterceptor implements AroundMethodInterceptor, ExtendedOriginInterceptor,
        ProfilerContextAware, AdvancedSnapshotPolicy, AdvancedMetricPolicy {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(Es6ActionRequestBuilderGetInterceptor.class);

    private static final Component COMPONENT = BuiltInComponent.ES;

    /**
     * Kept so snapshotProcessors and metricProcessor can build processors bound to the same
     * profiler context.
     */
    private ProfilerContext profilerContext;

    private IdGenerateService idGenerateService;

    /**
     * Updated by a config tracker and 0 by default; any value above 0 adds the full request text
     * as a span tag.
     */
    private int collectDetailLevel;

    /**
     * When true, spans are named per cluster, and when false every ES call shares one name, as
     * chosen in onMethodEnter.
     */
    private boolean clusterClassify = true;

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {

        // Declared outside the try so the catch can tell whether a span was created before the
        // failure.
        TracingSpan span = null;
        try {
            String clusterName = null;
            String actionName = null;
            RequestContext requestContext = null;

            final Object evleRixField = param.getExtendedOrigin().getEvleRixField();
            // Only a RequestContext set by the constructor interceptor is used; a null or other
            // value leaves cluster, action and request unknown.
            if (evleRixField instanceof RequestContext) {
                requestContext = (RequestContext) evleRixField;
                try {
                    ElasticsearchClient client = requestContext.getClient();
                    // Only a full Client exposes settings(); any other ElasticsearchClient leaves
                    // clusterName null, which names the span UnknownEsCluster when classifying.
                    if (client instanceof Client) {
                        Settings settings = ((Client) client).settings();
                        clusterName = settings.get(Const.ES_CLUSTER_NAME);
                    }
                    actionName = requestContext.getAction().name();
                } catch (Exception e) {
                    LOGGER.warn("get Es ClusterName fault.", e);
                }
            }

            if (actionName == null) {
                actionName = "UnknownAction";
            }

            String operationName;
            if (clusterClassify) {
                // For example, with cluster.name set to c1, the operation is namePrefix() followed
                // by c1; without it, the operation is namePrefix() followed by UnknownEsCluster.
                operationName = COMPONENT.namePrefix() + (clusterName == null ? "UnknownEsCluster" : clusterName);
            } else {
                operationName = COMPONENT.namePrefix() + "ElasticSearch";
            }

            // Created before any tags are added; each tag below attaches to this span.
            span = ContextManager.createSpan(operationName, COMPONENT);
            // Tags are added only when the context asks for detail, so a span without detail
            // carries just its name and component.
            if (ContextManager.isCollectDetail()) {
                span.tag("@FQON", "<ON>/" + actionName);
                if (clusterName != null) {
                    span.tag("cn", clusterName);
                }
                if (requestContext != null) {
                    ActionRequest request = requestContext.getRequest();
                    // A level of 0, the default, leaves out request.toString(), which can be
                    // large.
                    if (collectDetailLevel > 0) {
                        span.tag("request", request.toString());
                    }
                    // Index names are tagged only for requests that target indices, rendered as in
                    // [a, b].
                    if (request instanceof IndicesRequest) {
                        span.tag("indices", Arrays.toString(((IndicesRequest) request).indices()));
                    }
                }
            }
            // Both ids come from the id service, so setProfilerContext must have run first or this
            // line throws and falls into the catch.
            ContextManager.getContext().setActiveSpanAttribute(
                    new ThirdPartActionContext(idGenerateService.operationId(operationName), idGenerateService.operationId(actionName)));

        } catch (Exception e) {
            // On any failure, the trace flag records whether a span was opened, so exit and
            // exception handling touch the current span only if this call created one.
            context.setTrace(span != null);
        }
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (context.isTrace()) {
            ContextManager.finishCurrentSpan();
        }
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (context.isTrace()) {
            // Marks the active span as failed and logs the thrown exception under the key ex.
            ContextManager.currentSpan().error().log("ex", context.getException());
        }
    }

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        this.profilerContext = profilerContext;
        //init config
        ConfigurationService configurationService = profilerContext.getService(ConfigurationService.class);
        // Registers a tracker with default 0; each config change for this key is written into
        // collectDetailLevel.
        configurationService.trackConfig(Const.ES_COLLECT_DETAIL_LEVEL, 0, new ConfigurationService.ConfigTracker<Integer>() {

            @Override
            public void update(SmartKey<Integer> key, Integer value) {
                collectDetailLevel = value;
            }
        });

        // Default true matches the field's initial value, so spans group by cluster until the
        // config turns it off.
        configurationService.trackConfig(Const.ES_CLUSTER_CLASSIFY, true, new ConfigurationService.ConfigTracker<Boolean>() {

            @Override
            public void update(SmartKey<Boolean> key, Boolean value) {
                clusterClassify = value;
            }
        });

        // Must be set before onMethodEnter runs, since the operation ids there depend on it.
        idGenerateService = profilerContext.getService(IdGenerateService.class);
    }

    @Override
    public List<SnapshotProcessor> snapshotProcessors() {
        // Both processors are built with the stored profiler context, so they see the same
        // services as the interceptor.
        return Arrays.asList(
                TopologySnapshotProcessor.FACTORY.create(profilerContext),
                TracePathSnapshotProcessor.FACTORY.create(profilerContext)
        );
    }

    @Override
    public MetricProcessor metricProcessor(MetricRegistry metricRegistry) {
        // Metrics are tagged under the ES component, the same component the spans use.
        return new MetricProcessors.ThirdPartTagMetricProcessor(metricRegistry, profilerContext, COMPONENT);
    }

}
