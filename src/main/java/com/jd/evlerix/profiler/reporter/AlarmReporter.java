/*
 * Contract for a service that sends one alarm at a time, combining the reporter marker with the
 * activity-service lifecycle.
 */
package com.jd.evlerix.profiler.reporter;

import com.jd.evlerix.profiler.common.protocol.TAlarm;
import com.jd.evlerix.profiler.service.ActivityService;

public interface AlarmReporter extends Reporter, ActivityService {
    void report(TAlarm alarm);
}
