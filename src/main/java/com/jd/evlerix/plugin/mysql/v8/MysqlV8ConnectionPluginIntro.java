/*
 * Registers two intercept points on the MySQL 8 connection class under the plugin name
 * "mysql8.x-connection". Its static getInstance methods go to a connection-creator interceptor,
 * and its three-argument prepareStatement instance methods go to a prepare-statement creation
 * interceptor. Interceptors are named by class-name string, not referenced directly.
 */
package com.jd.evlerix.plugin.mysql.v8;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class MysqlV8ConnectionPluginIntro implements PluginIntroduction {
    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[] {
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        return "com.jd.evlerix.plugin.mysql.v8.interceptor.MysqlV8ConnectionCreatorInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        // Matches getInstance as a static method rather than as a method on an
                        // instance.
                        return InterceptPointType.STATIC_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Matches by name alone, so every getInstance overload is intercepted,
                        // whatever its parameters.
                        return ElementMatchers.named("getInstance");
                    }
                },
                new InterceptPoint() {
                    @Override public String interceptor() {
                        return "com.jd.evlerix.plugin.mysql.v8.interceptor.MysqlV8CreatePrepareStatementInterceptor";
                    }

                    @Override public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override public ElementMatcher<MethodDescription> methodMatcher() {
                        // Any prepareStatement overload with exactly three parameters matches,
                        // whatever their types; overloads with other parameter counts are not
                        // intercepted here.
                        return ElementMatchers.named("prepareStatement").and(ElementMatchers.takesArguments(3));
                    }
                }
        };
    }


    @Override
    public String pluginName() {
        return "mysql8.x-connection";
    }


    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Exact name match: only this class is instrumented, not other types with different names.
        return ElementMatchers.named("com.mysql.cj.jdbc.ConnectionImpl");
    }

}
