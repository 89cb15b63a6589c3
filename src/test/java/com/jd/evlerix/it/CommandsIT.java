/*
 * Runs a second Collector with its output captured in memory, next to a Backend configured with a
 * 1 s reconnect delay and a fault limit of 2, and AlarmApp running for 90 s. Commands sent through
 * the backend are checked by the code in their command-ack lines. Reconnection then moves the
 * agent to the second collector. From there, a Reconnection to a port with no listener should
 * bring the agent back, seen as a second backend connect line.
 */
package com.jd.evlerix.it;

import com.jd.evlerix.it.transport.AlarmApp;
import com.jd.evlerix.stub.server.Collector;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

/**
 * SubscribeSecondMetric, RefreshConfiguration, Reconnection and an unknown command are
 * answered with a COMMAND_ACK; SubscribeSecondMetric starts per-second reports of the keys it names
 * alone; Reconnection moves the agent to another collector even though the remote config names one, and an address it cannot reach is dropped after remote.report.client.ball_in.connect.fault failures, so the agent goes back.
 */
public class CommandsIT {

    @Test
    public void commandsAreAckedAndReconnectionMovesTheAgent() throws Exception {
        ByteArrayOutputStream otherOut = new ByteArrayOutputStream();
        // Port 0 picks a free port; otherOut is scanned by this class's awaitLine.
        Collector other = new Collector(0, new PrintStream(otherOut, true, "UTF-8"), null);
        other.start();
        try (Backend backend = new Backend("remote.report.client.reconnect.delay", "1", "remote.report.client.ball_in.connect.fault", "2");
             AgentProcess app = AgentProcess.start(backend.agentArgs("commands"), AlarmApp.class, "-Dapp.millis=90000")) {
            // Reduces the first connect line to "app=N ins=M", which ties every later line to this
            // agent.
            String agent = backend.awaitLine("^connect app=", 60).replaceAll("^connect (app=\\d+ ins=\\d+) .*", "$1");

            // An empty key list is expected to be refused with 500, and
            // "java.jvm.gc|java.jvm.thread" to be accepted with 200.
            send(backend, "SubscribeSecondMetric", "");
            backend.awaitLine("^command-ack " + agent + " .* name=SubscribeSecondMetric code=500 ", 30);
            send(backend, "SubscribeSecondMetric", "java.jvm.gc|java.jvm.thread");
            backend.awaitLine("^command-ack " + agent + " .* name=SubscribeSecondMetric code=200 ", 30);
            backend.awaitLine("^report type=6 " + agent + " .*name=\"java\\.jvm\\.gc\\.", 10);
            backend.awaitLine("^report type=6 " + agent + " .*name=\"java\\.jvm\\.thread\\.", 10);
            // The negative lookahead matches any per-second report whose metric name has neither
            // prefix, so the list must stay empty.
            assertTrue(backend.lines("^report type=6 .*name=\"(?!java\\.jvm\\.(gc|thread)\\.)").isEmpty());
            // The leading 7 in "7|x" is expected back as version=7 in the backend's config line.
            send(backend, "RefreshConfiguration", "7|x");
            backend.awaitLine("^command-ack " + agent + " .* name=RefreshConfiguration code=200 ", 30);
            backend.awaitLine("^config app=\\d+ version=7 ", 5);
            send(backend, "NoSuchCommand", "");
            backend.awaitLine("^command-ack " + agent + " .* name=NoSuchCommand code=400 message=\"Unsupported !\"", 30);

            send(backend, "Reconnection", "jmtp://127.0.0.1:" + other.getPort());
            backend.awaitLine("^command-ack " + agent + " .* name=Reconnection code=200 ", 30);
            // The leading "\n" anchors the text at a line start. awaitLine prefixes the output
            // with "\n" so the first line qualifies too.
            awaitLine(otherOut, "\nconnect " + agent + " ");

            int deadPort;
            // Opens and then closes a socket only to obtain a port number with no listener left on
            // it.
            try (ServerSocket socket = new ServerSocket(0)) {
                deadPort = socket.getLocalPort();
            }
            // Sent from the other collector, because the agent is connected there now.
            other.sendCommand("Reconnection", ("jmtp://127.0.0.1:" + deadPort).getBytes(StandardCharsets.UTF_8));
            long deadline = System.currentTimeMillis() + 60000;
            // Counts this agent's connects at the backend: one at startup, and a second once it
            // has come back.
            while (backend.lines("^connect " + agent + " ").size() < 2) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("agent did not come back:\n" + String.join("\n", backend.lines()) + "\n" + app.output());
                }
                Thread.sleep(200);
            }
        } finally {
            // Stops the other collector even on failure, after the backend and the app have been
            // closed by the try block.
            other.stop();
        }
    }

    private static void send(Backend backend, String name, String payload) {
        // sendCommand is expected to reach exactly one agent; a count other than 1 fails the test.
        if (backend.server().sendCommand(name, payload.getBytes(StandardCharsets.UTF_8)) != 1) {
            throw new AssertionError("no agent to send " + name + " to");
        }
    }

    private static void awaitLine(ByteArrayOutputStream out, String text) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        // Polls every 200 ms for up to 30 s, decoding the whole buffer on each pass.
        while (!("\n" + out.toString("UTF-8")).contains(text)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no '" + text.trim() + "' in:\n" + out.toString("UTF-8"));
            }
            Thread.sleep(200);
        }
    }
}
