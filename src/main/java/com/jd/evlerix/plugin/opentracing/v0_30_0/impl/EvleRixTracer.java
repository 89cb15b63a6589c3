package com.jd.evlerix.plugin.opentracing.v0_30_0.impl;

import com.jd.evlerix.profiler.common.codec.CarrierCodec;
import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.tracer.context.ContextManager;

import io.opentracing.ActiveSpan;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMap;

import java.util.Map;

public class EvleRixTracer implements Tracer {

    @Override
    public SpanBuilder buildSpan(String operationName) {
        return new EvleRixSpanBuilder(operationName);
    }

    @Override
    public <C> void inject(SpanContext spanContext, Format<C> format, C carrier) {
        // text_map|http_header
        if (Format.Builtin.TEXT_MAP.equals(format) || Format.Builtin.HTTP_HEADERS.equals(format)) {

            ContextCarrier contextCarrier = new ContextCarrier();
            // Data comes from the current thread's context, not from spanContext. Nothing is
            // written if injection fails; else the encoded carrier goes under the header the HTTP
            // plug-ins use.
            if (ContextManager.inject(contextCarrier)) {
                // These formats are expected to use a TextMap carrier. Any other carrier type
                // throws ClassCastException.
                TextMap otCarrier = (TextMap) carrier;
                otCarrier.put(ContextCarrier.HEADER, contextCarrier.encode2Base64Str());
            }
        }
    }

    @Override
    public <C> SpanContext extract(Format<C> format, C carrier) {
        // text_map|http_header
        if (Format.Builtin.TEXT_MAP.equals(format) || Format.Builtin.HTTP_HEADERS.equals(format)) {
            // 提取出内容
            String carrierCode = null;
            for (Map.Entry<String, String> entry : (TextMap) carrier) {
                if (ContextCarrier.HEADER.equalsIgnoreCase(entry.getKey())) {
                    carrierCode = entry.getValue();
                }
            }
            // The decoded carrier is applied directly to the current thread's context. The returned
            // context carries no data.
            ContextManager.extract(carrierCode, CarrierCodec.BASE64_CONVERTER);
        }
        return new EvleRixSpanContext();
    }

    @Override
    public ActiveSpan activeSpan() {
        // Wraps whatever span is current, and returns a new wrapper on each call.
        return new EvleRixActiveSpan(new EvleRixSpan(this));
    }

    @Override
    public ActiveSpan makeActive(Span span) {
        // Only spans created by this tracer can be made active. Other Span types throw
        // ClassCastException.
        return new EvleRixActiveSpan((EvleRixSpan) span);
    }
}
