/*
 * Declares a plugin, marked deprecated, for the Elasticsearch 6.x TransportProxyClient. It hooks
 * every four-argument constructor and every instance method named execute. Both hooks route to the
 * same Es6TransportProxyClientInterceptor, so that class handles both the constructor and the
 * method calls.
 */
package com.jd.evlerix.plugin.es.v6x;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

@Deprecated
public class Es6TransportProxyClientPluginIntro implements PluginIntroduction {

    /**
     * The exact type name used by classMatcher.
     */
    private final static String PROVIDER_PROXY = "org.elasticsearch.client.transport.TransportProxyClient";


    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.es.v6x.interceptor.Es6TransportProxyClientInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.CONSTRUCTOR;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Matches by parameter count only, so any constructor taking four arguments
                // qualifies, whatever their types.
                return ElementMatchers.takesArguments(4);
            }
        }, new InterceptPoint() {
            @Override
            public String interceptor() {
                // Same interceptor as the constructor hook, so it has to cope with either kind of
                // call.
                return "com.jd.evlerix.plugin.es.v6x.interceptor.Es6TransportProxyClientInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Every overload named execute is hooked, whatever its parameters.
                return ElementMatchers.named("execute");
            }
        }};
    }

    @Override
    public String pluginName() {
        return "ES-6.x-TransportProxyClientPlugin";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        return ElementMatchers.named(PROVIDER_PROXY);
    }

}
