/*
 * Declares where the JSF2 consumer interceptor is woven: into instance methods of
 * com.jd.jsf.proxy.ConsumerInvokeHandler named doInvoke whose first three arguments are an
 * Invoker, a RequestMessage and a Boolean.
 */
package com.jd.evlerix.plugin.jsf2;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class Jsf2ConsumerInvokeHandlerPluginIntro implements PluginIntroduction {

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        // The interceptor is given as a string and looked up by name, so renaming
                        // its class requires changing this string too.
                        return "com.jd.evlerix.plugin.jsf2.consumer.Jsf2ConsumerInvokeHandlerInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Types are matched by name, so the JSF2 classes need not be loadable
                        // here. takesArgument with Boolean.class matches only the boxed Boolean,
                        // not a primitive boolean parameter, and arguments beyond the third are
                        // not checked.
                        return ElementMatchers.named("doInvoke")
                                .and(ElementMatchers.takesArgument(0, ElementMatchers.named("com.jd.jsf.Invoker")))
                                .and(ElementMatchers.takesArgument(1, ElementMatchers.named("com.jd.jsf.protocol.message.RequestMessage")))
                                .and(ElementMatchers.takesArgument(2, Boolean.class));
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "jsf2-consumer-invoker-plugin";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        return ElementMatchers.named("com.jd.jsf.proxy.ConsumerInvokeHandler");
    }
}
