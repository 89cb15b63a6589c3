/*
 * One-time setup hook; CustomMethodInterceptorAdapter uses it to choose its delegate before any
 * callback runs.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

public interface Initializable {

    void initialize();
}
