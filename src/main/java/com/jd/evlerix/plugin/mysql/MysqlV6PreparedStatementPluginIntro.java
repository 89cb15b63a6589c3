/*
 * Counterpart of MysqlV5PreparedStatementPluginIntro for com.mysql.cj.jdbc.PreparedStatement: its
 * execute, executeQuery, executeUpdate and executeLargeUpdate instance methods run through
 * MysqlV6PreparedStatementInterceptor.
 */
package com.jd.evlerix.plugin.mysql;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class MysqlV6PreparedStatementPluginIntro implements PluginIntroduction {
    private static final String PREPARED_STATEMENT_CLASS_NAME = "com.mysql.cj.jdbc.PreparedStatement";

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        return "com.jd.evlerix.plugin.mysql.interceptor.MysqlV6PreparedStatementInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // The matcher constrains names only, so every overload of the four names
                        // on this class is intercepted, whether or not it takes a SQL string; any
                        // other method name, such as executeBatch, passes through untouched.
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
        return "mysql6.x-preparedStatement";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Exact name match, so the com.mysql.jdbc class of the same simple name stays with the V5
        // plugin.
        return ElementMatchers.named(PREPARED_STATEMENT_CLASS_NAME);
    }
}
