/*
 * Registers a gauge for objects whose class implements Gauges, at most once per concrete class. On
 * each construction it consults a per-class map, and the factory runs only the first time a class
 * is seen. That first run reads the class-level PFGauge annotation for a name and tags. It then
 * registers with the shared registry a gauge that delegates to that first instance's getValue.
 * Classes that do not implement Gauges also get a map entry, so they are not examined again.
 */
package com.jd.evlerix.plugin.sdk.metric.interceptor;

import com.jd.evlerix.plugin.sdk.util.SDKTagConverts;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.sdk.EvlerixContext;
import com.jd.evlerix.profiler.sdk.metric.Gauges;
import com.jd.evlerix.profiler.sdk.metric.MetricTag;
import com.jd.evlerix.profiler.sdk.metric.PFGauge;
import com.jd.evlerix.profiler.sdk.metric.EvlerixMetricRegistry;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ConstructorInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.utils.ComputingMap;
import com.jd.evlerix.profiler.utils.Converter;
import com.jd.evlerix.profiler.utils.SmartMap;

import java.util.Collection;

/**
 * @see  com.jd.evlerix.profiler.sdk.metric.PFGauge
 */
public class GaugesAnnotationInterceptor implements ConstructorInterceptor, ExtendedOriginInterceptor {
    /**
     * Marks each class already handled. The Byte value only records that the factory ran and is
     * not read here.
     */
    private ComputingMap<Class, Byte> registered = new SmartMap<Class, Byte>();
    private EvlerixMetricRegistry metricRegistry = EvlerixContext.getInstance().metricRegistry();
    private Converter<String[], Collection<MetricTag>> tagConverter = SDKTagConverts.annoToMetricTags();
    private static final Byte SUCCEED_REGISTER = 1;
    private static final Byte FAILED_REGISTER = 1;

    @Override
    public void onConstructed(InterceptorParam.ConstructorInterParam param) {
        final Object origin = param.getOrigin();

        // Keyed by the runtime class, so later instances of the same class create no new gauge and
        // the registered gauge keeps reading the first instance.
        registered.createIfAbsent(origin.getClass(), new ComputingMap.ValueFactory<Class, Byte>() {
            @Override
            public Byte create(Class clz) {
                if (!(origin instanceof Gauges)) {
                    return FAILED_REGISTER;
                }
                // Only classes carrying PFGauge are expected to reach this point, because
                // getAnnotation returns null when the annotation is absent.
                PFGauge gauge = (PFGauge) clz.getAnnotation(PFGauge.class);
                String name = gauge.name();
                String[] tags = gauge.metricTags();

                // The name is trimmed, so a name made only of spaces falls back to the class name
                // plus .getValue, e.g. com.a.Pool.getValue.
                String metricName = name.trim();
                if (StringUtil.isEmpty(metricName)) {
                    metricName = clz.getName() + ".getValue";
                }

                // The anonymous gauge captures origin, so the registry keeps a reference to that
                // instance and reads its current value each time it asks the gauge.
                metricRegistry.gauges(metricName, tagConverter.convert(tags), new Gauges() {
                    @Override
                    public Number getValue() {
                        return ((Gauges) origin).getValue();
                    }
                });
                return SUCCEED_REGISTER;
            }
        });
    }
}
