/*
 * Runs WebApp once under the agent for all tests. Setup waits until the process finishes and until
 * the backend holds the traced call's report, the task- worker report and the LO@ report. From the
 * caller's report head it builds two regexes: callerNode for spans in the caller's own report, and
 * calledNode for reports whose father is that node. Each test filters the backend's type=1 report
 * lines through one() or spans(). Those helpers split every line into its head and its spans and
 * keep the spans containing all given parts. The static fields are set once in run() and only read
 * by the tests.
 */
package com.jd.evlerix.it.web;

import com.jd.evlerix.it.AgentProcess;
import com.jd.evlerix.it.Backend;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * One run of {@link WebApp} under the agent; each test reads its part of the
 * reports that reached the collector.
 */
public class WebPluginsIT {

    /**
     * Comma-separated jar-name prefixes passed to AgentProcess.classPath; AddonFiltersIT reuses
     * them.
     */
    static final String CLASS_PATH_JARS = "tomcat-,httpclient-,httpcore-,commons-httpclient-,commons-logging-,commons-codec-,spring-,fastjson-,javax.servlet-api-";

    private static Backend backend;
    private static AgentProcess app;
    /** "trace=<t> node=<n>" of the traced call, and the head every node it called carries. */
    private static String callerNode;
    /**
     * Built as a regex. For a caller "trace=T node=N", it is "trace=T node=\S+ father=N": any node
     * in the same trace whose father is N.
     */
    private static String calledNode;

    @BeforeClass
    public static void run() throws Exception {
        backend = new Backend("apm.tracing.sampling", "10000");
        app = AgentProcess.start(backend.agentArgs("web"), AgentProcess.classPath(CLASS_PATH_JARS.split(",")), WebApp.class.getName());
        app.awaitLine("stopped webapp loader", 90);
        String caller = backend.awaitLine("^report type=1 .*name=\"CU@com.jd.evlerix.it.web.WebApp#call\"", 30);
        // m.group() is the whole "trace=… node=…" match, and group(2) is the caller's node.
        Matcher m = Pattern.compile("trace=(\\S+) node=(\\S+)").matcher(caller);
        assertTrue(caller, m.find());
        callerNode = m.group() + " father=-";
        calledNode = "trace=" + m.group(1) + " node=\\S+ father=" + m.group(2);
        // The worker threads report on their own.
        backend.awaitLine("^report type=1 .*tn=task-", 30);
        backend.awaitLine("^report type=1 .*name=\"LO@", 30);
    }

    @AfterClass
    public static void stop() {
        // run() may fail before assigning app or backend, so both are null-checked.
        if (app != null) {
            app.close();
        }
        if (backend != null) {
            backend.close();
        }
    }

    @Test
    public void httpClient4SpansCarryTagsAndErrorsAndSendTheHeader() throws Exception {
        // A wait of 1 suffices because these lines were printed before run() returned. The servlet
        // must have seen an evlerix header whose value starts with E.
        app.awaitLine("servlet /ok evlerix=E", 1);
        app.awaitLine("servlet /missing evlerix=E", 1);
        String ok = one(callerNode, "name=\"AHC@[GET]http://<IP>:", "path=/ok");
        assertTrue(ok, ok.contains("error=false") && ok.contains("code=200") && ok.contains("method=GET"));
        String missing = one(callerNode, "name=\"AHC@[GET]http://<IP>:", "path=/missing");
        assertTrue(missing, missing.contains("error=true") && missing.contains("code=404") && missing.contains("ex=status_code=404"));
        String fail = one(callerNode, "name=\"AHC@[GET]http://<IP>:", "path=/fail");
        assertTrue(fail, fail.contains("error=true") && fail.contains("code=500"));
    }

    @Test
    public void httpClient3SpanSendsTheHeader() throws Exception {
        app.awaitLine("servlet /v3 evlerix=E", 1);
        String span = one(callerNode, "name=\"AHC@[GET]http://<IP>:", "path=/v3");
        assertTrue(span, span.contains("error=false") && span.contains("code=200") && span.contains("method=GET"));
        one(calledNode, "name=\"Tomcat@[GET]http://<IP>:", "path=/v3");
    }

    @Test
    public void servletSpanLiesUnderTheTomcatSpan() {
        String tomcat = one(calledNode, "id=1 parent=", "name=\"Tomcat@", "path=/ok");
        // node(tomcat) restricts the search to the Tomcat span's report. The servlet span must
        // carry id=2 parent=0 upper=1 there.
        String servlet = one(node(tomcat), "id=2 parent=0 upper=1 ", "name=\"Servlet@com.jd.evlerix.it.web.WebApp$EchoServlet\"");
        assertTrue(servlet, servlet.contains("error=false"));
        String fail = one(calledNode, "name=\"Servlet@", "IllegalStateException: fail");
        assertTrue(fail, fail.contains("error=true"));
    }

    @Test
    public void tomcatSpanContinuesTheCallersTrace() {
        String ok = one(calledNode, "id=1 parent=", "name=\"Tomcat@[GET]http://<IP>:", "path=/ok");
        assertTrue(ok, ok.contains("error=false") && ok.contains("code=200") && ok.contains("@IP=127.0.0.1"));
        String missing = one(calledNode, "name=\"Tomcat@", "path=/missing");
        assertTrue(missing, missing.contains("code=404"));
        String fail = one(calledNode, "name=\"Tomcat@", "path=/fail");
        assertTrue(fail, fail.contains("error=true") && fail.contains("code=500") && fail.contains("ex=status_code=500"));
    }

    @Test
    public void asyncMethodHasOneSpanInTheCallersTrace() {
        one(calledNode, "async=true", "name=\"LO@com.jd.evlerix.it.web.WebApp$AsyncService#work\"");
    }

    @Test
    public void taskExecutorTaskHasOneSpanInTheCallersTrace() {
        one(calledNode, "name=\"SpringTaskExecutor@", "tn=task-");
    }

    @Test
    public void fastjsonCallHasOneSpan() {
        one(callerNode, "name=\"FJ@toJSONString\"");
        // The empty headRegex matches every head, so fastjson must yield exactly one span across
        // all reports.
        assertEquals(1, spans("", "name=\"FJ@").size());
    }

    @Test
    public void webappClassLoaderServesAgentClassesThroughTheAgent() throws Exception {
        app.awaitLine("enhance ClassLoader ParallelWebappClassLoader", 1);
        app.awaitLine("stopped webapp loader gave com.jd.evlerix.profiler.load.AgentLoader", 1);
    }

    /** The one span (with its report head) whose head matches {@code headRegex} and that contains every part. */
    private static String one(String headRegex, String... parts) {
        List<String> found = spans(headRegex, parts);
        // On failure, the message lists the matching spans and every trace report.
        assertEquals(found + "\n" + String.join("\n", backend.lines("^report type=1 ")), 1, found.size());
        return found.get(0);
    }

    /** The spans of the trace reports whose report head matches {@code headRegex} and that contain every part. */
    private static List<String> spans(String headRegex, String... parts) {
        List<String> found = new ArrayList<>();
        for (String line : backend.lines("^report type=1 ")) {
            // For "report type=1 h span{x} span{y}", pieces[0] is "report type=1 h" and the spans
            // are rebuilt as "… span{x}" and "… span{y}".
            String[] pieces = line.split(" span\\{");
            // Only the head is tested with find(), so text inside a span never satisfies
            // headRegex.
            if (!Pattern.compile(headRegex).matcher(pieces[0]).find()) {
                continue;
            }
            for (int i = 1; i < pieces.length; i++) {
                String span = pieces[0] + " span{" + pieces[i];
                boolean all = true;
                for (String part : parts) {
                    // With no parts, every span of a matching report is kept.
                    all &= span.contains(part);
                }
                if (all) {
                    found.add(span);
                }
            }
        }
        return found;
    }

    private static String node(String span) {
        // The first node= occurs in the report head, so this returns the span's report node.
        Matcher m = Pattern.compile("node=\\S+").matcher(span);
        assertTrue(span, m.find());
        return m.group();
    }
}
