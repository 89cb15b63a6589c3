/*
 * Drives one BaseTracingContext directly, with its services answered by dynamic proxies from
 * service(). The tests check, by finish order, which span stays active, which nodes get reported
 * and how span ids are numbered. The proxies record every reported TracingNode in reported and
 * draw ids from seq. JUnit makes a new instance for each test, so ctx, reported and seq start
 * fresh every time.
 */
package com.jd.evlerix.it;

import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.common.protocol.ID;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.reporter.TracingReporter;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.IdGenerateService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.BaseTracingContext;
import com.jd.evlerix.profiler.tracer.context.BaseTracingSpan;
import com.jd.evlerix.profiler.tracer.context.ContextSnapshot;
import com.jd.evlerix.profiler.tracer.context.TracingNode;
import com.jd.evlerix.profiler.tracer.context.TracingSpanContext;
import com.jd.evlerix.profiler.tracer.sampling.SamplingPolicy;
import com.jd.evlerix.profiler.tracer.sampling.SamplingPolicyService;
import com.jd.evlerix.profiler.utils.NamedIntIdHolder;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the per-thread trace engine: span stack, node stack and span ids, with stand-in services
 * (operation names starting with "missing" have no id yet).
 */
public class TracerCoreIT {

    /**
     * Nodes handed to the proxy's report method, in report order.
     */
    private final List<TracingNode> reported = new ArrayList<>();
    /**
     * Counter behind every traceId and traceNodeId, so no two ids requested in one test are equal.
     */
    private long seq;
    private final BaseTracingContext ctx = new BaseTracingContext(service(ProfilerContext.class), service(IdGenerateService.class));

    @Test
    public void aSpanWithoutOperationIdOrSnapshotEndsNeitherItsParentNorLeavesANode() {
        ctx.createSpan("outer", BuiltInComponent.CUSTOM_SPAN);
        ctx.createSpan("missing-inner", BuiltInComponent.CUSTOM_SPAN);
        // Ending the span that has no operation id must leave outer active rather than end it too.
        ctx.finish();
        assertEquals("outer", ((TracingSpanContext) ctx.activeSpan()).getOperationName());
        // Resuming with no snapshot and then finishing must also return to outer.
        ctx.resume(null, "callback");
        ctx.finish();
        assertEquals("outer", ((TracingSpanContext) ctx.activeSpan()).getOperationName());
        ContextSnapshot snapshot = ctx.snapshot();
        // Ending outer closes the only node, which is reported once, and leaves the thread with no
        // trace.
        ctx.finish();
        assertEquals(1, reported.size());
        assertFalse(ctx.isTracing());

        // Resuming the saved snapshot under an operation with no id must not leave a node on the
        // thread after its finish.
        ctx.resume(snapshot, "missing-async");
        ctx.finish();
        assertFalse("resumed node left on the thread", ctx.isTracing());
    }

    @Test
    public void aNestedNodeDoesNotResetTheSpanIdsOfTheOuterNode() {
        ctx.createSpan("outer", BuiltInComponent.CUSTOM_SPAN);
        ContextSnapshot snapshot = ctx.snapshot();
        // Opens a nested node on the same thread and ends it at once, so it is reported first.
        ctx.resume(snapshot, "callback");
        ctx.finish();
        ctx.createSpan("second", BuiltInComponent.CUSTOM_SPAN);
        ctx.finish();
        ctx.finish();
        // Index 1 is the outer node, whose spans must still be numbered 1 and 2 even though a
        // nested node ran between them.
        assertEquals(2, reported.size());
        List<BaseTracingSpan> spans = reported.get(1).getSpans();
        assertEquals(1, spans.get(0).getSpanId());
        assertEquals(2, spans.get(1).getSpanId());
    }

    @Test
    public void injectAndExtractWithoutANodeDoNothing() {
        ContextCarrier carrier = new ContextCarrier();
        // With no node, inject returns false and extracting an empty carrier starts nothing; once
        // a span exists, inject returns true.
        assertFalse(ctx.inject(carrier));
        ctx.extract(carrier);
        assertFalse(ctx.isTracing());
        ctx.createSpan("outer", BuiltInComponent.CUSTOM_SPAN);
        assertTrue(ctx.inject(carrier));
    }

    @SuppressWarnings("unchecked")
    private <T> T service(Class<T> type) {
        // Answers each call by method name: getService returns a proxy for the four service types
        // used and null otherwise, and the sampling policy always returns true.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getService":
                    Class<?> wanted = (Class<?>) args[0];
                    return wanted == TracingReporter.class || wanted == SamplingPolicyService.class
                            || wanted == ConfigurationService.class || wanted == IdGenerateService.class ? service(wanted) : null;
                case "report":
                    reported.add((TracingNode) args[0]);
                    return null;
                case "getSamplingPolicy":
                    return (SamplingPolicy) () -> true;
                case "traceId":
                case "traceNodeId":
                    // The first call yields ID(1, 1, 1), the next ID(1, 1, 2).
                    return new ID(1, 1, ++seq);
                case "operationId":
                    String name = (String) args[0];
                    // Names beginning with missing get a holder without an id; any other name gets
                    // its length as id, so outer gets 5.
                    return name.startsWith("missing") ? NamedIntIdHolder.of(name) : NamedIntIdHolder.of(name, name.length());
                case "applicationId":
                    return 1;
                case "isReady":
                    return true;
                default:
                    // Any other method returns false, 0 or null according to its return type.
                    return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
            }
        });
    }
}
