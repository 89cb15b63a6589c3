/*
 * Hooks HikariCP pool creation so that pool gauges can be registered. It matches the class
 * com.zaxxer.hikari.pool.HikariPool and intercepts its constructors. HikariPoolInterceptor, named
 * by string, runs after each matching constructor completes.
 */
package com.jd.evlerix.plugin.hikaricp;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class HikariPoolPluginIntro implements PluginIntroduction {

    /**
     * Exact fully qualified name; only this class is selected.
     */
    private static final String HIKARIPOOL_CLASS = "com.zaxxer.hikari.pool.HikariPool";


    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        // Must match the interceptor's fully qualified name exactly, since it is
                        // given as a string.
                        return "com.jd.evlerix.plugin.hikaricp.interceptor.HikariPoolInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.CONSTRUCTOR;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Selects any constructor with exactly one parameter, whatever its type;
                        // the interceptor casts that argument to HikariConfig.
                        return ElementMatchers.takesArguments(1);
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "hikaricp";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        return ElementMatchers.named(HIKARIPOOL_CLASS);
    }
}
