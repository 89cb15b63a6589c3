/*
 * Runs under the agent, finds every AlarmReporter among the profiler context's Reporter services
 * and gives each one alarm with fixed fields. It prints "alarm handed over" after each handover,
 * then keeps the JVM alive.
 */
package com.jd.evlerix.it.transport;

import com.jd.evlerix.profiler.common.protocol.TAlarm;
import com.jd.evlerix.profiler.reporter.AlarmReporter;
import com.jd.evlerix.profiler.reporter.Reporter;
import com.jd.evlerix.profiler.tracer.context.ContextManager;

import java.util.Collections;

/**
 * Under the agent: hands one alarm to the AlarmReporter, then keeps running.
 */
public class AlarmApp {
    public static void main(String[] args) throws Exception {
        // If no AlarmReporter is registered, nothing is reported or printed.
        for (Reporter reporter : ContextManager.profilerContext().getAllService(Reporter.class)) {
            if (reporter instanceof AlarmReporter) {
                TAlarm alarm = new TAlarm();
                alarm.setName("disk");
                alarm.setMessage("disk almost full");
                alarm.setTimestamp(1234L);
                alarm.setTags(Collections.singletonMap("mount", "/data"));
                ((AlarmReporter) reporter).report(alarm);
                System.out.println("alarm handed over");
            }
        }
        // Long.getLong reads the system property app.millis and falls back to 60000 ms.
        Thread.sleep(Long.getLong("app.millis", 60000L));
    }
}
