/*
 * Bridges the constructor interceptor contract to a user-supplied handler: each onConstructed call
 * is forwarded unchanged to the handler held by the inherited adapter base.
 */
package com.jd.evlerix.profiler.tracer.plugin.custom.constructor;

import com.jd.evlerix.profiler.tracer.plugin.custom.AbstractCustomInterceptorAdapter;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ConstructorInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public class CustomConstructorInterceptor
        extends AbstractCustomInterceptorAdapter<CustomConstructorInterceptorHandler>
        implements ConstructorInterceptor {

    @Override
    public void onConstructed(InterceptorParam.ConstructorInterParam param) {
        getHandler().onConstructed(param);
    }
}
