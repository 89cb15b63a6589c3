/*
 * Adds the outbound step to the method handler contract: receiving the ContextCarrier that
 * OutboundCustomInterceptor fills on method entry, called only when that fill succeeded.
 */
package com.jd.evlerix.profiler.tracer.plugin.custom.method;

import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public interface OutboundMethodInterceptorHandler extends CustomMethodInterceptorHandler {


    void injectCarrierCode(InterceptorParam.MethodInterParam param, InterceptorContext context, ContextCarrier contextCarrier);
}
