/*
 * Runs after a HikariPool is constructed and registers its gauges with the metric registry from
 * the profiler context. The registry must be injected through setProfilerContext before any pool
 * is built. Each gauge is an anonymous metric whose getValue reads the live pool on every
 * collection, except the maximum size, which is fixed when the pool is constructed.
 */
package com.jd.evlerix.plugin.hikaricp.interceptor;

import com.jd.evlerix.plugin.common.dbpool.DbPoolKeyHolders;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.exception.DuplicateMetricException;
import com.jd.evlerix.profiler.metric.AbstractKeyMetric;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ConstructorInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ProfilerContextAware;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.pool.HikariPool;

/**
 * Registers four gauges per pool, all keyed by the JDBC URL without its query string,
 * or by the pool name when the pool is configured without a JDBC URL.
 */
public class HikariPoolInterceptor implements ConstructorInterceptor, ProfilerContextAware {

    /**
     * Set once by setProfilerContext; onConstructed depends on it being set first.
     */
    private MetricRegistry registry;

    @Override
    public void onConstructed(InterceptorParam.ConstructorInterParam param) {

        final HikariPool hikariPool = (HikariPool) param.getOriginObject();
        // Captured once at construction, so later changes to the config's maximum are not seen by
        // the max or available gauges.
        final int max = ((HikariConfig)param.getOriginArgs(0)).getMaximumPoolSize();
        String dbUrl = ((HikariConfig)param.getOriginArgs(0)).getJdbcUrl();
        if (dbUrl == null) {
            // String.valueOf turns a null pool name into the text "null", so the key is never
            // null.
            dbUrl = String.valueOf(((HikariConfig)param.getOriginArgs(0)).getPoolName());
        }

        dbUrl = dbUrl.split("\\?",2)[0];

        try {
            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.MAX_POOL_SIZE,(byte)4, new Pair<String,String>("DBURL",dbUrl)) {
                @Override
                public int getValue(Object context) {
                    return max;
                }
            });
            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.ACTIVE_CONNECTIONS,(byte)4, new Pair<String,String>("DBURL",dbUrl)) {
                @Override
                public int getValue(Object context) {
                    return hikariPool.getActiveConnections();
                }
            });
            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.CURRENT_CONNECTIONS,(byte)4, new Pair<String,String>("DBURL",dbUrl)) {
                @Override
                public int getValue(Object context) {
                    return hikariPool.getTotalConnections();
                }
            });
            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.AVAILABLE_CONNECTIONS,(byte)4, new Pair<String,String>("DBURL",dbUrl)) {
                @Override
                public int getValue(Object context) {
                    // Counts free slots as the configured maximum minus active connections. For
                    // example, max 10 and 3 active gives 7, which covers idle connections and ones
                    // not yet opened. The result is clamped at 0.
                    return Math.max(0, max - hikariPool.getActiveConnections());//可用资源或处于未激活状态的资源
                }
            });

        } catch (DuplicateMetricException e) {
            // ignore
        }
    }

    @Override
    public void setProfilerContext(ProfilerContext context) {
        // The registry is looked up once and kept for every later pool construction handled by
        // this instance.
        this.registry = context.getService(MetricRegistry.class);
    }
}
