/*
 * Registers a plugin that routes every instance method annotated with Tracing or PFTracing to
 * CustomTracingPointInterceptor, which is referenced by its class name as a string. The class
 * matcher first narrows instrumentation to types that declare such a method, and the method
 * matcher then picks the annotated methods inside those types, so both matchers must name the same
 * two annotations.
 */
package com.jd.evlerix.plugin.sdk.trace;

import com.jd.evlerix.profiler.sdk.sync.Tracing;
import com.jd.evlerix.profiler.sdk.trace.PFTracing;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;
import com.jd.evlerix.profiler.utils.Matchers;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class TracingAnnotationIntro implements PluginIntroduction {
    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.sdk.trace.CustomTracingPointInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Either annotation is enough for a method to match; here the annotation classes
                // are compared, while classMatcher compares their names through Matchers.
                return ElementMatchers.isAnnotatedWith(Tracing.class).or(
                        ElementMatchers.isAnnotatedWith(PFTracing.class));
            }
        }};
    }

    @Override
    public String pluginName() {
        return "sdk-tracing-point-plugin";
    }


    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Adding a third annotation means changing this matcher and the method matcher together,
        // or classes carrying only the new annotation would never reach method matching.
        return Matchers.hasMethodAnnotatedWith(Tracing.class.getName()).or(
                Matchers.hasMethodAnnotatedWith(PFTracing.class.getName()));
    }
}
