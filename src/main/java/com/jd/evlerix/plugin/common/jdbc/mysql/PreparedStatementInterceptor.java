/*
 * Traces each execute call on a MySQL prepared statement. onMethodEnter reads the StatementInfo
 * that CreatePrepareStatementInterceptor left on the statement, opens a span, adds detail tags
 * when detail collection is on, and sets the action ids. onMethodExit finishes the span and
 * onException marks it failed. The hooks share state only through context.setTrace: when enter
 * opens no span it turns trace off, and exit and exception then do nothing. setProfilerContext has
 * to run before the first enter, since enter uses idGenerateService.
 */
package com.jd.evlerix.plugin.common.jdbc.mysql;

import com.jd.evlerix.plugin.common.jdbc.ConnectionInfo;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.tracer.Tags;
import com.jd.evlerix.profiler.common.util.StringUtil;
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

/**
 * Opens one span per prepared statement execution, named after the database URL of the statement's
 * connection and tagged with the statement's SQL.
 */
public class PreparedStatementInterceptor implements AroundMethodInterceptor, ExtendedOriginInterceptor,
        ProfilerContextAware, AdvancedSnapshotPolicy, AdvancedMetricPolicy {

    /**
     * Used both as the span name prefix and as the marker for nested calls, so changing it changes
     * both.
     */
    private static final BuiltInComponent COMPONENT = BuiltInComponent.MYSQL;

    /**
     * Stands in for the URL when the statement carries no StatementInfo or its connection info is
     * null. The name then becomes COMPONENT.namePrefix() followed by UnknownDatabase.
     */
    private static final String UNKNOWN_DATABASE = "UnknownDatabase";

    private ProfilerContext profilerContext;

    private IdGenerateService idGenerateService;

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // An execute method called from another traced one (executeUpdate calls
        // executeLargeUpdate) runs inside the outer call's span and opens none of its own.
        if (ContextManager.currentSpanComponent() == COMPONENT) {
            // The outer call's own hooks still finish its span. Turning trace off here keeps this
            // inner exit from finishing the outer span early.
            context.setTrace(false);
            return;
        }
        TracingSpan span = null;
        try {
            ConnectionInfo connectionInfo = null;
            String sql = null;
            // Statements not created through the traced prepareStatement carry no field.
            Object field = param.getExtendedOrigin().getEvleRixField();
            // instanceof is also false for a null field, so untraced statements fall through with
            // null info and null SQL.
            if (field instanceof CreatePrepareStatementInterceptor.StatementInfo) {
                CreatePrepareStatementInterceptor.StatementInfo statementInfo = (CreatePrepareStatementInterceptor.StatementInfo) field;
                connectionInfo = statementInfo.getConnectionInfo();
                sql = statementInfo.getSql();
            }
            String url = connectionInfo == null ? null : connectionInfo.getUrl();
            String operationName = COMPONENT.namePrefix() + StringUtil.getOrDefault(url, UNKNOWN_DATABASE);
            // The intercepted method's own name, such as executeQuery. It feeds both the FQON tag
            // and the action id.
            String actionName = param.getMethod().getName();

            // From here on, span is non-null only when the span was really opened, which is what
            // the finally block tests.
            span = ContextManager.createSpan(operationName, COMPONENT);
            // An unavailable span was not opened, so nothing may be tagged or finished for it.
            if (!span.isAvailable()) {
                span = null;
                return;
            }
            // Only the tags depend on detail collection; the span and its ids are set either way.
            if (ContextManager.isCollectDetail()) {
                // Gives, for example, the placeholder followed by #executeUpdate.
                span.tag(Tags.FQON, Tags.OPERATION_NAME_PLACEHOLDER + "#" + actionName);
                if (connectionInfo != null) {
                    // Hosts, database and user are each tagged only when present, because
                    // URLParsers and setUserName may leave them null.
                    span.tag(Tags.URL, connectionInfo.getUrl());
                    if (connectionInfo.getHosts() != null) {
                        span.tag(Tags.HOST, connectionInfo.getHosts());
                    }
                    if (connectionInfo.getDatabaseName() != null) {
                        span.tag(Tags.DB_NAME, connectionInfo.getDatabaseName());
                    }
                    if (connectionInfo.getUserName() != null) {
                        span.tag(Tags.USER_NAME, connectionInfo.getUserName());
                    }
                }
                if (sql != null) {
                    span.tag(Tags.SQL, sql);
                }
            }
            // Reached only when a span was opened; idGenerateService must already be set by
            // setProfilerContext.
            ContextManager.getContext().setActiveSpanAttribute(
                    new ThirdPartActionContext(idGenerateService.operationId(operationName), idGenerateService.operationId(actionName)));
        } finally {
            // Without an opened span, exit and exception hooks must not touch the caller's span.
            if (span == null) {
                // Covers both the early return for an unavailable span and any exception thrown
                // before a span existed.
                context.setTrace(false);
            }
        }
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // True only when enter opened a span for this call, so a nested or unopened call never
        // finishes someone else's span.
        if (context.isTrace()) {
            ContextManager.finishCurrentSpan();
        }
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (context.isTrace()) {
            // Logs the thrown exception under the key ex on the span opened in enter.
            ContextManager.currentSpan().error().log("ex", context.getException());
        }
    }

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        this.profilerContext = profilerContext;
        // The service is looked up once here and reused on every call.
        this.idGenerateService = profilerContext.getService(IdGenerateService.class);
    }

    @Override
    public List<SnapshotProcessor> snapshotProcessors() {
        // Both processors are built from the context stored in setProfilerContext, so it must be
        // set first.
        return Arrays.asList(TopologySnapshotProcessor.FACTORY.create(profilerContext),
                TracePathSnapshotProcessor.FACTORY.create(profilerContext));
    }

    @Override
    public MetricProcessor metricProcessor(MetricRegistry metricRegistry) {
        return new MetricProcessors.ThirdPartTagMetricProcessor(metricRegistry, profilerContext, COMPONENT);
    }
}
