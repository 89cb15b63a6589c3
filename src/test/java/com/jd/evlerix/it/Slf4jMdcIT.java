/*
 * Runs MdcLogApp with slf4j and logback on its class path against a Backend that samples every
 * trace, then matches the MDC values in the app's log lines against the trace ids the backend
 * reports.
 */
package com.jd.evlerix.it;

import com.jd.evlerix.it.mdc.MdcLogApp;
import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Log lines inside a traced call carry the reported trace id under the MDC key PFTID; lines
 * after it, on the same pooled thread, carry none.
 */
public class Slf4jMdcIT {

    @Test
    public void traceIdIsInTheMdcInsideTracedCallsOnly() throws Exception {
        StringBuilder cp = new StringBuilder(AgentProcess.classPath("slf4j-api-"));
        // Adds every jar in target/child-libs/logback to the class path.
        for (File jar : new File("target/child-libs/logback").listFiles()) {
            cp.append(File.pathSeparator).append(jar.getPath());
        }
        try (Backend backend = new Backend("apm.tracing.sampling", "1");
             AgentProcess app = AgentProcess.start(backend.agentArgs("mdc-demo"), cp.toString(), MdcLogApp.class.getName(),
                     "-Dlogback.configurationFile=com/jd/evlerix/it/mdc/logback.xml")) {
            app.awaitLine("mdc app done", 60);
            backend.awaitLine("report type=1 .*name=\"CU@mdc-work\"", 30);
            // Gives the remaining trace reports time to arrive before the lines are collected
            // once.
            Thread.sleep(3000);
            List<String> traces = backend.lines("report type=1 .*name=\"CU@mdc-work\"");
            int inside = 0;
            int after = 0;
            for (String line : app.lines()) {
                // Matches lines like "MdcLogApp PFTID=[id] word"; group 1 is the MDC value, empty
                // when unset, and group 2 is the last word.
                Matcher m = Pattern.compile("^MdcLogApp PFTID=\\[(.*)] (\\w+)$").matcher(line);
                if (!m.find()) {
                    continue;
                }
                if (m.group(2).equals("after")) {
                    assertEquals(app.output(), "", m.group(1));
                    after++;
                } else {
                    String traceId = m.group(1);
                    // Any line not marked after must carry an id that appears as trace= in some
                    // reported CU@mdc-work trace.
                    assertTrue(line, !traceId.isEmpty() && traces.stream().anyMatch(t -> t.contains(" trace=" + traceId + " ")));
                    inside++;
                }
            }
            // Six lines inside traced calls and three after them are expected.
            assertEquals(app.output(), 6, inside);
            assertEquals(app.output(), 3, after);
        }
    }
}
