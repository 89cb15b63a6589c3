/*
 * Registers one intercept point on org.apache.http.impl.client.MinimalHttpClient, which
 * classMatcher selects by name, under the plugin name from pluginName.
 * HttpClientExecuteInterceptPoint supplies the interceptor class and the instance-method type;
 * only the matcher for doExecute is given here.
 */
package com.jd.evlerix.plugin.apache.httpclient.v4;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class MinimalHttpClientPluginIntro implements PluginIntroduction {

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{
                new HttpClientExecuteInterceptPoint(){
                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Requires doExecute with HttpHost as parameter 0 and HttpRequest as
                        // parameter 1, the two arguments HttpClientExecuteInterceptor reads. Other
                        // parameters are not checked.
                        return ElementMatchers.named("doExecute").and(ElementMatchers.takesArgument(0, ElementMatchers.named("org.apache.http.HttpHost")))
                                .and(ElementMatchers.takesArgument(1, ElementMatchers.named("org.apache.http.HttpRequest")));
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "apache.httpclient.4x.MinimalHttpClient";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        return ElementMatchers.named("org.apache.http.impl.client.MinimalHttpClient");
    }
}
