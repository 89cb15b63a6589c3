/*
 * Lets an interceptor receive the name of the class being enhanced; the annotation binds it to the
 * intercept-point scope.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

@Scope(InterceptorScope.INTERCEPT_POINT)
public interface EnhanceTargetAware {

    /**
     *
     * @param enhanceTargetClassName 增强的类名
     */
    void setEnhanceTargetClassName(String enhanceTargetClassName);
}
