package com.jd.evlerix.it.metric;

import com.jd.evlerix.it.AgentProcess;
import com.jd.evlerix.it.Backend;
import com.jd.evlerix.profiler.common.constants.JvmMetricKey;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * One agent run against the backend stand-in, with a 2 s report period (4 s
 * for the class metrics), per-second reports switched on for the thread metrics and the SDK
 * gauges, and the full snapshot report set to the minute the agent starts in.
 */
public class MetricsIT {

    private static final Pattern METRIC = Pattern.compile("metric\\{id=\\d+ name=\"([^\"]*)\" type=\\d+ interval=(\\d+) tags=\\[([^\\]]*)\\] value=([^}]*)\\}");
    private static final Pattern TIME = Pattern.compile(" time=(\\d+) ");

    private static Backend backend;

    @BeforeClass
    public static void runAgent() throws Exception {
        // The full snapshot report runs on the reporter's first tick when the (UTC) hour slot and
        // minute match the settings; start early in a minute so that tick falls in it.
        if (System.currentTimeMillis() / 1000 % 60 > 30) {
            Thread.sleep((61 - System.currentTimeMillis() / 1000 % 60) * 1000);
        }
        long minute = System.currentTimeMillis() / 60000;
        backend = new Backend("remote.report.period", "2",
                "remote.report.period.java.jvm.class", "4",
                "remote.seconds.report.switch.java.jvm.thread", "true",
                "remote.seconds.report.switch.it.pool", "true",
                "remote.report.snapshot.period_hour", String.valueOf(minute / 60 % 24 + 1),
                "remote.report.snapshot.minute_point", String.valueOf(minute % 60));
        try (AgentProcess app = AgentProcess.start(backend.agentArgs("metrics"), MetricsApp.class,
                "-XX:+UseG1GC", "-Xmx256m", "-Dit.seconds=16")) {
            assertEquals(app.output(), 0, app.waitFor(90));
            assertTrue(app.output(), app.output().contains("metrics app done"));
        }
    }

    @AfterClass
    public static void stop() {
        if (backend != null) {
            backend.close();
        }
    }

    /** Every JVM metric of this JVM arrives each period, and the live ones change. */
    @Test
    public void jvmMetricsArriveEveryPeriodWithChangingValues() {
        for (JvmMetricKey key : JvmMetricKey.values()) {
            String name = key.getKey();
            if (name.endsWith(".max") || name.contains("PermGen")) {
                continue;
            }
            List<String[]> samples = samples(2, name, "");
            assertTrue(name + "\n" + String.join("\n", backend.lines()), samples.size() >= 3);
            int period = name.startsWith("java.jvm.class.") ? 4 : 2;
            for (int i = 0; i < samples.size(); i++) {
                assertEquals(name, String.valueOf(period), samples.get(i)[1]);
                if (i > 0) {
                    assertEquals(name, period, Long.parseLong(samples.get(i)[0]) - Long.parseLong(samples.get(i - 1)[0]));
                }
            }
        }
        assertRises("java.jvm.thread.ThreadCount");
        assertRises("java.jvm.gc.young.Count");
        assertRises("java.jvm.class.TotalLoadedClassCount");
        assertTrue(distinct(samples(2, "java.jvm.mem.heap.Used", "")) > 2);
        assertTrue(distinct(samples(2, "java.jvm.cpu.usage", "")) > 2);
    }

    /** A second tagged metric of one key gets reported too, and switched keys go out each second as type 6. */
    @Test
    public void metricsFollowTheirPeriodAndTheSecondsSwitch() {
        for (int type : new int[]{2, 6}) {
            List<String[]> a = samples(type, "it.pool.active", "pool=a");
            List<String[]> b = samples(type, "it.pool.active", "pool=b");
            assertTrue(type + "\n" + String.join("\n", backend.lines()), a.size() >= 3 && b.size() >= 3);
            assertEquals("1", a.get(0)[2]);
            assertEquals("2", b.get(0)[2]);
        }
        List<String[]> seconds = samples(6, "java.jvm.thread.ThreadCount", "");
        assertTrue(seconds.size() >= 8);
        for (int i = 1; i < seconds.size(); i++) {
            assertEquals("1", seconds.get(i)[1]);
            long step = Long.parseLong(seconds.get(i)[0]) - Long.parseLong(seconds.get(i - 1)[0]);
            assertTrue("step " + step, step == 1 || step == 2);
        }
        assertTrue(backend.lines("report type=6 .*java\\.jvm\\.(mem|gc|class|cpu)").isEmpty());
    }

    /** Each registered metric's type snapshot goes out incrementally, and all of them at the configured time. */
    @Test
    public void metricTypeSnapshotsGoOutOnRegistrationAndInFull() {
        List<String> incremental = backend.lines("report type=5 .*snapshot=METRIC_TYPE kind=1 items=1 ");
        assertTrue(String.join("\n", backend.lines()), incremental.stream().anyMatch(l -> l.contains("name=\"java.jvm.cpu.usage\"")));
        assertTrue(incremental.stream().anyMatch(l -> l.contains("name=\"it.pool.active\"")));
        List<String> full = backend.lines("report type=5 .*snapshot=METRIC_TYPE kind=2 ");
        assertEquals(String.join("\n", backend.lines()), 1, full.size());
        assertTrue(full.get(0), full.get(0).contains("name=\"java.jvm.thread.ThreadCount\"") && full.get(0).contains("name=\"java.jvm.mem.heap.Used\""));
        assertFalse(backend.lines("report type=5 .*kind=(?![12] )").size() > 0);
    }

    private static void assertRises(String name) {
        List<String[]> samples = samples(2, name, "");
        assertTrue(name + " " + samples.get(0)[2] + " -> " + samples.get(samples.size() - 1)[2],
                Long.parseLong(samples.get(samples.size() - 1)[2]) > Long.parseLong(samples.get(0)[2]));
    }

    private static int distinct(List<String[]> samples) {
        HashSet<String> values = new HashSet<>();
        samples.forEach(s -> values.add(s[2]));
        return values.size();
    }

    /** The reports of one type carrying metric {@code name} with tags {@code tags}: {time, interval, value} each. */
    private static List<String[]> samples(int type, String name, String tags) {
        List<String[]> samples = new ArrayList<>();
        for (String line : backend.lines("^report type=" + type + " ")) {
            Matcher time = TIME.matcher(line);
            assertTrue(line, time.find());
            Matcher m = METRIC.matcher(line);
            while (m.find()) {
                if (m.group(1).equals(name) && m.group(3).equals(tags)) {
                    samples.add(new String[]{time.group(1), m.group(2), m.group(4)});
                }
            }
        }
        return samples;
    }
}
