/*
 * Enhances every constructor of the JMQ Message class with MessageConstructorInterceptor, the
 * point where trace context is first attached to a message. Without this plugin the producer finds
 * no carrier on any message and passes none on to the consumer.
 */
package com.jd.evlerix.plugin.jmq;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.any;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.named;

public class MessageConstructorPluginIntro implements PluginIntroduction {
    private static final String MESSAGE_CLASS = "com.jd.jmq.common.message.Message";

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        return "com.jd.evlerix.plugin.jmq.Interceptor.MessageConstructorInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.CONSTRUCTOR;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // any() matches each constructor overload, so every way of building a
                        // Message gets a carrier when a span is active.
                        return any();
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "jmq-message-constructor";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Exact-name match on Message; the same class is cast to ExtendedOriginClass in
        // MessageProducerInterceptor.
        return named(MESSAGE_CLASS);
    }
}
