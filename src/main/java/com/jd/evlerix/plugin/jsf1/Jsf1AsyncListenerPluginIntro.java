/*
 * Declares one intercept point: instance methods named operationComplete on the type named
 * com.jd.jsf.gd.client.AsyncResultListener are routed to the interceptor whose class name is given
 * as a string.
 */
package com.jd.evlerix.plugin.jsf1;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.named;

public class Jsf1AsyncListenerPluginIntro implements PluginIntroduction {
    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        // The interceptor is named by a string, so renaming or moving that class
                        // is not caught by the compiler and the name must be kept in step by hand.
                        return "com.jd.evlerix.plugin.jsf1.interceptor.Jsf1AsyncListenerInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // named matches by method name alone, so every overload called
                        // operationComplete is intercepted.
                        return named("operationComplete");
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "jsf-1.6.x-asyncListener-plugin";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // named matches only a type with exactly this name, not classes that implement or extend
        // it.
        return named("com.jd.jsf.gd.client.AsyncResultListener");
    }
}
