/*
 * Declares two intercept points: methods named decode go to Jsf1DecoderInterceptor and methods
 * named encode go to Jsf1EncoderInterceptor, both named by string so a rename of either class is
 * not caught by the compiler. Unlike the other intros here, which match one exact class name, this
 * matcher selects types by their place in the hierarchy. Any type that has
 * com.jd.jsf.gd.protocol.Protocol as a supertype and is neither abstract nor an interface is
 * woven.
 */
package com.jd.evlerix.plugin.jsf1;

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

/**
 * Intercepts encode and decode of concrete Protocol implementations.
 */
public class Jsf1SerializerPluginIntro implements PluginIntroduction {
    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        return "com.jd.evlerix.plugin.jsf1.interceptor.Jsf1DecoderInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Matches by name alone, so every decode overload in a matched class is
                        // intercepted.
                        return named("decode");
                    }
                },
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        return "com.jd.evlerix.plugin.jsf1.interceptor.Jsf1EncoderInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Matches by name alone, so every encode overload in a matched class is
                        // intercepted.
                        return named("encode");
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "jsf-1.6.x-serialize-plugin";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Excluding abstract types and interfaces leaves only classes that can be instantiated.
        return hasSuperType(named("com.jd.jsf.gd.protocol.Protocol")).and(not(isAbstract())).and(not(isInterface()));
    }
}
