/*
 * Starts two WebApp processes under the agent against one Backend. One runs with the exclude,
 * service.exclude and plugin.enhance.exclude filters, the other with interceptor.disabled=true.
 * Once both print their webapp-loader line, it looks up each app id the backend assigned. It then
 * checks each process's output and the trace reports filed under that id.
 */
package com.jd.evlerix.it.web;

import com.jd.evlerix.it.AgentProcess;
import com.jd.evlerix.it.Backend;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * {@code exclude}, {@code service.exclude} and {@code plugin.enhance.exclude} leave a plug-in,
 * a service and a class out; {@code interceptor.disabled} stops the spans of enhanced classes.
 */
public class AddonFiltersIT {

    @Test
    public void filtersLeaveOutPluginServiceAndClassAndTheSwitchStopsSpans() throws Exception {
        // Uses the same jar-name prefixes as WebPluginsIT, so both processes see the Tomcat, HTTP
        // client, Spring and fastjson jars.
        String classPath = AgentProcess.classPath(WebPluginsIT.CLASS_PATH_JARS.split(","));
        try (Backend backend = new Backend("apm.tracing.sampling", "10000");
             AgentProcess filtered = AgentProcess.start(backend.agentArgs("filtered")
                     + "&exclude=name:servlet*&service.exclude=name:classloader-patch&plugin.enhance.exclude=com.alibaba.fastjson.JSON",
                     classPath, WebApp.class.getName());
             AgentProcess disabled = AgentProcess.start(backend.agentArgs("disabled") + "&interceptor.disabled=true",
                     classPath, WebApp.class.getName())) {
            // WebApp prints this line only after the traced call, the latch wait and Tomcat's
            // stop, so both output logs are complete enough to assert on.
            filtered.awaitLine("stopped webapp loader", 120);
            disabled.awaitLine("stopped webapp loader", 120);
            String f = appId(backend, "filtered");
            String d = appId(backend, "disabled");

            // Waits for the traced call's own report before the zero counts below. Otherwise an
            // empty result could just mean reports still in transit.
            backend.awaitLine("^report type=1 app=" + f + " .*name=\"CU@", 30);
            String out = filtered.output();
            assertTrue(out, out.contains("evlerix plugin 'tomcat.7x8x' loaded") && !out.contains("evlerix plugin 'servlet' loaded"));
            assertFalse(out, backend.lines("^report type=1 app=" + f + " .*name=\"Tomcat@").isEmpty());
            assertEquals(0, backend.lines("^report type=1 app=" + f + " .*name=\"(Servlet|FJ)@").size());
            assertTrue(out, out.contains("json {\"a\":1}") && !out.contains("enhance class com.alibaba.fastjson.JSON"));
            // With the classloader-patch service excluded, the stopped webapp loader must fail to
            // load the agent class, and no ClassLoader enhancement may be logged.
            assertTrue(out, out.contains("stopped webapp loader failed") && !out.contains("enhance ClassLoader"));

            out = disabled.output();
            assertTrue(out, out.contains("enhance class org.apache.catalina.core.StandardHostValve by tomcat.7x8x"));
            assertTrue(out, out.contains("traced call done true") && out.contains("servlet /ok evlerix=null"));
            // Classes are still enhanced and the servlet still runs, yet the servlet sees no
            // evlerix header and the backend gets no trace report for this app.
            assertEquals(0, backend.lines("^report type=1 app=" + d + " ").size());
        }
    }

    private static String appId(Backend backend, String appName) throws Exception {
        String line = backend.awaitLine("naming app platform=\\S+ app=" + appName + " -> ", 5);
        // The app id is the text after the last space. For example, "naming app platform=x
        // app=filtered -> 42" yields "42".
        return line.substring(line.lastIndexOf(' ') + 1);
    }
}
