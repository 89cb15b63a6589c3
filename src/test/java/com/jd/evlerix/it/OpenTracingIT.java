package com.jd.evlerix.it;

import com.jd.evlerix.it.opentracing.OpenTracingApp;
import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Spans made through the OpenTracing 0.30 GlobalTracer reach the collector, a continuation
 * joins its trace from another thread, and inject/extract through a text map carry the trace over.
 */
public class OpenTracingIT {

    private static final Pattern NODE = Pattern.compile("trace=(\\S+) node=(\\S+) father=(\\S+) async=(\\w+)");

    @Test
    public void globalTracerSpansReachTheCollectorAndCarryTheTrace() throws Exception {
        String cp = AgentProcess.classPath("opentracing-");
        try (Backend backend = new Backend("apm.tracing.sampling", "1");
             AgentProcess app = AgentProcess.start(backend.agentArgs("ot-demo"), cp, OpenTracingApp.class.getName())) {
            app.awaitLine("opentracing app done", 60);
            assertTrue(app.output(), app.lines().contains("registered=true"));
            assertTrue(app.output(), app.lines().contains("carrier keys=[evlerix]"));

            String clientLine = backend.awaitLine("report type=1 .*name=\"ot-client\"", 30);
            assertTrue(clientLine, clientLine.contains("tags={kind=client}"));
            Matcher client = node(clientLine);
            Matcher worker = node(backend.awaitLine("report type=1 .*name=\"ot-worker\"", 30));
            Matcher server = node(backend.awaitLine("report type=1 .*name=\"ot-server\"", 30));
            Matcher alone = node(backend.awaitLine("report type=1 .*name=\"ot-alone\"", 30));

            assertEquals("-", client.group(3));
            // continuation: same trace, an async node below the client's node
            assertEquals(client.group(1), worker.group(1));
            assertEquals(client.group(2), worker.group(3));
            assertEquals("true", worker.group(4));
            // extracted on another thread: same trace, the client's node as father
            assertEquals(client.group(1), server.group(1));
            assertEquals(client.group(2), server.group(3));
            // nothing to extract: its own trace
            assertNotEquals(client.group(1), alone.group(1));
            assertEquals("-", alone.group(3));
        }
    }

    private static Matcher node(String line) {
        Matcher m = NODE.matcher(line);
        assertTrue(line, m.find());
        return m;
    }
}
