package com.jd.evlerix.it;

import com.jd.evlerix.it.sdk.SdkApp;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A program using the public SDK, served by embedded Tomcat, read at the collector.
 */
public class SdkIT {

    @Test
    public void sdkProgramReportsTracesMetricsAndSnapshots() throws Exception {
        try (Backend backend = new Backend("remote.report.period", "2", "apm.tracing.sampling", "1",
                "apm.tracing.sampling.window.upper_limit", "1000");
             AgentProcess app = AgentProcess.start(backend.agentArgs("sdk"), AgentProcess.classPath("tomcat-"), SdkApp.class.getName())) {
            app.awaitLine("sdk app done", 90);
            List<String> calls = app.lines().stream().filter(l -> l.startsWith("outer ")).collect(java.util.stream.Collectors.toList());
            String last = calls.get(calls.size() - 1);
            // the context seen inside the traced method
            assertTrue(last, last.startsWith("outer available=true tracing=true traceId="));
            String traceId = last.substring(last.indexOf("traceId=") + 8);

            // the trace node of the last call, spans in parent/child order, the appended tag
            String node = backend.awaitLine("report type=1 .* trace=" + traceId + " node=" + traceId + " .*spans=", 30);
            assertTrue(node, node.contains("span{id=1 parent=0 upper=0 op="));
            assertTrue(node, node.matches(".*span\\{id=3 parent=0 upper=2 op=\\d+ name=\"CU@outer\" component=3:Custom .*tags=\\{user=alice}.*"));
            assertTrue(node, node.matches(".*span\\{id=4 parent=0 upper=3 op=\\d+ name=\"CU@com.jd.evlerix.it.sdk.SdkApp#inner\".*"));
            // the @PFAsyncTracing task and the wrapped task, each an async node of the same trace
            backend.awaitLine("trace=" + traceId + " node=(?!" + traceId + ")\\S+ father=" + traceId
                    + " async=true .*span\\{id=1 parent=3 .*name=\"com.jd.evlerix.it.sdk.SdkApp\\$AsyncTask#run\".*tags=\\{async=yes}", 30);
            backend.awaitLine("trace=" + traceId + " .* async=true .*parent=3 .*name=\"wrapped-task\"", 30);

            // counter, histogram and gauge values (type 2); the span's histogram with its component tag
            backend.awaitLine("report type=2 .*metric\\{id=\\d+ name=\"sdk.count\" type=2 .*value=\\[\\[kind=demo]=[1-9]", 30);
            backend.awaitLine("report type=2 .*metric\\{id=\\d+ name=\"sdk.timed\" type=1 .*value=\\[\\[]=\\{\\d+=[1-9]", 30);
            backend.awaitLine("report type=2 .*metric\\{id=\\d+ name=\"sdk.gauge\" type=4 interval=2 tags=\\[] value=42}", 30);
            backend.awaitLine("report type=2 .*metric\\{id=\\d+ name=\"CU@outer\" type=1 interval=2 tags=\\[CID=3] value=\\{\\d+=[1-9]", 30);

            // topology edge and trace path of the in-bound span
            backend.awaitLine("report type=5 .*snapshot=OP_TOPOLOGY_EDGE .*edge\\{type=TRACELESS_IN_BOUND .*name=\"Tomcat@", 30);
            backend.awaitLine("report type=5 .*snapshot=TRACE_PATH .*path\\{", 30);
        }
    }

    @Test
    public void samplingAndWindowSettingsDecideHowManyTraceNodesAreReported() throws Exception {
        // ten traced calls: the first two always, then every third while fewer than four were reported
        try (Backend backend = new Backend("apm.tracing.sampling", "3", "apm.tracing.sampling.window.lower_limit", "2",
                "apm.tracing.sampling.window.upper_limit", "4", "apm.tracing.sampling.window.size", "600");
             AgentProcess app = AgentProcess.start(backend.agentArgs("sampling"), AgentProcess.classPath("tomcat-"), SdkApp.class.getName(), "-Dsdk.mode=sampling")) {
            app.awaitLine("sdk app done", 90);
            Thread.sleep(3000);
            assertEquals(backend.lines().toString(), 4, backend.lines("report type=1 .*name=\"CU@sampled\"").size());
            assertFalse(app.output(), app.output().contains("Exception"));
        }
    }
}
