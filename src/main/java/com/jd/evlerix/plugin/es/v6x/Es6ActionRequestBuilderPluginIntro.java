/*
 * Declares the plugin for Elasticsearch 6.x ActionRequestBuilder with two hooks, each routed to
 * its own interceptor class named by string. The first hook targets constructors whose first three
 * parameters are a client, an action and a request. The second hook targets the instance methods
 * named get. The type matcher compares the exact class name
 * org.elasticsearch.action.ActionRequestBuilder.
 */
package com.jd.evlerix.plugin.es.v6x;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class Es6ActionRequestBuilderPluginIntro implements PluginIntroduction {


    @Override
    public InterceptPoint[] interceptPoint() {
        // The array holds two intercept points, one for construction and one for execution through
        // get.
        return new InterceptPoint[]{new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.es.v6x.interceptor.Es6ActionRequestBuilderConstructorInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.CONSTRUCTOR;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // takesArgument only checks the given positions, so a constructor with additional
                // parameters after these three also matches.
                return ElementMatchers.takesArgument(0, ElementMatchers.named("org.elasticsearch.client.ElasticsearchClient"))
                        .and(ElementMatchers.takesArgument(1, ElementMatchers.named("org.elasticsearch.action.Action")))
                        .and(ElementMatchers.takesArgument(2, ElementMatchers.named("org.elasticsearch.action.ActionRequest")));
            }
        }, new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.es.v6x.interceptor.Es6ActionRequestBuilderGetInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Matching by name alone covers every overload of get, whatever its parameters.
                return ElementMatchers.named("get");
            }
        }};
    }

    @Override
    public String pluginName() {
        // The plugin identifier reported for this hook set.
        return "ES-6.x-ActionRequestBuilderPlugin";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        return ElementMatchers.named("org.elasticsearch.action.ActionRequestBuilder");
    }
}
