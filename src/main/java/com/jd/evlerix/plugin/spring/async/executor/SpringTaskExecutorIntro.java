/*
 * Registers the plugin that intercepts execute(Runnable, ...) on concrete Spring TaskExecutor
 * implementations and hands it to SpringTaskExecutorRunnableInterceptor. The intercept point uses
 * the morph kind, which the interceptor relies on when it replaces the Runnable argument before
 * the original method runs; that replacement is how a task is wrapped with the caller's tracing
 * context.
 */
package com.jd.evlerix.plugin.spring.async.executor;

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
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.takesArgument;

public class SpringTaskExecutorIntro implements PluginIntroduction {
    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.spring.async.executor.SpringTaskExecutorRunnableInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                // The interceptor rewrites the first argument in place, which depends on this
                // morph point type rather than the plain INSTANCE_METHOD used by the other
                // plugins.
                return InterceptPointType.INSTANCE_MORPH_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Any execute overload whose first parameter is Runnable matches, including one
                // with an extra timeout argument; when one overload calls another, the interceptor
                // runs for both.
                return named("execute").and(takesArgument(0, Runnable.class));
            }
        }};
    }

    @Override
    public String pluginName() {
        return "spring-TaskExecutor-plugin";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // The supertype is matched by name, so concrete classes at any depth below TaskExecutor
        // qualify, while interfaces and abstract bases are excluded.
        return hasSuperType(named("org.springframework.core.task.TaskExecutor"))
                .and(not(isAbstract()))
                .and(not(isInterface()));
    }
}
