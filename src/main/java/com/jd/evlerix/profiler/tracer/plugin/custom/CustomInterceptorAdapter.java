/*
 * Exposes a custom interceptor's loaded handler and the component it reports.
 */
package com.jd.evlerix.profiler.tracer.plugin.custom;

import com.jd.evlerix.profiler.common.tracer.Component;

public interface CustomInterceptorAdapter<T extends CustomInterceptorHandler> {

    T getHandler();

    Component getComponent();

}
