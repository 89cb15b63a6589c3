/*
 * Implements ExtendedOriginInterceptor for JSF messages with an empty constructor hook. The
 * decoder and encoder interceptors read and write the message's extended field.
 */
package com.jd.evlerix.plugin.jsf1.interceptor;

import com.jd.evlerix.profiler.tracer.plugin.interceptor.ConstructorInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

/**
 * JSF消息构造拦截器, 用于为消息扩展字段, 构造时无需额外处理.
 */
public class Jsf1MessageConstructorInterceptor implements ConstructorInterceptor, ExtendedOriginInterceptor {
    @Override
    public void onConstructed(InterceptorParam.ConstructorInterParam param) {

    }
}
