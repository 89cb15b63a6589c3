/*
 * After setJdbcUrl returns on a ComboPooledDataSource, registers four int gauges tagged with the
 * JDBC URL minus its query string. Each gauge reads the live pool every time it is sampled. The
 * enter and exception hooks do nothing. The registry comes from setProfilerContext and must be set
 * before any exit hook runs.
 */
package com.jd.evlerix.plugin.c3p0;

import com.jd.evlerix.plugin.common.dbpool.DbPoolKeyHolders;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.exception.DuplicateMetricException;
import com.jd.evlerix.profiler.metric.AbstractKeyMetric;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ProfilerContextAware;
import com.mchange.v2.c3p0.ComboPooledDataSource;

public class C3p0ComboPooledDataSourceInterceptor implements AroundMethodInterceptor, ProfilerContextAware {
    /**
     * Looked up from the profiler context once; it is null until setProfilerContext runs.
     */
    private MetricRegistry registry;

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        final ComboPooledDataSource dataSource = (ComboPooledDataSource) param.getOriginObject();
        final String dbUrl = dataSource.getJdbcUrl().split("\\?", 2)[0];
        try {
            // Every gauge carries the tag ("DBURL", url) and the same byte argument. Its value is
            // read at sample time, so later pool-size changes are reported.
            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.MAX_POOL_SIZE, (byte) 4, new Pair<String, String>
                    ("DBURL", dbUrl)) {
                @Override
                public int getValue(Object context) {
                    return dataSource.getMaxPoolSize();
                }
            });

            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.ACTIVE_CONNECTIONS, (byte) 4, new Pair<String, String>
                    ("DBURL", dbUrl)) {

                @Override
                public int getValue(Object context) {
                    // A failure to read the busy count is reported as 0 rather than breaking
                    // metric collection.
                    try {
                        return dataSource.getNumBusyConnections();
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });

            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.CURRENT_CONNECTIONS, (byte) 4, new
                    Pair<String, String>("DBURL", dbUrl)) {
                @Override
                public int getValue(Object context) {
                    try {
                        return dataSource.getNumConnections();
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });

            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.AVAILABLE_CONNECTIONS, (byte) 4, new Pair<String, String>
                    ("DBURL", dbUrl)) {
                @Override
                public int getValue(Object context) {
                    try {
                        // Available is max minus busy, floored at 0: with max 15 and busy 4 it
                        // reports 11, and if busy exceeded max it would report 0.
                        return Math.max(0, dataSource.getMaxPoolSize() - dataSource.getNumBusyConnections());
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });
        } catch (DuplicateMetricException e) {
            // already registered
        }
    }

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        this.registry = profilerContext.getService(MetricRegistry.class);
    }
}
