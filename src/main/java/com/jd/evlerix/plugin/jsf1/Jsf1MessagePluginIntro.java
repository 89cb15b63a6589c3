/*
 * Declares one intercept point covering constructors rather than methods: every constructor of the
 * types named com.jd.jsf.gd.msg.ResponseMessage and com.jd.jsf.gd.msg.Invocation is routed to the
 * interceptor whose class name is given as a string.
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

public class Jsf1MessagePluginIntro implements PluginIntroduction {
    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        return "com.jd.evlerix.plugin.jsf1.interceptor.Jsf1MessageConstructorInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        // CONSTRUCTOR makes the interceptor run on object creation, so it sees
                        // each instance of these types.
                        return InterceptPointType.CONSTRUCTOR;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // any() accepts every constructor whatever its parameters, so no creation
                        // path is skipped.
                        return any();
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "jsf-1.6.x-message-plugin";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Either exact name matches; subclasses of these two types are not woven by this rule.
        return named("com.jd.jsf.gd.msg.ResponseMessage").or(named("com.jd.jsf.gd.msg.Invocation"));
    }
}
