/*
 * Starts PlainApp processes with the agent attached and inspects their console output to check the
 * log level setting and the per-window line cap.
 */
package com.jd.evlerix.it;

import com.jd.evlerix.it.app.PlainApp;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The level comes from evlerix.log.level, and LogRestrictor caps the lines per window.
 */
public class LoggingIT {

    @Test
    public void debugLinesShowOnlyAtDebugLevel() throws Exception {
        // Both processes run at once; only the second sets evlerix.log.level=DEBUG, and the first
        // keeps the default.
        try (AgentProcess quiet = AgentProcess.start("", PlainApp.class);
             AgentProcess debug = AgentProcess.start("", PlainApp.class, "-Devlerix.log.level=DEBUG")) {
            quiet.waitFor(60);
            debug.waitFor(60);
            // Without the level property, DEBUG lines are absent while INFO lines still appear.
            assertFalse(quiet.output(), quiet.output().contains(" DEBUG "));
            assertTrue(quiet.output(), quiet.output().contains(" INFO "));
            assertTrue(debug.output(), debug.output().contains(" DEBUG "));
        }
    }

    @Test
    public void restrictorCapsTheLinesOfAWindow() throws Exception {
        try (AgentProcess app = AgentProcess.start("log.restrict.limit=3", PlainApp.class)) {
            app.waitFor(60);
            List<String> lines = app.lines();
            int start = -1;
            // Keeps the index of the last line naming the LogRestrictor service, because start is
            // overwritten on each match.
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).contains("service=com.jd.evlerix.profiler.service.impl.LogRestrictor")) {
                    start = i;
                }
            }
            assertTrue(app.output(), start >= 0);
            // Counts only the lines from there that begin with a yyyy-MM-dd date, so other output
            // of the app is not counted.
            long agentLines = lines.subList(start, lines.size()).stream().filter(l -> l.matches("^\\d{4}-\\d\\d-\\d\\d .*")).count();
            // The restrictor's own start line is the first of the three.
            assertEquals(app.output(), 3, agentLines);
        }
    }
}
