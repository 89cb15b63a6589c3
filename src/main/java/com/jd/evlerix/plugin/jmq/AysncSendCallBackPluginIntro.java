/*
 * Registers two instance-method interception points on every concrete class that has the JMQ
 * AsyncSendCallback type among its supertypes, so that the snapshot stored on a callback during an
 * asynchronous send can be resumed when that callback runs. Methods named success are routed to
 * AsyncSendCallbackInterceptor$OnSuccess and methods named execption to
 * AsyncSendCallbackInterceptor$OnException, both given by class-name string for the framework to
 * load.
 */
package com.jd.evlerix.plugin.jmq;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.isInterface;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.named;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.not;

public class AysncSendCallBackPluginIntro implements PluginIntroduction {
    /**
     * The name is compared as a string by named(), so a misspelling here matches nothing, and no
     * error is raised.
     */
    private static final String ASYNC_SEND_CALLBACK_CLASS = "com.jd.jmq.client.producer.AsyncSendCallback";

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        // The $ marks a nested class, so this is the binary name of OnSuccess
                        // inside AsyncSendCallbackInterceptor; renaming or moving either class
                        // breaks the link without a compile error.
                        return "com.jd.evlerix.plugin.jmq.Interceptor.AsyncSendCallbackInterceptor$OnSuccess";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Matches by name only, so every overload of success is intercepted.
                        return named("success");
                    }
                },
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        return "com.jd.evlerix.plugin.jmq.Interceptor.AsyncSendCallbackInterceptor$OnException";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Spelled execption, as the anonymous callback in
                        // MessageProducerInterceptor declares it; only methods with exactly this
                        // name reach OnException, which reads their second argument as the
                        // Throwable.
                        return named("execption");
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        // Shares the name jmq with MessageProducerPluginIntro.
        return "jmq";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // The callback is an interface: its implementations are enhanced.
        return hasSuperType(named(ASYNC_SEND_CALLBACK_CLASS)).and(not(isInterface()));
    }
}
