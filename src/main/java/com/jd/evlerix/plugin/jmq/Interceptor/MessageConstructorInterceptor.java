/*
 * Attaches a ContextCarrier holding the current trace context to every JMQ Message constructed
 * while a span is active. MessageProducerInterceptor later encodes this carrier into the message's
 * evlerix attribute.
 */
package com.jd.evlerix.plugin.jmq.Interceptor;

import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ConstructorInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginClass;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public class MessageConstructorInterceptor implements ConstructorInterceptor, ExtendedOriginInterceptor {
    @Override
    public void onConstructed(InterceptorParam.ConstructorInterParam interceptorParam) {
        if (!ContextManager.currentSpan().isAvailable()) {
            return;
        }
        ExtendedOriginClass extendedOriginClass = interceptorParam.getOrigin();
        ContextCarrier carrier = new ContextCarrier();
        // Stores the carrier only when inject reports success, so a failed injection leaves the
        // field null and the producer skips that message.
        if (ContextManager.inject(carrier)) {
            extendedOriginClass.setEvleRixField(carrier);
        }
    }
}
