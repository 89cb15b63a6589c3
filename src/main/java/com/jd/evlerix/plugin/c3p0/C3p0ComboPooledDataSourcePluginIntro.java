/*
 * Declares the "c3p0-0.9x" plugin. It matches only the class ComboPooledDataSource by exact name
 * and routes its instance methods named setJdbcUrl to the interceptor named by string. As a
 * result, the pool gauges are registered every time a JDBC URL is set.
 */
package com.jd.evlerix.plugin.c3p0;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.named;

public class C3p0ComboPooledDataSourcePluginIntro implements PluginIntroduction {
    /**
     * An exact name match, so subclasses of this pool are not matched by this check.
     */
    private static final String CONNECTION_POOL = "com.mchange.v2.c3p0.ComboPooledDataSource";

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[] {
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        return "com.jd.evlerix.plugin.c3p0.C3p0ComboPooledDataSourceInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Matching is by name only, so every setJdbcUrl overload is intercepted.
                        return named("setJdbcUrl");
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "c3p0-0.9x";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        return named(CONNECTION_POOL);
    }
}
