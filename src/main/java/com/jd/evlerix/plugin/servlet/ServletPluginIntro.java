/*
 * Registers the servlet plugin: it instruments concrete classes that implement or extend
 * javax.servlet.Servlet and routes their two-argument HTTP service method to
 * ServletServiceInterceptor, referenced by class name. Types and parameters are matched by name
 * strings rather than class literals, so this class does not refer to the servlet API types
 * directly. The class matcher selects candidate types and the method matcher then chooses the
 * method inside them.
 */
package com.jd.evlerix.plugin.servlet;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.isInterface;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.named;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.not;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.takesArguments;

public class ServletPluginIntro implements PluginIntroduction {
    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.servlet.ServletServiceInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Only service(HttpServletRequest, HttpServletResponse) matches, by exact
                // parameter type names; the generic service(ServletRequest, ServletResponse)
                // overload and methods such as doGet are not intercepted.
                return named("service")
                        .and(takesArguments(2)
                                .and(takesArgument(0, named("javax.servlet.http.HttpServletRequest")))
                                .and(takesArgument(1, named("javax.servlet.http.HttpServletResponse"))));
            }
        }};
    }

    @Override
    public String pluginName() {
        return "servlet";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Abstract classes and interfaces are excluded, so the abstract HttpServlet base itself is
        // skipped and only concrete servlet classes below it are instrumented.
        return hasSuperType(named("javax.servlet.Servlet"))
                .and(not(isAbstract()))
                .and(not(isInterface()));
    }
}
