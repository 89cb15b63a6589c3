/*
 * Sends snapshots to the remote transport in two ways. A registry tracker sends each snapshot
 * right after it is added. A task running every minute also sends the full set of three snapshot
 * types, but only when the clock's hour and minute match the configured report point, which
 * defaults to hour 6 and minute 59. Metric-type snapshots are read and kept, while the other two
 * types are drained from the registry as they are sent. Config trackers keep the report point and
 * the batch size current.
 */
package com.jd.evlerix.profiler.reporter;

import com.jd.evlerix.profiler.common.snapshot.Snapshot;
import com.jd.evlerix.profiler.common.snapshot.SnapshotDataType;
import com.jd.evlerix.profiler.common.snapshot.entry.SnapshotReportEntry;
import com.jd.evlerix.profiler.common.snapshot.entry.SnapshotReportEntryFactory;
import com.jd.evlerix.profiler.common.util.SystemClock;
import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.ScheduledService;
import com.jd.evlerix.profiler.service.impl.AbstractActivityService;
import com.jd.evlerix.profiler.snapshot.SnapshotRegistry;
import com.jd.evlerix.profiler.snapshot.SnapshotTracker;
import com.jd.evlerix.profiler.transport.TransportClient;
import com.jd.evlerix.profiler.utils.CollectionUtils;
import com.jd.evlerix.profiler.utils.SmartKey;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SnapshotRemoteReporter extends AbstractActivityService implements Reporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotRemoteReporter.class);

    private ConfigurationService configurationService;
    private TransportClient transportClient;
    private SnapshotRegistry snapshotRegistry;

    /**
     * Minute within the hour (0 to 59) at which the full report is sent. Compared with minutes %
     * 60 in checkIsRightReportTimepoint.
     */
    private int reportMinutePoint;
    /**
     * Compared with the hour index plus one, so only values from 1 to 24 can ever match.
     */
    private int reportPeriodHour;
    //默认每次上报100条数据
    private int batchSize;
    /**
     * Holds the three types sent in the full report, added in doInitialize.
     */
    private List<SnapshotDataType> needFullReportType = new ArrayList<SnapshotDataType>(3);
    private AtomicBoolean destroyed = new AtomicBoolean(false);

    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {
        this.configurationService = profilerContext.getService(ConfigurationService.class);
        this.transportClient = profilerContext.getService(TransportClient.class);
        this.snapshotRegistry = profilerContext.getService(SnapshotRegistry.class);

        //采集并上报的类型
        needFullReportType.add(SnapshotDataType.METRIC_TYPE);
        needFullReportType.add(SnapshotDataType.OP_TOPOLOGY_EDGE);
        needFullReportType.add(SnapshotDataType.TRACE_PATH);

        configurationService.trackConfig(ConfigKey.REMOTE_REPORT_SNAPSHOT_MINUTE_POINT, 59, new ConfigurationService.ConfigTracker<Integer>() {
            @Override
            public void update(SmartKey<Integer> key, Integer value) {
                reportMinutePoint = value;
            }
        });
        configurationService.trackConfig(ConfigKey.REMOTE_REPORT_SNAPSHOT_PERIOD_HOUR, 6, new ConfigurationService.ConfigTracker<Integer>() {
            @Override
            public void update(SmartKey<Integer> key, Integer value) {
                reportPeriodHour = value;
            }
        });

        configurationService.trackConfig(ConfigKey.REMOTE_REPORT_SNAPSHOT_BATCH_SIZE, 100, new ConfigurationService.ConfigTracker<Integer>() {
            @Override
            public void update(SmartKey<Integer> key, Integer value) {
                batchSize = value;
            }
        });

        snapshotRegistry.addTracker(new SnapshotTracker() {
            @Override
            public void process(Action action, SnapshotDataType dataType, Snapshot snapshot) {
                if (action == Action.ADD) {
                    // The ADD action alone triggers a send. Any other action is ignored.
                    transportClient.reportSnapshot(SnapshotReportEntryFactory.create(snapshot));
                }
            }
        });

        // First run at once, then every minute. Throwable is caught, so an error in one run
        // doesn't stop later runs.
        profilerContext.getService(ScheduledService.class).scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (destroyed.get()) {
                    throw new IllegalStateException("Service is destroyed! Cancel schedule");
                }
                try {
                    doReport();
                } catch (Throwable e) {
                    LOGGER.warn("report full snapshot error.", e);
                }
            }
        }, 0, 1, TimeUnit.MINUTES);
        return true;
    }

    @Override
    protected void doShutdown() {
        this.destroyed.set(true);
    }

    @Override
    public int activeOrder() {
        return 150;
    }

    private void doReport() {
        // Most ticks end here, because the time check matches only one minute of its hour.
        if (!checkIsRightReportTimepoint()) return;
        for (SnapshotDataType snapshotDataType : needFullReportType) {
            List<Snapshot> snapshots;
            // METRIC_TYPE snapshots stay in the registry across reports. The other types are
            // cleared as they are read, so each one is sent once in a full report.
            if (snapshotDataType == SnapshotDataType.METRIC_TYPE) {
                snapshots = snapshotRegistry.getSnapshots(snapshotDataType);
            } else {
                snapshots = snapshotRegistry.getSnapshotsAndClear(snapshotDataType);
            }
            // Splits the list into chunks of at most batchSize snapshots, one transport call per
            // chunk.
            CollectionUtils.SplitList<Snapshot> splitList = CollectionUtils.splitList(snapshots, batchSize);
            for (List<Snapshot> batch : splitList) {
                SnapshotReportEntry entry = SnapshotReportEntryFactory.create(batch);
                // Batches that the factory turns into NOOP are not sent.
                if (entry == SnapshotReportEntry.NOOP) continue;
                transportClient.reportSnapshot(SnapshotReportEntryFactory.create(batch));
            }
        }
    }

    private boolean checkIsRightReportTimepoint() {
        int minutes = SystemClock.secTime() / 60;
        // minutes counts whole minutes of the clock. For example, secTime 21540 gives 359 minutes,
        // hour index (359/60)%24 = 5, plus one = 6, and minute 359%60 = 59, which matches the
        // defaults.
        return (((minutes / 60) % 24) + 1) == reportPeriodHour && minutes % 60 == reportMinutePoint;
    }
}
