/*
 * Counts calls to methods that carry the PFCount annotation. The host first calls
 * setEnhanceTargetClassName, which builds the factory. After that, each onMethodEnter looks up the
 * Counter for the intercepted Method, building it on first use, and increments it. The factory
 * reads the annotation's name and metric tags and asks the shared metric registry for a tagged
 * counter. The exit and exception hooks are empty, so a call is counted on entry whether it
 * returns or throws.
 */
package com.jd.evlerix.plugin.sdk.metric.interceptor;

import com.jd.evlerix.plugin.sdk.util.SDKTagConverts;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.sdk.EvlerixContext;
import com.jd.evlerix.profiler.sdk.metric.Counter;
import com.jd.evlerix.profiler.sdk.metric.PFCount;
import com.jd.evlerix.profiler.sdk.metric.EvlerixMetricRegistry;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.EnhanceTargetAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.utils.ComputingMap;
import com.jd.evlerix.profiler.utils.Converter;
import com.jd.evlerix.profiler.utils.SmartMap;

import java.lang.reflect.Method;

/**
 * @see com.jd.evlerix.profiler.sdk.metric.PFCount
 */
public class CountAnnotationInterceptor implements AroundMethodInterceptor, EnhanceTargetAware {
    /**
     * Holds one Counter per intercepted Method, so the annotation is read and the registry queried
     * only the first time a method is seen.
     */
    private final
    ComputingMap<Method, Counter> counterComputingMap = new SmartMap<Method, Counter>();
    private final EvlerixMetricRegistry metricRegistry;
    private final Converter<String[], String[]> CONVERTER_OF_ANNO_TAG_KEYS = SDKTagConverts.annoToTagKeys();
    private final Converter<String[], String[]> CONVERTER_OF_ANNO_TAG_VALUES = SDKTagConverts.annoToTagValues();

    public CountAnnotationInterceptor() {
        this.metricRegistry = EvlerixContext.getInstance().metricRegistry();
    }

    /**
     * Null until setEnhanceTargetClassName runs. onMethodEnter passes it to createIfAbsent, so the
     * setter is expected to run before the first intercepted call.
     */
    private ComputingMap.ValueFactory<Method, Counter> valueFactory;

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // The counter is fetched or built on the first call and incremented before the method body
        // runs.
        counterComputingMap.createIfAbsent(param.getMethod(), valueFactory)
                .increment();
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }

    @Override
    public void setEnhanceTargetClassName(final String enhanceTargetClassName) {
        this.valueFactory = new ComputingMap.ValueFactory<Method, Counter>() {

            @Override
            public Counter create(Method method) {
                PFCount pfCount = method.getAnnotation(PFCount.class);
                // An empty annotation name is replaced by the target class name and the method
                // name, e.g. class com.a.Svc and method save give com.a.Svc.save.
                String metricName = pfCount.name();
                if (StringUtil.isEmpty(metricName)) {
                    metricName = enhanceTargetClassName + "." + method.getName();
                }
                // The same tag array is converted twice: once into tag keys for the counter
                // definition, and once into tag values that select the concrete tagged counter.
                return metricRegistry.counter(metricName)
                        .tagKeys(CONVERTER_OF_ANNO_TAG_KEYS.convert(pfCount.metricTags()))
                        .build()
                        .getOrCreate(CONVERTER_OF_ANNO_TAG_VALUES.convert(pfCount.metricTags()));
            }
        };
    }
}
