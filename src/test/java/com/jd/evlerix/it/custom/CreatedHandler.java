package com.jd.evlerix.it.custom;

import com.jd.evlerix.profiler.tracer.plugin.custom.constructor.CustomConstructorInterceptorHandler;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

/**
 * Constructor handler of OrderService: prints the object built and its argument.
 */
public class CreatedHandler implements CustomConstructorInterceptorHandler {

    @Override
    public void onConstructed(InterceptorParam.ConstructorInterParam param) {
        System.out.println("constructed " + param.getOriginObject() + " arg=" + param.getOriginArgs(0));
    }
}
