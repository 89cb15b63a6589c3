/*
 * Names each traced send "order.send" and writes the current trace's carrier, encoded as Base64,
 * into the headers map the call was given, where receive reads it back and returns it.
 */
package com.jd.evlerix.it.custom;

import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.tracer.plugin.custom.method.AbstractOutboundMethodInterceptorHandler;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

import java.util.Map;

/**
 * Outbound handler of OrderService.send: puts the carrier code into the headers argument.
 */
public class SendHandler extends AbstractOutboundMethodInterceptorHandler {

    @Override
    public String getOperationName(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        return "order.send";
    }

    @Override
    public void injectCarrierCode(InterceptorParam.MethodInterParam param, InterceptorContext context, ContextCarrier contextCarrier) {
        // The put needs a mutable map; OrderService.receive passes a fresh HashMap, so both its
        // sends write into the same map.
        Map<String, String> headers = param.getOriginArgs(0);
        headers.put(ContextCarrier.HEADER, contextCarrier.encode2Base64Str());
    }
}
