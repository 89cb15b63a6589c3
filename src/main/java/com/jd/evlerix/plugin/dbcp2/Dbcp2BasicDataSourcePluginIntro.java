/*
 * Declares the "dbcp-2.x" plugin. It matches the class org.apache.commons.dbcp2.BasicDataSource by
 * exact name and hooks that class's no-argument instance method createDataSourceInstance. The hook
 * is routed to Dbcp2BasicDataSourceInterceptor, which registers pool metrics once the method
 * returns.
 */
package com.jd.evlerix.plugin.dbcp2;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class Dbcp2BasicDataSourcePluginIntro implements PluginIntroduction {

    @Override
    public String pluginName() {
        return "dbcp-2.x";
    }

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{new InterceptPoint() {
            @Override
            public String interceptor() {
                // The interceptor is referenced by a plain string, so renaming or moving that
                // class requires updating this literal by hand.
                return "com.jd.evlerix.plugin.dbcp2.Dbcp2BasicDataSourceInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // takesArguments(0) restricts the hook to the overload with no parameters.
                return ElementMatchers.named("createDataSourceInstance").and(ElementMatchers.takesArguments(0));
            }
        }};
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        return ElementMatchers.named("org.apache.commons.dbcp2.BasicDataSource");
    }
}
