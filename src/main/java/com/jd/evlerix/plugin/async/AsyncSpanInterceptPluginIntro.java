/*
 * Picks the concrete Runnable or Callable classes that carry either async tracing annotation and
 * attaches two interceptors to them. The first runs after every constructor and stores the
 * creating thread's trace snapshot on the new instance. The second wraps run or call and resumes
 * that snapshot in whichever thread executes the task. The instance's extended field is the state
 * they share. Construction always comes first, so the snapshot is in place before run or call
 * reads it.
 */
package com.jd.evlerix.plugin.async;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;
import com.jd.evlerix.profiler.utils.Matchers;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.any;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.isInterface;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.named;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.not;

/**
 * 对异步调用线程的跟踪，从runnable类名中带有@PFAsyncTracing的对象中生成ContextSnapshot对象
 * 将对象中保存到该对象，并在执行线程中，将从保存着的ContextSnapshot对象中恢复链路
 */
public class AsyncSpanInterceptPluginIntro implements PluginIntroduction {

    /**
     * Supertypes are matched by name string, so these classes are never loaded for the check.
     */
    private static final String RUNNABLE_CLASS = "java.lang.Runnable";
    private static final String CALLABLE_CLASS = "java.util.concurrent.Callable";

    /**
     * Either annotation name marks a class for enhancement; they are accepted side by side.
     */
    private static final String OLD_ASYNC_SPAN_ANNOTATION = "com.jd.evlerix.profiler.sdk.async.AsyncTracing";
    private static final String ASYNC_SPAN_ANNOTATION = "com.jd.evlerix.profiler.sdk.trace.PFAsyncTracing";

    @Override
    public InterceptPoint[] interceptPoint() {
        // The constructor point stores the snapshot and the run/call point consumes it.
        return new InterceptPoint[] {
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        return "com.jd.evlerix.plugin.async.interceptor.RunnableCallableInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.CONSTRUCTOR;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // any() matches every constructor, so each overload that builds the task
                        // captures a snapshot.
                        return any();
                    }
                }, new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        return "com.jd.evlerix.plugin.async.interceptor.AsyncSpanEnhanceInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        return InterceptPointType.INSTANCE_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Matching is by name alone, so an overload such as run(int) is
                        // intercepted as well.
                        return named("call").or(named("run"));
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "async-span-interceptor";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // The chain evaluates left to right as ((Runnable and not interface) or (Callable and not
        // interface)) and annotated and not abstract; an annotated concrete Runnable matches,
        // while an annotated abstract Runnable or an annotated interface does not.
        return hasSuperType(named(RUNNABLE_CLASS))
                .and(not(isInterface()))
                .or(hasSuperType(named(CALLABLE_CLASS))
                        .and(not(isInterface())))
                .and(Matchers.hasClassAnnotatedWith(ASYNC_SPAN_ANNOTATION)
                        .or(Matchers.hasClassAnnotatedWith(OLD_ASYNC_SPAN_ANNOTATION)))
                .and(not(isAbstract()));
    }
}
