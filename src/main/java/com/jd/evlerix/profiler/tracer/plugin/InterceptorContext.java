package com.jd.evlerix.profiler.tracer.plugin;

import com.jd.evlerix.profiler.load.InterceptorClassLoader;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.EvleRixInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.SnapshotProcessor;

import java.util.List;

/**
 *  拦截器执行时的上下文
 */
public interface InterceptorContext<T extends EvleRixInterceptor> {

    /**
     * 获取初始化好的拦截器, 每个插件实现各自类型的拦截器
     * @return
     */
    T getInterceptor();

    /**
     * 获取指标收集处理器实例
     * @return
     */
    MetricProcessor getMetricProcessor();

    /**
     * 获取生成快照的处理器
     * @return
     */
    List<SnapshotProcessor> getSnapshotProcessors();

    /**
     * 获取插件的类加载器
     * @return
     */
    InterceptorClassLoader getClassLoader();

    /**
     * 增强混合类型, 增加某些通用的上下文获取方法, 可以复用
     * @param <T>
     */
    interface Mixed<T extends InterceptorContext<T> & EvleRixInterceptor> extends InterceptorContext<T>, EvleRixInterceptor {
    }

}
