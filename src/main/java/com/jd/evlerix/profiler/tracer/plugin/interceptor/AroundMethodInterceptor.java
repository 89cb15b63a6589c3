package com.jd.evlerix.profiler.tracer.plugin.interceptor;

/**
 * 方法拦截器
 */
public interface AroundMethodInterceptor extends EvleRixInterceptor {

    /**
     *
     * @param param 入参
     * @param context 上下文
     */
    void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context);

    /**
     *
     * @param param 入参
     * @param context 上下文
     */
    void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context);

    /**
     *
     * @param param 入参
     * @param context 上下文
     */
    void onException(InterceptorParam.MethodInterParam param, InterceptorContext context);
}
