/*
 * Carries per-call state between the hooks of an intercepted method: the thrown exception, the
 * original return value, the arguments, and a trace flag that defaults to true. Every setter
 * returns this, so a call site can chain them.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

public class InterceptorContext {
    /**
     * 异常对象
     * 如果调用出现异常，这里是异常的实例
     */
    private Throwable exception;
    /**
     * 原始返回值
     * 如果调用不是void类型方法，这个值是原始方法的返回值
     */
    private Object originResult;
    /**
     * 入参
     * 原始方法的入参
     */
    private Object[] param;

    public boolean isTrace() {
        return isTrace;
    }

    /**
     * Setting this to false makes the custom interceptors' exit and exception hooks return at
     * once.
     */
    public InterceptorContext setTrace(boolean trace) {
        isTrace = trace;
        return this;
    }

    /**
     * 是否traced
     * 如果被上一层切面标记，那么isTrace为false，表明需要忽略
     */
    private boolean isTrace = true;

    public Throwable getException() {
        return exception;
    }

    public <T> T getOriginResult() {
        return (T)originResult;
    }


    public InterceptorContext setException(Throwable exception) {
        this.exception = exception;
        return this;
    }

    public InterceptorContext setOriginResult(Object originResult) {
        this.originResult = originResult;
        return this;
    }

    public InterceptorContext setParam(Object[] param) {
        this.param = param;
        return this;
    }

    public Object getParam(int index) {
        // An index at or past the length returns null instead of throwing; a negative index still
        // throws, and setParam must have been called first.
        if (index < param.length) {
            return param[index];
        } else {
            return null;
        }
    }
}
