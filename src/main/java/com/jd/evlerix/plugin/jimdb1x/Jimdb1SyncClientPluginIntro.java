/*
 * Traces command calls on the concrete cluster client class. Every instance method accepted by
 * JedisCommandMatchers.ALL is handed to Jimdb1SyncClientInterceptor, which opens one span per
 * call. The span name relies on the array the factory plugin places on the cluster when getClient
 * returns it.
 */
package com.jd.evlerix.plugin.jimdb1x;

import com.jd.evlerix.plugin.common.jimdb.JedisCommandMatchers;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class Jimdb1SyncClientPluginIntro implements PluginIntroduction {
    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.jimdb1x.interceptor.Jimdb1SyncClientInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // The set of traced methods is defined entirely by this shared matcher. Changing
                // the matcher changes which cluster calls get spans.
                return JedisCommandMatchers.ALL;
            }
        }};
    }

    @Override
    public String pluginName() {
        return "jimdb1-cluster";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Excludes interfaces, so only a concrete class with exactly this name is woven.
        return ElementMatchers.<TypeDescription>named("com.jd.jim.cli.Cluster").and(
                ElementMatchers.<TypeDescription>not(ElementMatchers.isInterface()));
    }
}
