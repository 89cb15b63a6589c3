/*
 * Registers the plugin that sends every instance method carrying Spring's @Async annotation to
 * SpringAsyncAnnoInterceptor. Classes are preselected by concrete-type checks and
 * Matchers.hasMethodAnnotatedWith, and the method matcher then picks the annotated methods. The
 * annotation is referenced only by its fully qualified name in ASYNC_ANNOTATION_NAME, which both
 * matchers share.
 */
package com.jd.evlerix.plugin.spring.async.executor;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;
import com.jd.evlerix.profiler.utils.Matchers;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.isAnnotatedWith;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.isInterface;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.named;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.not;

public class SpringAsyncAnnoPluginIntro implements PluginIntroduction {
    /**
     * Shared by both matchers, so changing it retargets class and method selection together.
     */
    private static final String ASYNC_ANNOTATION_NAME = "org.springframework.scheduling.annotation.Async";

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.spring.async.executor.SpringAsyncAnnoInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Only annotations placed on the method itself are checked; @Async placed on the
                // class alone does not make its methods match here.
                return isAnnotatedWith(named(ASYNC_ANNOTATION_NAME));
            }
        }};
    }

    @Override
    public String pluginName() {
        return "spring-Annotation-Plugin";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Interfaces and abstract classes are skipped, so an @Async method declared only on an
        // interface is instrumented only in a concrete class that also carries the annotation.
        return not(isInterface())
                .and(not(isAbstract()))
                .and(Matchers.hasMethodAnnotatedWith(ASYNC_ANNOTATION_NAME));
    }
}
