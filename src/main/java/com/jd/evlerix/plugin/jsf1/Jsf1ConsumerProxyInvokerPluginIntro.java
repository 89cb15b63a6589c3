/*
 * Declares one intercept point that routes instance methods named invoke on the type named by
 * CONSUMER_PROXY to the interceptor whose class name is given as a string.
 */
package com.jd.evlerix.plugin.jsf1;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.named;

public class Jsf1ConsumerProxyInvokerPluginIntro implements PluginIntroduction {
    /**
     * Exact class name used by classMatcher; a type with any other name, including a subclass, is
     * not matched.
     */
    private static final String CONSUMER_PROXY = "com.jd.jsf.gd.client.ClientProxyInvoker";

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        // Named by string, so a rename of the interceptor class is not caught by
                        // the compiler.
                        return "com.jd.evlerix.plugin.jsf1.interceptor.Jsf1ClientProxyInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Matches by name alone, so every overload of invoke is intercepted.
                        return named("invoke");
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "jsf-1.6.x-cpi-plugin";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        return named(CONSUMER_PROXY);
    }
}
