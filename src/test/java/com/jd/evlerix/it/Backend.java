/*
 * Runs the BackendServer in the test JVM, with both of its ports requested as 0 so that free ports
 * are chosen. Its settings live in a temporary properties file, which set() rewrites in full and
 * which the config center serves. Everything the server prints goes through LineSink: each line is
 * echoed to stdout with a "[backend] " prefix and kept for lines() and awaitLine. agentArgs and
 * configCenterUrl point an agent at this server.
 */
package com.jd.evlerix.it;

import com.jd.evlerix.stub.server.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The backend stand-in of stubs/server (config center and collector) on free ports, in the test's JVM,
 * keeping every line it prints.
 */
public class Backend implements AutoCloseable {

    private final File settingsFile;
    /**
     * Settings accumulate across set calls; each call writes the whole set to the file again.
     */
    private final Properties settings = new Properties();
    private final List<String> lines = new ArrayList<>();
    private final BackendServer server;

    public Backend(String... settingPairs) throws Exception {
        settingsFile = File.createTempFile("evlerix-settings", ".properties");
        settingsFile.deleteOnExit();
        // The print stream auto-flushes and encodes as UTF-8, matching the decoding in LineSink.
        server = new BackendServer(0, 0, settingsFile.getPath(), new PrintStream(new LineSink(), true, "UTF-8"));
        server.start();
        // Set before the caller's pairs, so a caller pair with the same key replaces this
        // collector address.
        settings.setProperty("remote.report.server.uri", "jmtp://127.0.0.1:" + server.getJmtpPort());
        set(settingPairs);
    }

    /** Sets settings given as key, value, key, value... and writes the settings file the config center serves. */
    public void set(String... pairs) throws Exception {
        // The i + 1 bound skips a trailing key that has no value: ("a", "1", "b") sets only a.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            settings.setProperty(pairs[i], pairs[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(settingsFile)) {
            settings.store(out, null);
        }
    }

    /** Agent arguments naming the application and pointing the agent at this config center. */
    public String agentArgs(String appName) {
        return "appName=" + appName + "&cfg.center=http%3A%2F%2F127.0.0.1%3A" + server.getConfigPort();
    }

    public String configCenterUrl() {
        return "http://127.0.0.1:" + server.getConfigPort();
    }

    public BackendServer server() {
        return server;
    }

    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** The printed lines that match {@code regex} somewhere. */
    public List<String> lines(String regex) {
        Pattern p = Pattern.compile(regex);
        // Uses find, so a regex matches anywhere in the line unless it is anchored with '^' or
        // '$'.
        return lines().stream().filter(l -> p.matcher(l).find()).collect(Collectors.toList());
    }

    /** Waits until a printed line matches {@code regex} somewhere; returns it. */
    public String awaitLine(String regex, long seconds) throws Exception {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        while (true) {
            // The check runs before the deadline test, so a line already present is returned even
            // when seconds is 0.
            List<String> found = lines(regex);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no backend line matching '" + regex + "' within " + seconds + "s:\n" + String.join("\n", lines()));
            }
            Thread.sleep(100);
        }
    }

    @Override
    public void close() {
        // The server stops before its settings file is deleted.
        server.stop();
        settingsFile.delete();
    }

    private final class LineSink extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            // Bytes are buffered until '\n' and then decoded together, so multi-byte UTF-8
            // characters are not split. A final line without '\n' is never kept.
            if (b == '\n') {
                String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
                line.reset();
                System.out.println("[backend] " + text);
                // Guarded by the same monitor that lines() copies under.
                synchronized (lines) {
                    lines.add(text);
                }
            } else {
                line.write(b);
            }
        }
    }

    @Override
    public String toString() {
        return "Backend" + Arrays.asList(server.getConfigPort(), server.getJmtpPort());
    }
}
