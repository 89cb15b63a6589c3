/*
 * Declares one instrumentation point for the agent. classMatcher picks the HttpClient type, the
 * single InterceptPoint's methodMatcher picks the method inside it, and interceptor() names the
 * class that runs around each matched call.
 */
package com.jd.evlerix.plugin.apache.httpclient.v3;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

/**
 * Instruments executeMethod(HostConfiguration, HttpMethod, HttpState) on the exact class
 * org.apache.commons.httpclient.HttpClient with ApacheHttpClient3ExecuteInterceptor.
 */
public class ApacheHttpClient3PluginIntro implements PluginIntroduction {

    @Override
    public InterceptPoint[] interceptPoint() {
        // A new one-element array is built on each call, so this plug-in has exactly one point.
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        // Given as a fully qualified name rather than a class reference, so the
                        // compiler cannot check it. It must match the interceptor's real package
                        // and class name exactly.
                        return "com.jd.evlerix.plugin.apache.httpclient.v3.ApacheHttpClient3ExecuteInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        // The matched executeMethod is an instance method of HttpClient, so the
                        // point is declared as one.
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Only the three-argument form: the other two overloads call it, and the
                        // interceptor reads argument 1 as the HttpMethod.
                        return ElementMatchers.named("executeMethod").and(ElementMatchers.takesArguments(3))
                                .and(ElementMatchers.takesArgument(1, ElementMatchers.named("org.apache.commons.httpclient.HttpMethod")));
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "apache.httpclient.3x";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // named compares the full class name, so subclasses are not matched on their own. A
        // subclass that overrides executeMethod without calling the parent version goes untraced.
        return ElementMatchers.named("org.apache.commons.httpclient.HttpClient");
    }
}
