/*
 * Registers the same four pool gauges for an Alibaba Druid DruidDataSource, but on entry to the
 * intercepted method rather than on exit. It skips data sources that already report their MBean as
 * registered. Druid's maxActive serves as the pool limit and its poolingCount as the idle count.
 * The registry is injected through setProfilerContext before any entry call. A duplicate metric
 * stops the remaining registrations and logs a warning.
 */
package com.jd.evlerix.plugin.druid.v1;

import com.alibaba.druid.pool.DruidDataSource;
import com.jd.evlerix.plugin.common.dbpool.DbPoolKeyHolders;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.exception.DuplicateMetricException;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.AbstractKeyMetric;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ProfilerContextAware;

public class DruidDataSourceInterceptor implements AroundMethodInterceptor, ProfilerContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(DruidDataSourceInterceptor.class);
    /**
     * Set only by setProfilerContext; onMethodEnter uses it without a null check.
     */
    private MetricRegistry registry;

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        final DruidDataSource ds = (DruidDataSource) param.getOriginObject();
        // Returns early when the data source says its MBean is already registered, so metrics are
        // only registered while that flag is still false.
        if (ds.isMbeanRegistered()) {
            return;
        }
        final String dbUrl = ds.getUrl().split("\\?", 2)[0];
        try {
            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.MAX_POOL_SIZE, (byte) 4, new Pair<String, String>("DBURL", dbUrl)) {
                @Override
                public int getValue(Object context) {
                    return ds.getMaxActive();
                }
            });
            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.ACTIVE_CONNECTIONS, (byte) 4, new Pair<String, String>("DBURL", dbUrl)) {
                @Override
                public int getValue(Object context) {
                    try {
                        // Read errors produce 0 so that gauge sampling does not throw.
                        return ds.getActiveCount();
                    } catch (Exception ex) {
                    }
                    return 0;
                }
            });
            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.CURRENT_CONNECTIONS, (byte) 4, new Pair<String, String>("DBURL", dbUrl)) {
                @Override
                public int getValue(Object context) {
                    try {
                        // Pooled idle plus active, capped at maxActive; for example pooling 5,
                        // active 7 and max 10 gives 10.
                        return Math.min(ds.getPoolingCount() + ds.getActiveCount(), ds.getMaxActive());
                    } catch (Exception ex) {
                    }
                    return 0;
                }
            });
            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.AVAILABLE_CONNECTIONS, (byte) 4, new Pair<String, String>("DBURL", dbUrl)) {
                @Override
                public int getValue(Object context) {
                    try {
                        // Headroom floored at zero; for example max 8 and active 3 gives 5, while
                        // active 9 gives 0.
                        return Math.max(ds.getMaxActive() - ds.getActiveCount(), 0);
                    } catch (Exception ex) {
                    }
                    return 0;
                }
            });
        } catch (DuplicateMetricException de) {
            LOGGER.warn("register dbcp DataSource metric fault. metric already registered. DataSource={}", dbUrl);
        }
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        registry = profilerContext.getService(MetricRegistry.class);

    }
}
