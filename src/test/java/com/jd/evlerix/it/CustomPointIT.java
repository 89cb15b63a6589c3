package com.jd.evlerix.it;

import com.jd.evlerix.it.custom.CustomPointApp;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The tracing points of a user's META-INF/evlerix/plugin.xml (src/test/custom-plugin, put on
 * the program's class path only) trace through the user's handlers, and its instead-plugin vetoes a
 * native plug-in.
 */
public class CustomPointIT {

    private static final Pattern SPAN = Pattern.compile(
            "span\\{id=(\\d+) parent=\\d+ upper=(\\d+) op=\\d+ name=\"([^\"]*)\" component=(\\S+) error=(\\w+) .*? logs=\\{([^}]*)\\}\\}");
    private static final Pattern NODE = Pattern.compile("trace=(\\S+) node=(\\S+) father=(\\S+)");

    @Test
    public void pluginXmlPointsTraceThroughTheirHandlers() throws Exception {
        String pluginDir = new File(AgentProcess.testClassPath(), "../../../src/test/custom-plugin").getCanonicalPath();
        try (Backend backend = new Backend("apm.tracing.sampling", "1");
             AgentProcess app = AgentProcess.start(backend.agentArgs("custom"),
                     AgentProcess.testClassPath() + File.pathSeparator + pluginDir, CustomPointApp.class.getName())) {
            app.awaitLine("custom point app done", 60);
            backend.awaitLine("report type=1 .*logs=\\{ex=bad order\\}", 30);
            List<String> traces = backend.lines("report type=1 ");
            String out = app.output() + "\n" + String.join("\n", traces);

            // the constructor point ran its handler; a bad point is skipped alone
            assertTrue(out, out.contains("constructed OrderService(shop) arg=shop"));
            assertTrue(out, out.contains("unsupported InterceptPointType. type=instance_morph_method"));
            // instead-plugin name:tomcat* keeps the tomcat plug-in out, the others load
            assertFalse(out, out.contains("evlerix plugin 'tomcat.7x8x' load"));
            assertTrue(out, out.contains("evlerix plugin 'servlet' loaded"));

            // receive (no carrier), receive (carrier from the first one's send), receive that throws;
            // send(String) matches no argument list and is not traced
            assertEquals(out, 3, traces.size());
            String[] first = node(traces.get(0));
            String[] second = node(traces.get(1));
            assertEquals(out, "-", first[2]);
            assertEquals(out, first[0], second[0]);
            assertEquals(out, first[1], second[2]);
            for (int i = 0; i < 2; i++) {
                List<String[]> spans = spans(traces.get(i));
                assertEquals(out, 3, spans.size());
                assertSpan(out, spans.get(0), "order.receive", "3003:DubboServer", "0", "false", "");
                // the failing send logs its error on its own span and leaves receive open
                assertSpan(out, spans.get(1), "order.send", "3002:DubboClient", "1", "true", "ex=order rejected");
                assertSpan(out, spans.get(2), "order.send", "3002:DubboClient", "1", "false", "");
            }
            List<String[]> failed = spans(traces.get(2));
            assertEquals(out, 1, failed.size());
            assertSpan(out, failed.get(0), "order.receive", "3003:DubboServer", "0", "true", "ex=bad order");
        }
    }

    private static void assertSpan(String out, String[] span, String name, String component, String upper,
                                   String error, String logs) {
        assertEquals(out, name, span[2]);
        assertEquals(out, component, span[3]);
        assertEquals(out, upper, span[1]);
        assertEquals(out, error, span[4]);
        assertEquals(out, logs, span[5]);
    }

    private static String[] node(String line) {
        Matcher m = NODE.matcher(line);
        assertTrue(line, m.find());
        return new String[]{m.group(1), m.group(2), m.group(3)};
    }

    private static List<String[]> spans(String line) {
        List<String[]> spans = new ArrayList<>();
        Matcher m = SPAN.matcher(line);
        while (m.find()) {
            spans.add(new String[]{m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6)});
        }
        return spans;
    }
}
