/*
 * Registers one intercept point under the plugin name "mysql8.x-preparedStatement". It routes the
 * execute, executeQuery, executeUpdate and executeLargeUpdate instance methods of the MySQL 8
 * client-side and server-side prepared statement classes to a single prepared-statement
 * interceptor.
 */
package com.jd.evlerix.plugin.mysql.v8;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class MysqlV8PreparedStatementPluginIntro implements PluginIntroduction {
    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[] {
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        return "com.jd.evlerix.plugin.mysql.v8.interceptor.MysqlV8PreparedStatementInterceptor";
                    }
                    @Override
                    public InterceptPointType interceptPointType() {
                        // Instance methods, so the intercepted call runs on a statement object.
                        return InterceptPointType.INSTANCE_METHOD;
                    }
                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Names only, with no parameter test, so every overload of each of these
                        // four names is intercepted.
                        return ElementMatchers.named("execute")
                                .or(ElementMatchers.named("executeQuery"))
                                .or(ElementMatchers.named("executeUpdate"))
                                .or(ElementMatchers.named("executeLargeUpdate"));
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "mysql8.x-preparedStatement";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Exact names: a subclass with any other name is not instrumented by this rule.
        return ElementMatchers.named("com.mysql.cj.jdbc.ClientPreparedStatement")
                .or(ElementMatchers.named("com.mysql.cj.jdbc.ServerPreparedStatement"));


    }



}
