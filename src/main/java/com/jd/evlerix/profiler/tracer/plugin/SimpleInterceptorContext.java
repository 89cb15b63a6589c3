/*
 * Holds one interceptor together with the metric and snapshot processors set on it afterwards, and
 * finds the interceptor's InterceptorClassLoader. The interceptor is fixed at construction, while
 * both processor getters return null until their setters are called.
 */
package com.jd.evlerix.profiler.tracer.plugin;

import com.jd.evlerix.profiler.load.InterceptorClassLoader;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.EvleRixInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.SnapshotProcessor;

import java.util.List;

public class SimpleInterceptorContext<T extends EvleRixInterceptor> implements InterceptorContext<T>{
    
    private final T interceptor;
    
    private MetricProcessor metricProcessor;
    
    private List<SnapshotProcessor> snapshotProcessors;
    
    public SimpleInterceptorContext(T interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public T getInterceptor() {
        return interceptor;
    }

    @Override
    public MetricProcessor getMetricProcessor() {
        return metricProcessor;
    }
    
    public void setMetricProcessor(MetricProcessor metricProcessor) {
        this.metricProcessor = metricProcessor;
    }

    @Override
    public List<SnapshotProcessor> getSnapshotProcessors() {
        return snapshotProcessors;
    }
    
    /**
     * Unlike setMetricProcessor, returns this context so the call can be chained.
     */
    public InterceptorContext<T> setSnapshotProcessors(List<SnapshotProcessor> snapshotProcessors) {
        this.snapshotProcessors = snapshotProcessors;
        
        return this;
    }
    
    @Override
    public InterceptorClassLoader getClassLoader() {
        // The defining loader is returned only if it is an InterceptorClassLoader. Any other
        // loader, including the bootstrap loader reported as null, yields null.
        ClassLoader classLoader = interceptor.getClass().getClassLoader();
        if(classLoader instanceof InterceptorClassLoader){
            return (InterceptorClassLoader)classLoader;
        }
        
        return null;
    }

}
