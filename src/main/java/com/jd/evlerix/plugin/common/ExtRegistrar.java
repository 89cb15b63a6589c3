package com.jd.evlerix.plugin.common;

import com.jd.evlerix.profiler.load.InterceptorClassLoader;
import com.jd.evlerix.profiler.service.ProfilerContext;

/**
 * 动态注册扩展类
 */
public interface ExtRegistrar {

    /**
     * 返回标记类
     */
    Class<?> getMarkedClass();

    /**
     * 初始化
     */
    void initialize(ProfilerContext profilerContext, InterceptorClassLoader classLoader);
}
