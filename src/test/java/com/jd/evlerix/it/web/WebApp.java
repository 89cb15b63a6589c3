/*
 * Starts an embedded Tomcat on loopback with one servlet mapped to every path, then makes one
 * @PFTracing call. That call sends HTTP requests through HttpClient 4 and 3, starts a Spring
 * @Async task and a SimpleAsyncTaskExecutor task, and serializes JSON. The main thread then waits
 * on a shared latch for both tasks. Next it stops Tomcat and asks the class loader the servlet
 * captured for an agent class. Every step prints a line that the integration tests wait for or
 * inspect.
 */
package com.jd.evlerix.it.web;

import com.alibaba.fastjson.JSON;
import com.jd.evlerix.profiler.sdk.trace.PFTracing;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test program: an embedded Tomcat 8.5 servlet on 127.0.0.1 called by HttpClient 4.5 and 3.1, Spring
 * {@code @Async} and {@code TaskExecutor} tasks and a fastjson call, all inside one traced call;
 * then Tomcat's webapp class loader asked for an agent class after the webapp stopped.
 */
public class WebApp {

    /**
     * Two counts: one from AsyncService.work and one from the executor task. await prints true
     * only if both ran within 30 seconds.
     */
    static final CountDownLatch TASKS = new CountDownLatch(2);
    /**
     * Written on a Tomcat request thread and read on the main thread after Tomcat stops. It stays
     * null if no request ever reached the servlet.
     */
    static volatile ClassLoader webappLoader;

    public static void main(String[] args) throws Exception {
        File base = Files.createTempDirectory("tomcat").toFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        tomcat.setHostname("127.0.0.1");
        // Port 0 lets the OS pick a free port; the real port is read back from the connector after
        // start().
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // The empty context path makes this the root context, so request URIs reach the servlet
        // unprefixed, such as "/ok".
        Context context = tomcat.addContext("", base.getPath());
        Tomcat.addServlet(context, "echo", new EchoServlet());
        context.addServletMappingDecoded("/*", "echo");
        tomcat.start();
        String url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();

        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(SpringConfig.class);
        new WebApp().call(url, spring);
        System.out.println("traced call done " + TASKS.await(30, TimeUnit.SECONDS));

        // Stop and destroy come before loadClass, so the loader is asked only after its webapp has
        // stopped.
        tomcat.stop();
        tomcat.destroy();
        try {
            Class<?> agentClass = webappLoader.loadClass("com.jd.evlerix.profiler.load.AgentLoader");
            System.out.println("stopped webapp loader gave " + agentClass.getName() + " of " + agentClass.getClassLoader());
        } catch (ClassNotFoundException e) {
            System.out.println("stopped webapp loader failed " + e);
        }
        // The optional first argument is the number of milliseconds to stay alive, 60000 if
        // absent.
        Thread.sleep(args.length > 0 ? Long.parseLong(args[0]) : 60000);
    }

    /**
     * WebPluginsIT waits for a report whose span name ends in WebApp#call, and checks that the
     * client and task spans belong to this call's trace.
     */
    @PFTracing
    public void call(String url, AnnotationConfigApplicationContext spring) throws Exception {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // The three paths give 200, 404 through sendError, and 500 from the exception the
            // servlet throws.
            for (String path : new String[]{"/ok?q=1", "/missing", "/fail"}) {
                try (CloseableHttpResponse response = client.execute(new HttpGet(url + path))) {
                    System.out.println("httpclient4 " + path + " " + response.getStatusLine().getStatusCode());
                }
            }
        }
        GetMethod get = new GetMethod(url + "/v3");
        System.out.println("httpclient3 /v3 " + new HttpClient().executeMethod(get));
        get.releaseConnection();

        spring.getBean(AsyncService.class).work();
        // The "task-" thread-name prefix is what WebPluginsIT matches as tn=task-.
        new SimpleAsyncTaskExecutor("task-").execute(TASKS::countDown);
        System.out.println("json " + JSON.toJSONString(Collections.singletonMap("a", 1)));
    }

    /** Inherits service(HttpServletRequest, HttpServletResponse) from HttpServlet. */
    public static class EchoServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Each request overwrites this field; every request runs in the same root context.
            webappLoader = Thread.currentThread().getContextClassLoader();
            System.out.println("servlet " + req.getRequestURI() + " evlerix=" + req.getHeader("evlerix"));
            if (req.getRequestURI().equals("/missing")) {
                resp.sendError(404);
            } else if (req.getRequestURI().equals("/fail")) {
                // The exception leaves doGet uncaught, so Tomcat answers 500.
                throw new IllegalStateException("fail");
            } else {
                resp.getWriter().write("ok");
            }
        }
    }

    /** A bean with an {@code @Async} method. */
    public static class AsyncService {
        @Async
        public void work() {
            // Runs on Spring's async executor, not on the caller's thread.
            TASKS.countDown();
        }
    }

    /** Spring configuration: async enabled (default executor) and the service. */
    @Configuration
    @EnableAsync
    public static class SpringConfig {
        @Bean
        public AsyncService asyncService() {
            return new AsyncService();
        }
    }
}
