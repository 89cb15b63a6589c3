/*
 * Records method execution into histograms for methods that carry PFTimed.
 * setEnhanceTargetClassName builds a factory that reads the annotation's name and tags, defaults
 * the name to the target class plus the method name, and obtains a tagged histogram from the
 * shared registry. onMethodEnter fetches or lazily creates the histogram for the Method and starts
 * a watcher, storing it as parameter 0 of the interceptor context. onMethodExit closes that
 * watcher and onException calls fault on it, so the enter hook has to run first for each call.
 */
package com.jd.evlerix.plugin.sdk.metric.interceptor;

import com.jd.evlerix.plugin.sdk.util.SDKTagConverts;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.sdk.EvlerixContext;
import com.jd.evlerix.profiler.sdk.metric.Histogram;
import com.jd.evlerix.profiler.sdk.metric.MethodExecutionWatcher;
import com.jd.evlerix.profiler.sdk.metric.PFTimed;
import com.jd.evlerix.profiler.sdk.metric.EvlerixMetricRegistry;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.EnhanceTargetAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.utils.ComputingMap;
import com.jd.evlerix.profiler.utils.Converter;
import com.jd.evlerix.profiler.utils.SmartMap;

import java.lang.reflect.Method;

public class TimedAnnotationInterceptor implements AroundMethodInterceptor, EnhanceTargetAware {

    /**
     * Holds one histogram per Method, built on first interception and reused for every later call.
     */
    private final
    ComputingMap<Method, Histogram> histogramComputingMap = new SmartMap<Method, Histogram>();
    private final EvlerixMetricRegistry metricRegistry;
    private final Converter<String[], String[]> CONVERTER_OF_ANNO_TAG_KEYS = SDKTagConverts.annoToTagKeys();
    private final Converter<String[], String[]> CONVERTER_OF_ANNO_TAG_VALUES = SDKTagConverts.annoToTagValues();

    public TimedAnnotationInterceptor() {
        this.metricRegistry = EvlerixContext.getInstance().metricRegistry();
    }

    /**
     * Assigned by setEnhanceTargetClassName. It is handed to createIfAbsent, so it needs to be set
     * before onMethodEnter first runs.
     */
    private ComputingMap.ValueFactory<Method, Histogram> valueFactory;
    private Component COMPONENT = BuiltInComponent.LOCAL_SPAN;

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        Histogram histogram = histogramComputingMap.createIfAbsent(param.getMethod(), valueFactory);
        // The watcher belongs to one call, so it goes into that call's context rather than into a
        // field of this shared interceptor. Both later hooks read it back at index 0.
        context.setParam(new Object[]{histogram.watcher()});
    }

    /**
     * Relies on onMethodEnter having stored the watcher at index 0, and closes it when the method
     * returns normally.
     */
    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        ((MethodExecutionWatcher) context.getParam(0)).close();
    }

    /**
     * Uses the same watcher stored at index 0 by onMethodEnter and calls fault on it instead of
     * close.
     */
    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        ((MethodExecutionWatcher) context.getParam(0)).fault();
    }

    @Override
    public void setEnhanceTargetClassName(final String enhanceTargetClassName) {
        this.valueFactory = new ComputingMap.ValueFactory<Method, Histogram>() {

            @Override
            public Histogram create(Method method) {
                PFTimed pfTimed = method.getAnnotation(PFTimed.class);
                String metricName = pfTimed.name();
                // An empty name falls back to the target class name and the method name, e.g.
                // com.a.Svc.save.
                if (StringUtil.isEmpty(metricName)) {
                    metricName = enhanceTargetClassName + "." + method.getName();
                }
                // Tag keys define the histogram's key set and tag values select the series. Both
                // are derived from the one metricTags array.
                return metricRegistry.histogram(metricName)
                        .tagKeys(CONVERTER_OF_ANNO_TAG_KEYS.convert(pfTimed.metricTags()))
                        .build()
                        .getOrCreate(CONVERTER_OF_ANNO_TAG_VALUES.convert(pfTimed.metricTags()));
            }
        };
    }
}
