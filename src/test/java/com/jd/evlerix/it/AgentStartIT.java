/*
 * Boots the agent in two ways and checks the same boot log for both. PlainApp runs under
 * -javaagent with an empty argument string. EmbeddedApp runs with the agent jar only on its class
 * path and boots the agent itself. assertBootLog walks the output, checks that service activeOrder
 * never drops within a boot step, and requires the plug-in registrar to report ready.
 */
package com.jd.evlerix.it;

import com.jd.evlerix.it.app.EmbeddedApp;
import com.jd.evlerix.it.app.PlainApp;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The agent boots through -javaagent and through EvleRixEmbedProfiler.boot().
 */
public class AgentStartIT {

    /**
     * Group 1 is the service class, group 2 its activeOrder (which may be negative) and group 3
     * the ready flag.
     */
    private static final Pattern INITIALIZED = Pattern.compile("service initialized\\. service=(\\S+) activeOrder=(-?\\d+) ready=(\\w+)");

    @Test
    public void javaagentBootsServicesInOrderThenRunsTheProgram() throws Exception {
        try (AgentProcess app = AgentProcess.start("", PlainApp.class)) {
            // The child's output is the failure message, so a non-zero exit shows the full log.
            assertEquals(app.output(), 0, app.waitFor(60));
            List<String> services = assertBootLog(app);
            assertTrue(app.output(), app.output().contains("plain app done"));
            // Started without an application name: the warning names the property that is read.
            assertTrue(app.output(), app.output().contains("set jvm properties with -Devlerix.appName="));
            assertTrue(services.contains("com.jd.evlerix.profiler.service.impl.ConfigurationServiceImpl"));
            assertTrue(services.contains("com.jd.evlerix.profiler.transport.JmtpTransportClient"));
        }
    }

    @Test
    public void embeddedBootAttachesAndInstallsThePlugins() throws Exception {
        // A null agentArgs means no -javaagent is used. The agent jar is only appended to the
        // class path.
        try (AgentProcess app = AgentProcess.start(null, AgentProcess.testClassPath() + java.io.File.pathSeparator + AgentProcess.AGENT_JAR, EmbeddedApp.class.getName())) {
            assertEquals(app.output(), 0, app.waitFor(60));
            assertBootLog(app);
            assertTrue(app.output(), app.output().contains("embedded app booted"));
        }
    }

    /** Each boot step initializes its services in ascending activeOrder, ending with the plug-in registrar installed. */
    private static List<String> assertBootLog(AgentProcess app) {
        List<String> services = new ArrayList<>();
        // Starting at MIN_VALUE lets the first service of a step have any order.
        int last = Integer.MIN_VALUE;
        boolean registrarReady = false;
        for (String line : app.lines()) {
            if (line.contains("boot services.")) {
                // Each "boot services." line starts a new step, so the order may drop between
                // steps but not within one.
                last = Integer.MIN_VALUE;
            }
            Matcher m = INITIALIZED.matcher(line);
            if (m.find()) {
                int order = Integer.parseInt(m.group(2));
                // Equal orders pass, so services that share an activeOrder are accepted in either
                // sequence.
                assertTrue("out of activeOrder: " + line + "\n" + app.output(), order >= last);
                last = order;
                services.add(m.group(1));
                if (m.group(1).endsWith(".PluginRegistrar")) {
                    // A later PluginRegistrar line overwrites the flag, so the last one logged
                    // decides.
                    registrarReady = Boolean.parseBoolean(m.group(3));
                }
            }
        }
        assertTrue(app.output(), registrarReady);
        return services;
    }
}
