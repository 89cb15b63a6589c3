package com.jd.evlerix.profiler.tracer.plugin;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

/**
 * 表示拦截点
 */
public interface InterceptPoint {

    /**
     * 获取拦截点类型
     *
     * @return
     */
    InterceptPointType interceptPointType();

    /**
     * 获取 Interceptor 名称
     *
     * @return
     */
    String interceptor();

    /**
     * 获取方法匹配器
     *
     * @return
     */
    ElementMatcher<MethodDescription> methodMatcher();

}
