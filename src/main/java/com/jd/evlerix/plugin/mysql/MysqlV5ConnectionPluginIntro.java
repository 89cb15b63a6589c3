/*
 * Tells the agent to instrument com.mysql.jdbc.ConnectionImpl, routing its three-argument
 * prepareStatement calls to MysqlV5CreatePrepareStatementInterceptor; the com.mysql.cj class is
 * handled by MysqlV6ConnectionPluginIntro.
 */
package com.jd.evlerix.plugin.mysql;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class MysqlV5ConnectionPluginIntro implements PluginIntroduction {
    private static final String CONNECTION_CLASS = "com.mysql.jdbc.ConnectionImpl";

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        // Named by string, so the compiler does not catch a rename of the
                        // interceptor class.
                        return "com.jd.evlerix.plugin.mysql.interceptor.MysqlV5CreatePrepareStatementInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Matches by name and parameter count only, so every three-parameter
                        // prepareStatement overload qualifies whatever its types; one- and
                        // two-argument overloads do not.
                        return ElementMatchers.named("prepareStatement").and(ElementMatchers.takesArguments(3));
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "mysql5.x-connection";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Exact fully qualified name match; a subclass under another name does not match it.
        return ElementMatchers.named(CONNECTION_CLASS);
    }
}
