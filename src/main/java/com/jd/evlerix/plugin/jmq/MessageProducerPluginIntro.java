/*
 * Enhances the send methods of the JMQ MessageProducer class with MessageProducerInterceptor,
 * which opens the producer span and passes trace context to the messages and to an asynchronous
 * callback.
 */
package com.jd.evlerix.plugin.jmq;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.named;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.takesArguments;

public class MessageProducerPluginIntro implements PluginIntroduction {
    private static final String MESSAGE_PRODUCER_CLASS = "com.jd.jmq.client.producer.MessageProducer";

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        return "com.jd.evlerix.plugin.jmq.Interceptor.MessageProducerInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Only four-parameter send overloads match; MessageProducerInterceptor
                        // reads positions 0, 2 and 3 as the message list, async flag and callback,
                        // and its casts assume that layout.
                        return named("send").and(takesArguments(4));
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "jmq";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Exact class name, so only MessageProducer itself is matched, not its subclasses.
        return named(MESSAGE_PRODUCER_CLASS);
    }
}
