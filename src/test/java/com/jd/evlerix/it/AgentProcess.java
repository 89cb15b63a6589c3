/*
 * Starts a child JVM with the test's own java executable, optionally adding -javaagent for
 * AGENT_JAR, and merges stderr into stdout. A daemon thread copies each output line into a
 * synchronized list. The test thread polls that list through lines(), awaitLine and waitFor.
 * close() kills the process, so try-with-resources ends the child even when an assertion fails.
 */
package com.jd.evlerix.it;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A child JVM running a test program, optionally under {@code -javaagent}; keeps every line it prints.
 */
public class AgentProcess implements AutoCloseable {

    /**
     * Read from the evlerix.agent.jar system property, with a default relative to the working
     * directory. The path is made absolute so that the child JVM and -javaagent resolve it the
     * same way.
     */
    public static final String AGENT_JAR = new File(System.getProperty("evlerix.agent.jar", "target/evlerix-agent.jar")).getAbsolutePath();

    private final Process process;
    /**
     * The reader thread appends while test threads read, so every iteration goes through lines(),
     * which copies the list under its lock.
     */
    private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

    private AgentProcess(List<String> command, Map<String, String> env) throws Exception {
        // Merging stderr into stdout puts stack traces and log lines into the same list, in the
        // order the child wrote them.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(env);
        process = builder.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // The loop ends when the child's stream closes. A read error stops collection
                // silently, and lines after it are not kept.
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a reader blocked on a child that is still alive never keeps the test JVM from
        // exiting.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Starts {@code mainClass} with the test classes on its class path.
     *
     * @param agentArgs null for no {@code -javaagent}, else the agent's argument string
     */
    public static AgentProcess start(String agentArgs, Class<?> mainClass, String... jvmOptions) throws Exception {
        return start(agentArgs, testClassPath(), mainClass.getName(), jvmOptions);
    }

    public static AgentProcess start(String agentArgs, String classPath, String mainClass, String... jvmOptions) throws Exception {
        return startWithEnv(Collections.<String, String>emptyMap(), agentArgs, classPath, mainClass, jvmOptions);
    }

    /** As above, with {@code env} added to the child's environment. */
    public static AgentProcess startWithEnv(Map<String, String> env, String agentArgs, String classPath, String mainClass, String... jvmOptions) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        if (agentArgs != null) {
            // Empty agentArgs give "-javaagent:<jar>" with no '='; "appName=x" gives
            // "-javaagent:<jar>=appName=x".
            command.add("-javaagent:" + AGENT_JAR + (agentArgs.isEmpty() ? "" : "=" + agentArgs));
        }
        // JVM options come before -cp and the main class, so the JVM takes them and they are not
        // passed as program arguments.
        Collections.addAll(command, jvmOptions);
        command.add("-cp");
        command.add(classPath);
        command.add(mainClass);
        return new AgentProcess(command, env);
    }

    /** The test classes plus the jars of this JVM's class path whose file names start with one of {@code jarPrefixes}. */
    public static String classPath(String... jarPrefixes) throws Exception {
        StringBuilder cp = new StringBuilder(testClassPath());
        // An entry is added when its file name starts with a prefix and ends in ".jar". The break
        // keeps an entry that matches two prefixes from being added twice.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            String name = new File(entry).getName();
            for (String prefix : jarPrefixes) {
                if (name.startsWith(prefix) && name.endsWith(".jar")) {
                    cp.append(File.pathSeparator).append(entry);
                    break;
                }
            }
        }
        return cp.toString();
    }

    public static String testClassPath() throws Exception {
        // The location where this class was loaded from, which is the directory or jar of the test
        // classes.
        return new File(AgentProcess.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /** Waits until the program ends and returns its exit code. */
    public int waitFor(long seconds) throws Exception {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            // The message includes everything the child printed, so a hang can be diagnosed from
            // the test report.
            throw new AssertionError("program still running after " + seconds + "s:\n" + output());
        }
        // A fixed 200 ms pause gives the reader thread time to store the last lines after exit; it
        // is a delay, not a join.
        Thread.sleep(200);
        return process.exitValue();
    }

    /** Waits until a printed line contains {@code text}; returns that line. */
    public String awaitLine(String text, long seconds) throws Exception {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        // Scans a fresh copy every 100 ms. A matching line printed before the call is returned at
        // once.
        while (System.currentTimeMillis() < deadline) {
            for (String line : lines()) {
                if (line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no line with '" + text + "' within " + seconds + "s:\n" + output());
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public String output() {
        return String.join("\n", lines());
    }

    @Override
    public void close() {
        // Kills the child without waiting for it to exit.
        process.destroyForcibly();
    }
}
