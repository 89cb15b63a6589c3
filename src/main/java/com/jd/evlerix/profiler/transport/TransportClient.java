/*
 * Defines the operations the profiler uses to ship metrics, per-second metrics, traces, alarms,
 * snapshots and runtime info to a remote server.
 */
package com.jd.evlerix.profiler.transport;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.RuntimeInfo;
import com.jd.evlerix.profiler.common.protocol.TAlarm;
import com.jd.evlerix.profiler.common.snapshot.entry.SnapshotReportEntry;
import com.jd.evlerix.profiler.service.tribe.annotation.SingletonTribe;
import com.jd.evlerix.profiler.tracer.context.TracingNode;

import java.util.List;

@SingletonTribe
public interface TransportClient {

    void reportMetric(byte dataType, List<MetricReportEntry> entries, int instantSec);

    void reportSecondsMetric(byte dataType, List<MetricReportEntry> entries, int instantSec);

    void reportTrace(TracingNode node);

    void reportAlarm(TAlarm alarm);

    void reportSnapshot(SnapshotReportEntry snapshotReportEntry);

    /**
     * The only operation that reports an outcome; JmtpTransportClient returns false when it is not
     * ready or serialization fails.
     */
    boolean reportRuntimeInfo(RuntimeInfo reportEntry);
}
