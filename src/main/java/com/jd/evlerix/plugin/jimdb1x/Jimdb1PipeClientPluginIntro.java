/*
 * Instruments the pipeline client so that each flushAndReturnAll call is traced as a JimDB span.
 * One interceptor class serves both points. Its constructor hook copies the cluster's string array
 * onto the new pipeline client, and its method hook reads that array to name the span.
 */
package com.jd.evlerix.plugin.jimdb1x;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class Jimdb1PipeClientPluginIntro implements PluginIntroduction {
    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.jimdb1x.interceptor.Jimdb1PipeClientInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Only flushAndReturnAll gets a span from this plugin. Pipelined commands queued
                // before the flush are covered by that single span.
                return ElementMatchers.named("flushAndReturnAll");
            }
        }, new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.jimdb1x.interceptor.Jimdb1PipeClientInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.CONSTRUCTOR;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Limited to one-argument constructors because the interceptor casts the sole
                // argument to Cluster to take its array.
                return ElementMatchers.takesArguments(1);
            }
        }};
    }

    @Override
    public String pluginName() {
        return "jimdb1-pipeclient";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Requires an exact name match and excludes interfaces, so only a concrete class with
        // constructors and method bodies is instrumented.
        return ElementMatchers.named("com.jd.jim.cli.PipelineClient").and(
                ElementMatchers.<TypeDescription>not(ElementMatchers.isInterface()));
    }
}
