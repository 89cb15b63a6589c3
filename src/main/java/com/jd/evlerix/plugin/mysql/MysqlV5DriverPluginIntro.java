/*
 * Instruments com.mysql.jdbc.Driver so its two-argument connect calls pass through
 * MysqlV5DriverInterceptor; com.mysql.cj.jdbc.Driver is handled by MysqlV6DriverPluginIntro
 * instead.
 */
package com.jd.evlerix.plugin.mysql;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class MysqlV5DriverPluginIntro implements PluginIntroduction {
    private static final String DRIVER_CLASS = "com.mysql.jdbc.Driver";

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{new InterceptPoint() {
            @Override
            public String interceptor() {
                // Named by string, so this literal must be kept in step with the interceptor's
                // fully qualified name.
                return "com.jd.evlerix.plugin.mysql.interceptor.MysqlV5DriverInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Two parameters matches the java.sql.Driver signature connect(String url,
                // Properties info); connect methods with other parameter counts are skipped.
                return ElementMatchers.named("connect").and(ElementMatchers.takesArguments(2));
            }
        }};
    }

    @Override
    public String pluginName() {
        return "mysql5.x-driver";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Exact name match on the driver class itself.
        return ElementMatchers.named(DRIVER_CLASS);
    }
}
