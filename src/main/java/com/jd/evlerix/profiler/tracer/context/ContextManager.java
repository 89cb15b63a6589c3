/*
 * Static entry point that keeps one tracing context per thread and forwards every span, snapshot,
 * inject and extract call to it. initialize must run first. Until the id service it stores exists
 * and reports ready, getContext returns the shared no-op context without caching it, so calls
 * quietly do nothing. Once the service is ready, the first getContext on a thread builds a
 * BaseTracingContext and reuses it on that thread until clean removes it. The carrier-code
 * overloads decode with CarrierCodec before delegating.
 */
package com.jd.evlerix.profiler.tracer.context;

import com.jd.evlerix.profiler.common.codec.CarrierCodec;
import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.IdGenerateService;
import com.jd.evlerix.profiler.service.ProfilerContext;

/**
 * 用于跟踪上下文的启动，激活，和传播
 */
public class ContextManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContextManager.class);

    /**
     * Only real contexts are stored here, so a thread that received the no-op context tries again
     * to create a real one on its next call.
     */
    private static final ThreadLocal<TracingContext> TRACING_CONTEXT_THREAD_LOCAL = new ThreadLocal<TracingContext>();

    private static ProfilerContext PROFILER_CONTEXT;
    private static IdGenerateService ID_GENERATE_SERVICE;

    /**
     * Reads the id service out of the given profiler context. Calling this again replaces both
     * fields but leaves contexts already cached on threads untouched.
     */
    public static void initialize(ProfilerContext profilerContext) {
        PROFILER_CONTEXT = profilerContext;
        ID_GENERATE_SERVICE = profilerContext.getService(IdGenerateService.class);
    }

    public static ProfilerContext profilerContext() {
        return PROFILER_CONTEXT;
    }

    /**
     * Never returns null. It falls back to the shared no-op span when no span is active, so
     * callers can tag or log without checking.
     */
    public static TracingSpan currentSpan() {
        TracingSpan span = getContext().activeSpan();
        if (span == null) {
            span = TracingSpanContext.noopInstance();
        }
        return span;
    }

    public static boolean inject(ContextCarrier carrier) {
        return getContext().inject(carrier);
    }

    public static boolean inject(ContextCarrier carrier, ContextSnapshot snapshot) {
        return getContext().inject(carrier, snapshot);
    }

    /**
     * A decode failure ends the call without extracting anything. A null code still reaches
     * extract, with a null carrier.
     */
    public static <T> void extract(T carrierCode, CarrierCodec.Converter<T> converter) {
        ContextCarrier carrier = null;
        if (carrierCode != null) {
            try {
                carrier = CarrierCodec.decode(carrierCode, converter);
            } catch (Exception ignored) {
                LOGGER.debug("decode carrier-code fault. will ignore. code={}", carrierCode);
                return;
            }
        }
        extract(carrier);
    }

    public static void extract(ContextCarrier carrier) {
        getContext().extract(carrier);
    }

    public static void finishCurrentSpan() {
        getContext().finish();
    }

    public static TracingSpan createSpan(String operationName, Component component) {
        return getContext().createSpan(operationName, component);
    }

    public static TracingSpan createSpan(String operationName, Component component, ContextCarrier carrier) {
        return getContext().createSpan(operationName, component, carrier);
    }

    /**
     * Unlike extract, a decode failure here is only logged. The span is still created with a null
     * carrier, so the caller always gets a span back.
     */
    public static <T> TracingSpan createSpan(String operationName, Component component,
                                             T carrierCode, CarrierCodec.Converter<T> converter) {
        ContextCarrier carrier = null;
        if (carrierCode != null) {
            try {
                carrier = CarrierCodec.decode(carrierCode, converter);
            } catch (Exception ignored) {
                LOGGER.debug("decode carrier-code fault. will ignore. code={}", carrierCode);
            }
        }
        return getContext().createSpan(operationName, component, carrier);
    }

    /**
     * clean context
     * 清理跟踪上下文
     */
    public static void clean() {
        // Without this, the next task run on the same thread, such as a pooled thread, would pick
        // up the old context from the ThreadLocal.
        TRACING_CONTEXT_THREAD_LOCAL.remove();
    }

    public static ContextSnapshot snapshot() {
        return getContext().snapshot();
    }

    public static ContextSnapshot snapshot(String operationName, Component component) {
        return getContext().snapshot(operationName, component);
    }

    public static TracingSpan resume(ContextSnapshot contextSnapshot, String operationName, Component component) {
        // The context's resume takes the component before the operation name, so the arguments are
        // reordered here.
        return getContext().resume(contextSnapshot, component, operationName);
    }

    public static TracingSpan resume(ContextSnapshot contextSnapshot, String operationName) {
        return getContext().resume(contextSnapshot, operationName);
    }

    /**
     * The context's boolean result is discarded.
     */
    public static void resume(ContextSnapshot contextSnapshot) {
        getContext().resume(contextSnapshot);
    }

    public static boolean isTracing() {
        return getContext().isTracing();
    }

    /**
     * If the thread has no context and the id service is missing or not ready, the no-op singleton
     * is returned and nothing is cached. Otherwise a new context is built once per thread, cached,
     * and returned on later calls.
     */
    public static TracingContext getContext() {
        TracingContext context = TRACING_CONTEXT_THREAD_LOCAL.get();
        if (context == null) {
            if (ID_GENERATE_SERVICE == null || !ID_GENERATE_SERVICE.isReady()) {
                return NoopTracingContext.instance();
            } else {
                context = new BaseTracingContext(PROFILER_CONTEXT, ID_GENERATE_SERVICE);
            }
            TRACING_CONTEXT_THREAD_LOCAL.set(context);
        }
        return context;
    }

    public static boolean isCollectDetail() {
        return getContext().isCollectDetail();
    }

    public static Component currentSpanComponent() {
        return getContext().activeSpanComponent();
    }


}
