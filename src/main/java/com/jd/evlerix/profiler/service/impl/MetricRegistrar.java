/*
 * Registers the metrics of every MetricResource service in the MetricRegistry. Each resource is
 * initialized first, and only one whose initialize returns true has its metrics registered.
 * Shutdown destroys every resource that initialization collected. A failure in one resource or one
 * metric is logged and does not stop the others.
 */
package com.jd.evlerix.profiler.service.impl;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.Metric;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.metric.MetricResource;
import com.jd.evlerix.profiler.service.ProfilerContext;

import java.util.Collection;

/**
 * 注册所有的原始指标.
 *
 */
public class MetricRegistrar extends AbstractActivityService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MetricRegistrar.class);

    private Collection<MetricResource> metricResources;

    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {
        MetricRegistry metricRegistry = profilerContext.getService(MetricRegistry.class);

        metricResources = profilerContext.getAllService(MetricResource.class);
        for (MetricResource metricResource : metricResources) {
            boolean initialize = false;
            try {
                // A thrown exception leaves initialize false, so that resource's metrics are
                // skipped.
                initialize = metricResource.initialize(profilerContext);
            } catch (Exception e) {
                LOGGER.error("init metric resource error", e);
            }
            if (initialize) {
                for (Metric metric : metricResource.getMetrics()) {
                    try {
                        // A failing registration is logged and the remaining metrics are still
                        // registered.
                        metricRegistry.register(metric);
                    } catch (Exception e) {
                        LOGGER.error("register metric error. metric={}", metric, e);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public int activeOrder() {
        return 100;
    }

    @Override
    protected void doShutdown() {
        // Null if doInitialize never ran. Otherwise every collected resource is destroyed,
        // including those whose initialize failed.
        if (metricResources != null) {
            for (MetricResource metricResource : metricResources) {
                try {
                    metricResource.destroy();
                } catch (Exception e) {
                    LOGGER.warn("destroy metric resource error.", e);
                }
            }
        }
    }
}
