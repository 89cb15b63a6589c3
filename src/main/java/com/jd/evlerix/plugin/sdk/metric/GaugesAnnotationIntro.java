/*
 * Declares a plugin for classes annotated with PFGauge. Unlike the method-level plugins, it
 * intercepts constructors. Every constructor of a matching class is selected, so the gauges
 * interceptor runs once for each object built, through whichever constructor is used. Class
 * selection works on the annotation's name string.
 */
package com.jd.evlerix.plugin.sdk.metric;

import com.jd.evlerix.profiler.sdk.metric.PFGauge;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;
import com.jd.evlerix.profiler.utils.Matchers;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class GaugesAnnotationIntro implements PluginIntroduction{

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[] {
                new InterceptPoint() {

                    @Override
                    public String interceptor() {
                        // Interceptor loaded by fully qualified name; the literal must track the
                        // interceptor class's real location.
                        return "com.jd.evlerix.plugin.sdk.metric.interceptor.GaugesAnnotationInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        // Constructor interception, so the hook fires when instances are created
                        // rather than when methods are called.
                        return InterceptPointType.CONSTRUCTOR;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Accepts every constructor of the matched class, so overloaded
                        // constructors are all covered.
                        return ElementMatchers.any();
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "sdk-gauge-anno-plugin";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Requires the annotation on the class itself, not on its methods.
        return Matchers.hasClassAnnotatedWith(PFGauge.class.getName());
    }
}
