/*
 * Declares two intercept points on the type named com.jd.jsf.gd.client.MsgFuture. One covers its
 * constructors and the other its completion methods, each routed to a nested class of
 * Jsf1MsgFutureInterceptors named by string with a $ separator. Together they reach an instance
 * both when it is created and when it completes.
 */
package com.jd.evlerix.plugin.jsf1;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.any;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.named;

public class Jsf1MsgFuturePluginIntro implements PluginIntroduction {
    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        // The $ form names a nested class, so the string must match the binary
                        // name of Constructor inside Jsf1MsgFutureInterceptors.
                        return "com.jd.evlerix.plugin.jsf1.interceptor.Jsf1MsgFutureInterceptors$Constructor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.CONSTRUCTOR;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Every constructor is accepted, so each instance is seen at creation
                        // whatever its parameters.
                        return any();
                    }
                },
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        // The binary name of the nested CompletedMethod class, paired with the
                        // completion methods matched below.
                        return "com.jd.evlerix.plugin.jsf1.interceptor.Jsf1MsgFutureInterceptors$CompletedMethod";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Covers both outcomes, success and failure, so the interceptor runs
                        // however the future completes; any overload with either name matches.
                        return named("setSuccess0").or(named("setFailure0"));
                    }
                },
        };
    }

    @Override
    public String pluginName() {
        return "jsf-1.6.x-asyncFuture-plugin";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        return named("com.jd.jsf.gd.client.MsgFuture");
    }
}
