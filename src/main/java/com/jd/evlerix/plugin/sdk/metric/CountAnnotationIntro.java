/*
 * Declares a plugin that instruments instance methods carrying the PFCount annotation. Classes are
 * first selected by whether any of their methods has that annotation. Then, within a selected
 * class, each annotated instance method gets the counting interceptor. The interceptor is given by
 * fully qualified class name, so the plugin framework loads it by name rather than through a
 * compile-time reference.
 */
package com.jd.evlerix.plugin.sdk.metric;

import com.jd.evlerix.profiler.sdk.metric.PFCount;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;
import com.jd.evlerix.profiler.utils.Matchers;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class CountAnnotationIntro implements PluginIntroduction{

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[] {
                new InterceptPoint() {

                    @Override
                    public String interceptor() {
                        // Class name string; renaming or moving the interceptor class requires
                        // updating this literal, since nothing checks it at compile time.
                        return "com.jd.evlerix.plugin.sdk.metric.interceptor.CountAnnotationInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Only methods annotated directly with PFCount match, and only within
                        // types accepted by classMatcher.
                        return ElementMatchers.isAnnotatedWith(PFCount.class);
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "sdk-count-anno-plugin";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Matched by the annotation's class name string, so types are filtered before any method
        // is examined.
        return Matchers.hasMethodAnnotatedWith(PFCount.class.getName());
    }
}
