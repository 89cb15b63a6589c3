/*
 * Adds the one step that inbound tracing needs on top of the method handler contract: producing
 * the ContextCarrier passed to span creation on method entry.
 */
package com.jd.evlerix.profiler.tracer.plugin.custom.method;

import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public interface InboundMethodInterceptorHandler extends CustomMethodInterceptorHandler {


    ContextCarrier getCarrierCode(InterceptorParam.MethodInterParam param, InterceptorContext context);
}
