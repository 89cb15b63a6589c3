/*
 * Registers four gauge metrics for an Apache Commons DBCP2 BasicDataSource after its intercepted
 * method returns normally: maximum pool size, active connections, current connections and
 * available connections. Each gauge is tagged with the JDBC URL minus its query string. The
 * registry comes from setProfilerContext, which must run before onMethodExit. Each gauge keeps a
 * reference to the data source and reads it again whenever it is sampled, so the values follow the
 * pool after registration. If the registry reports a duplicate metric, the remaining registrations
 * are skipped and a warning is logged.
 */
package com.jd.evlerix.plugin.dbcp2;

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

import org.apache.commons.dbcp2.BasicDataSource;

public class Dbcp2BasicDataSourceInterceptor implements AroundMethodInterceptor, ProfilerContextAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(Dbcp2BasicDataSourceInterceptor.class);
    /**
     * Set only by setProfilerContext; onMethodExit dereferences it without a null check.
     */
    private MetricRegistry registry;

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Only a call that completed normally leads to metric registration.
        if (context.getException() != null) {
            return;
        }
        BasicDataSource ds = (BasicDataSource) param.getOriginObject();
        final String dbUrl = ds.getUrl().split("\\?", 2)[0];
        try {
            // Registration order matters: a DuplicateMetricException on any gauge skips the ones
            // after it.
            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.MAX_POOL_SIZE, (byte) 4, new Pair<String, String>("DBURL", dbUrl)) {
                @Override
                public int getValue(Object context) {
                    return ds.getMaxTotal();
                }
            });
            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.ACTIVE_CONNECTIONS, (byte) 4, new Pair<String, String>("DBURL", dbUrl)) {
                @Override
                public int getValue(Object context) {
                    // A failure reading pool state yields 0 instead of propagating into whoever
                    // samples the gauge.
                    try {
                        return ds.getNumActive();
                    } catch (Exception ex) {
                    }
                    return 0;
                }
            });
            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.CURRENT_CONNECTIONS, (byte) 4, new Pair<String, String>("DBURL", dbUrl)) {
                @Override
                public int getValue(Object context) {
                    try {
                        // Idle plus active, capped at maxTotal; for example idle 3, active 8 and
                        // max 10 gives min(11, 10) = 10.
                        return Math.min(ds.getNumIdle() + ds.getNumActive(), ds.getMaxTotal());
                    } catch (Exception ex) {
                    }
                    return 0;
                }
            });
            registry.register(new AbstractKeyMetric.Int(DbPoolKeyHolders.AVAILABLE_CONNECTIONS, (byte) 4, new Pair<String, String>("DBURL", dbUrl)) {
                @Override
                public int getValue(Object context) {
                    try {
                        // Remaining headroom, floored at zero; for example max 10 and active 12
                        // gives max(-2, 0) = 0.
                        return Math.max(ds.getMaxTotal() - ds.getNumActive(), 0);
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
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        // Looked up once here and reused for every later registration.
        registry = profilerContext.getService(MetricRegistry.class);
    }
}
