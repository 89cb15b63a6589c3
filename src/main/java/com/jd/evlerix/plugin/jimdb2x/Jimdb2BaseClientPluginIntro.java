/*
 * Registers three hooks on the shard client class. The constructor hook stores cluster identifiers
 * on the client. The synchronous execute hook opens and closes a span around the call. The
 * asynchronous execute hook parks a context on the command so that the completion hook can trace
 * it later. Interceptors are given as strings for the profiler to load, so each string must match
 * a nested class name exactly, with '$' between the outer and nested class.
 */
package com.jd.evlerix.plugin.jimdb2x;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class Jimdb2BaseClientPluginIntro implements PluginIntroduction {

    @Override
    public InterceptPoint[] interceptPoint() {
        // The array size must equal the number of points filled in below, since an unfilled slot
        // would stay null.
        InterceptPoint[] interceptPoints = new InterceptPoint[3];
        interceptPoints[0] = new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.jimdb2x.interceptor.Jimdb2BaseClientInterceptors$AsyncCommanderInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Only asyncExecute overloads whose first parameter is a JimCommand are hooked,
                // because the interceptor reads argument 0 as the command.
                return ElementMatchers
                        .named("asyncExecute")
                        .and(ElementMatchers.takesArgument(0, ElementMatchers.named("com.jd.jim.cli.protocol.JimCommand")));
            }
        };

        interceptPoints[1] = new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.jimdb2x.interceptor.Jimdb2BaseClientInterceptors$SyncCommanderInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                return ElementMatchers
                        .named("syncExecute")
                        .and(ElementMatchers.takesArgument(0, ElementMatchers.named("com.jd.jim.cli.protocol.JimCommand")));
            }
        };


        interceptPoints[2] = new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.jimdb2x.interceptor.Jimdb2BaseClientInterceptors$BaseClientConstructorInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.CONSTRUCTOR;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Matches any constructor whose second parameter is a JimContext; index 1 must
                // stay in step with getOriginArgs(1) in the constructor interceptor.
                return ElementMatchers.takesArgument(1, ElementMatchers.named("com.jd.jim.cli.core.JimContext"));
            }
        };

        return interceptPoints;
    }


    @Override
    public String pluginName() {
        return "jimdb2-baseClient";
    }


    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        return ElementMatchers.named("com.jd.jim.cli.core.BaseShardClient");
    }
}
