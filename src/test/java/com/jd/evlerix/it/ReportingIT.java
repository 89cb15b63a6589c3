/*
 * Starts one Backend and one AlarmApp agent for the whole class, and all three tests share them.
 * start() takes the agent's app and instance ids from the backend's first connect line, and the
 * tests match report lines against that text. The reconnect delay is set to 1 s so the reconnect
 * test sees a new connect soon.
 */
package com.jd.evlerix.it;

import com.jd.evlerix.it.transport.AlarmApp;
import com.jd.evlerix.stub.server.Collector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * One agent, started as a user starts it, reports to the collector: its
 * connect, its runtime info (type 4) and an alarm handed to AlarmReporter (type 3); it reconnects
 * by itself when the collector comes back.
 */
public class ReportingIT {

    private static Backend backend;
    private static AgentProcess app;
    private static String agent;

    @BeforeClass
    public static void start() throws Exception {
        backend = new Backend("remote.report.client.reconnect.delay", "1");
        app = AgentProcess.start(backend.agentArgs("reporting"), AlarmApp.class);
        // For example, "connect app=5 ins=2 ..." becomes "app=5 ins=2".
        agent = backend.awaitLine("^connect app=", 60).replaceAll("^connect (app=\\d+ ins=\\d+) .*", "$1");
    }

    @AfterClass
    public static void stop() {
        app.close();
        backend.close();
    }

    @Test
    public void runtimeInfoArrivesAsType4() throws Exception {
        backend.awaitLine("^report type=4 " + agent + " RuntimeInfo\\{.*evlerix\\.agent\\.version=1\\.0\\.0", 30);
    }

    @Test
    public void alarmArrivesAsType3() throws Exception {
        app.awaitLine("alarm handed over", 30);
        backend.awaitLine("^report type=3 " + agent + " alarm name=\"disk\" timestamp=1234 tags=\\{mount=/data\\} message=\"disk almost full\"", 30);
    }

    @Test
    public void agentReconnectsWhenTheCollectorComesBack() throws Exception {
        // Runs the other two checks first so they pass before the collector stops, whatever order
        // JUnit picks.
        runtimeInfoArrivesAsType4();
        alarmArrivesAsType3();
        int port = backend.server().getJmtpPort();
        // Only the collector stops; its port is kept so a new collector can take it.
        backend.server().getCollector().stop();
        app.awaitLine("disconnected", 30);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The new collector listens on the same port and writes its lines into out, which the loop
        // below reads.
        Collector restarted = new Collector(port, new PrintStream(out, true, "UTF-8"), null);
        restarted.start();
        try {
            long deadline = System.currentTimeMillis() + 60000;
            // A newline is prepended so a connect on the very first line also matches; the ids
            // must equal the earlier ones, so the agent comes back as itself.
            while (!("\n" + out.toString("UTF-8")).contains("\nconnect " + agent + " ")) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("no reconnect:\n" + out.toString("UTF-8") + "\n" + app.output());
                }
                Thread.sleep(200);
            }
        } finally {
            // Stopped in finally, so the port is freed whether or not the agent reconnected.
            restarted.stop();
        }
    }
}
