/*
 * Part of the stand-in for the agent's backend (config/naming center and collector).
 */
package com.jd.evlerix.stub.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Starts the config/naming center (HTTP) and the collector (JMTP) side by side.
 * <p>
 * {@code java -Dcfg.port=1800 -Djmtp.port=20560 -jar evlerix-server.jar <settings file>}; port 0
 * takes any free port. The bound ports are printed at start. A line typed on standard input,
 * {@code <command> <payload>}, is sent as a command to every connected agent.
 */
public class BackendServer {

    public static final int DEFAULT_CONFIG_PORT = 1800;

    public static final int DEFAULT_JMTP_PORT = 20560;

    private final PrintStream out;
    private final ConfigCenter configCenter;
    private final Collector collector;

    public BackendServer(int configPort, int jmtpPort, String settingsPath) {
        this(configPort, jmtpPort, settingsPath, System.out);
    }

    public BackendServer(int configPort, int jmtpPort, String settingsPath, PrintStream out) {
        this.out = out;
        this.configCenter = new ConfigCenter(configPort, settingsPath, out, this::sendCommand);
        this.collector = new Collector(jmtpPort, out, this.configCenter::operationName);
    }

    /**
     * The collector listens first, so the config center never hands out settings for a collector
     * that is not there yet.
     */
    public void start() throws IOException {
        collector.start();
        try {
            configCenter.start();
        } catch (IOException e) {
            collector.stop();
            throw e;
        }
        out.println("collector listening on 127.0.0.1:" + collector.getPort());
        out.println("config center listening on 127.0.0.1:" + configCenter.getPort());
    }

    public void stop() {
        configCenter.stop();
        collector.stop();
    }

    public int getConfigPort() {
        return configCenter.getPort();
    }

    public int getJmtpPort() {
        return collector.getPort();
    }

    public ConfigCenter getConfigCenter() {
        return configCenter;
    }

    public Collector getCollector() {
        return collector;
    }

    public int sendCommand(String name, byte[] payload) {
        return collector.sendCommand(name, payload);
    }

    /**
     * Handles one typed line: the command name, then after the first blank the payload.
     */
    public int command(String line) {
        String trimmed = line.trim();
        int blank = trimmed.indexOf(' ');
        String name = blank < 0 ? trimmed : trimmed.substring(0, blank);
        String payload = blank < 0 ? "" : trimmed.substring(blank + 1).trim();
        int sent = sendCommand(name, payload.getBytes(StandardCharsets.UTF_8));
        out.println("command name=" + name + " payload=" + Collector.quote(payload) + " -> " + sent);
        return sent;
    }

    private static int port(String property, int defaultPort) {
        String value = System.getProperty(property);
        if (value == null || value.trim().isEmpty()) {
            return defaultPort;
        }
        int port = Integer.parseInt(value.trim());
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException(property + " out of range: " + port);
        }
        return port;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java [-Dcfg.port=" + DEFAULT_CONFIG_PORT + "] [-Djmtp.port=" + DEFAULT_JMTP_PORT
                    + "] -jar evlerix-server.jar <settings file>");
            System.exit(2);
        }
        final BackendServer server = new BackendServer(
                port("cfg.port", DEFAULT_CONFIG_PORT), port("jmtp.port", DEFAULT_JMTP_PORT), args[0]);
        server.start();
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread("backend-stop") {
            @Override
            public void run() {
                server.stop();
                stopped.countDown();
            }
        });

        // Without standard input (CI, background runs) the server goes on until it is stopped.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                server.command(line);
            }
        }
        stopped.await();
    }
}
