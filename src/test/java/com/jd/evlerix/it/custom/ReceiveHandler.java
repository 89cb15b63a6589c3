/*
 * Names each traced receive call "order.receive" and turns its first argument, the carrier code an
 * earlier send wrote into the headers, back into a context carrier, so the call can continue the
 * caller's trace.
 */
package com.jd.evlerix.it.custom;

import com.jd.evlerix.profiler.common.codec.CarrierCodec;
import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.tracer.plugin.custom.method.AbstractInboundMethodInterceptorHandler;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

/**
 * Inbound handler of OrderService.receive: reads the carrier code from the first argument.
 */
public class ReceiveHandler extends AbstractInboundMethodInterceptorHandler {

    @Override
    public String getOperationName(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        return "order.receive";
    }

    @Override
    public ContextCarrier getCarrierCode(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // A null first argument, as in CustomPointApp's first and last receive, yields no carrier,
        // so that call starts its own trace instead of joining one.
        String code = param.getOriginArgs(0);
        return code == null ? null : CarrierCodec.decode(code, CarrierCodec.BASE64_CONVERTER);
    }
}
