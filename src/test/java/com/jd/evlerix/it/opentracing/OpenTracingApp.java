package com.jd.evlerix.it.opentracing;

import com.jd.evlerix.profiler.sdk.trace.PFTracing;
import io.opentracing.ActiveSpan;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapExtractAdapter;
import io.opentracing.propagation.TextMapInjectAdapter;
import io.opentracing.util.GlobalTracer;

import java.util.HashMap;
import java.util.Map;

/**
 * Traces with the OpenTracing 0.30 API through GlobalTracer: an active span, a continuation on
 * another thread, and a trace carried in a text map to a second thread.
 */
public class OpenTracingApp {

    /** Gives the agent a reason to set up its interceptors for this program's class loader. */
    @PFTracing(name = "ot-boot")
    public void boot() {
    }

    public static void main(String[] args) throws Exception {
        new OpenTracingApp().boot();
        Tracer tracer = GlobalTracer.get();
        System.out.println("registered=" + GlobalTracer.isRegistered());

        Map<String, String> carrier = new HashMap<>();
        try (ActiveSpan client = tracer.buildSpan("ot-client").withTag("kind", "client").startActive()) {
            ActiveSpan.Continuation continuation = client.capture();
            Thread worker = new Thread(() -> {
                try (ActiveSpan span = continuation.activate()) {
                    span.setTag("side", "worker");
                }
            }, "ot-worker");
            worker.start();
            worker.join();
            tracer.inject(client.context(), Format.Builtin.TEXT_MAP, new TextMapInjectAdapter(carrier));
        }
        System.out.println("carrier keys=" + carrier.keySet());

        Thread server = new Thread(() -> {
            try (ActiveSpan span = tracer.buildSpan("ot-server").startActive()) {
                tracer.extract(Format.Builtin.TEXT_MAP, new TextMapExtractAdapter(carrier));
            }
            // A map without the agent's entry leaves the new trace as it is.
            try (ActiveSpan span = tracer.buildSpan("ot-alone").startActive()) {
                tracer.extract(Format.Builtin.TEXT_MAP, new TextMapExtractAdapter(new HashMap<>()));
            }
        }, "ot-server");
        server.start();
        server.join();
        System.out.println("opentracing app done");
        Thread.sleep(30000);
    }
}
