/*
 * Declares the "druid-1.x" plugin. It matches com.alibaba.druid.pool.DruidDataSource by exact name
 * and hooks its no-argument instance method registerMbean. The hook is routed to
 * DruidDataSourceInterceptor, which registers pool metrics on entry to that method.
 */
package com.jd.evlerix.plugin.druid.v1;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class DruidDataSourcePluginIntro implements PluginIntroduction {
    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{new InterceptPoint() {
            @Override
            public String interceptor() {
                // A fully qualified name given as a string, so it must be changed by hand if the
                // interceptor class moves.
                return "com.jd.evlerix.plugin.druid.v1.DruidDataSourceInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Only the zero-parameter registerMbean overload is matched.
                return ElementMatchers.named("registerMbean").and(ElementMatchers.takesArguments(0));
            }
        }};
    }

    @Override
    public String pluginName() {
        // The plugin's identifying name, kept alongside the dbcp-2.x name used by the sibling
        // plugin.
        return "druid-1.x";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        return ElementMatchers.named("com.alibaba.druid.pool.DruidDataSource");
    }
}
