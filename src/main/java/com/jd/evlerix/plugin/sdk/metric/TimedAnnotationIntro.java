/*
 * Declares a plugin that times instance methods annotated with PFTimed. Classes are selected when
 * any method carries the annotation, matched by name. Each annotated instance method within those
 * classes then gets the timing interceptor. The interceptor is referenced by class name and loaded
 * by the plugin framework.
 */
package com.jd.evlerix.plugin.sdk.metric;

import com.jd.evlerix.profiler.sdk.metric.PFTimed;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;
import com.jd.evlerix.profiler.utils.Matchers;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class TimedAnnotationIntro implements PluginIntroduction {

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[] {
                new InterceptPoint() {

                    @Override
                    public String interceptor() {
                        // String reference to the interceptor class; it must be kept in step with
                        // that class's package and name by hand.
                        return "com.jd.evlerix.plugin.sdk.metric.interceptor.TimedAnnotationInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        // Instance methods only, so static methods with the annotation are not
                        // matched by this point.
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Selects just the methods carrying PFTimed inside classes that
                        // classMatcher already accepted.
                        return ElementMatchers.isAnnotatedWith(PFTimed.class);
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "sdk-timed-anno-plugin";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Pre-filters types by the annotation's class name, so classes with no timed method are
        // never examined method by method.
        return Matchers.hasMethodAnnotatedWith(PFTimed.class.getName());
    }
}
