/*
 * Exercises the public SDK in one of two modes picked by the sdk.mode property. In sampling mode
 * it polls the traced sampled() until EvlerixContext reports tracing, then calls it nine more
 * times. Otherwise it registers a gauge and serves one servlet on embedded Tomcat whose GET calls
 * outer(). outer() in turn calls the traced, counted and timed methods and hands two tasks to a
 * single worker thread. Twenty local HTTP requests then drive that servlet.
 */
package com.jd.evlerix.it.sdk;

import com.jd.evlerix.profiler.sdk.EvlerixContext;
import com.jd.evlerix.profiler.sdk.metric.Gauges;
import com.jd.evlerix.profiler.sdk.metric.PFCount;
import com.jd.evlerix.profiler.sdk.metric.PFGauge;
import com.jd.evlerix.profiler.sdk.metric.PFTimed;
import com.jd.evlerix.profiler.sdk.trace.PFAsyncTracing;
import com.jd.evlerix.profiler.sdk.trace.PFTracing;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A program using the public SDK: by default it serves one servlet on embedded Tomcat that calls the annotated
 * methods; -Dsdk.mode=sampling calls one traced method ten times once it is traced.
 */
public class SdkApp {

    /**
     * Its one thread runs both tasks of outer() in turn; it is not a daemon, so the JVM stays up
     * until System.exit(0).
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void main(String[] args) throws Exception {
        SdkApp app = new SdkApp();
        if ("sampling".equals(System.getProperty("sdk.mode"))) {
            // At most 200 polls 100 ms apart, about 20 s, stopping at the first call that returns
            // true.
            for (int i = 0; i < 200 && !app.sampled(); i++) {
                Thread.sleep(100);
            }
            // i runs 1 to 9, so together with the call that ended the first loop this gives ten
            // calls.
            for (int i = 1; i < 10; i++) {
                app.sampled();
            }
        } else {
            new SdkGauges();
            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(Files.createTempDirectory("sdk-tomcat").toString());
            // Port 0 lets the OS choose a free port; getLocalPort() can only report it after
            // start().
            tomcat.setPort(0);
            Context context = tomcat.addContext("", new File(".").getAbsolutePath());
            Tomcat.addServlet(context, "outer", new HttpServlet() {
                @Override
                protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
                    app.outer();
                }
            });
            context.addServletMappingDecoded("/outer", "outer");
            tomcat.start();
            URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/outer");
            // op ids come from the naming center on first use; warm up, then make the call that counts
            for (int i = 0; i < 20; i++) {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try (InputStream in = conn.getInputStream()) {
                    while (in.read() >= 0) {
                        // drain
                    }
                }
                // With i == 18 the 2000 ms pause falls after the nineteenth request, just before
                // the twentieth and last.
                Thread.sleep(i == 18 ? 2000 : 200);
            }
        }
        System.out.println("sdk app done");
        Thread.sleep(60000);
        System.exit(0);
    }

    @PFTracing(name = "sampled")
    public boolean sampled() {
        return EvlerixContext.getInstance().tracing();
    }

    @PFTracing(name = "outer")
    public void outer() {
        EvlerixContext ctx = EvlerixContext.getInstance();
        ctx.traceTagAppender().append("user", "alice");
        inner();
        count();
        timed();
        try {
            // get() blocks until the task has run, so both tasks finish before outer() prints; a
            // task's failure is rethrown as IllegalStateException.
            EXECUTOR.submit(new AsyncTask()).get();
            EXECUTOR.submit(EvlerixContext.wrap("wrapped-task", () -> { })).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.out.println("outer available=" + ctx.available() + " tracing=" + ctx.tracing() + " traceId=" + ctx.traceId());
    }

    @PFTracing
    public void inner() {
    }

    @PFCount(name = "sdk.count", metricTags = {"kind=demo"})
    public void count() {
    }

    @PFTimed(name = "sdk.timed")
    public void timed() {
    }

    /** A gauge read by the metric reporter. */
    @PFGauge(name = "sdk.gauge")
    public static class SdkGauges implements Gauges<Integer> {
        @Override
        public Integer getValue() {
            // A fixed value, so the reported gauge can be checked exactly.
            return 42;
        }
    }

    /** Continues the trace of the thread that created it. */
    @PFAsyncTracing
    public static class AsyncTask implements Runnable {
        @Override
        public void run() {
            // Runs on the executor thread, not on the servlet thread that submitted the task.
            EvlerixContext.getInstance().traceTagAppender().append("async", "yes");
        }
    }
}
