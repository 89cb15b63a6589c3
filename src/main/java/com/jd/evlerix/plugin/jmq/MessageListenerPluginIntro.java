/*
 * Enhances onMessage on concrete JMQ MessageListener implementations with
 * MessageListenerInterceptor, which opens the consumer span from the context the producer attached
 * to the message.
 */
package com.jd.evlerix.plugin.jmq;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import java.util.List;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.isInterface;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.named;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.not;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.takesArguments;

public class MessageListenerPluginIntro implements PluginIntroduction {
    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        return "com.jd.evlerix.plugin.jmq.Interceptor.MessageListenerInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Requires exactly one parameter of type List, the argument
                        // MessageListenerInterceptor casts to List<Message>; an onMessage overload
                        // with another parameter type or count is not traced.
                        return named("onMessage").and(takesArguments(1)).and(takesArguments(new Class[]{ List.class }));
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        // Distinct from the jmq name used by the producer and callback introductions.
        return "jmq-messageListener";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // hasSuperType also accepts classes that implement the listener indirectly, through a
        // superclass or another interface; interfaces and abstract classes are excluded, so only
        // concrete classes are enhanced.
        return hasSuperType(named("com.jd.jmq.client.consumer.MessageListener"))
                .and(not(isInterface())).and(not(isAbstract()));
    }
}
