/*
 * Decides whether class enhancement should go ahead, based on a Context that holds the profiler
 * startup context and the class loader involved.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

import com.jd.evlerix.profiler.service.ProfilerContext;

/**
 *  判断是否需要进行类增强
 *
 */
public interface InterceptorEnhanceFilter {

    boolean filter(Context context);

    /**
     * Both fields are set only in the constructor and have getters but no setters.
     */
    class Context {
        private ProfilerContext profilerContext;
        private ClassLoader classLoader;

        /**
         *
         * @param profilerContext 启动参数
         * @param classLoader    拦截类的父加载器
         */
        public Context(ProfilerContext profilerContext, ClassLoader classLoader) {
            this.profilerContext = profilerContext;
            this.classLoader = classLoader;
        }

        public ProfilerContext getProfilerContext() {
            return profilerContext;
        }

        public ClassLoader getClassLoader() {
            return classLoader;
        }
    }
}
