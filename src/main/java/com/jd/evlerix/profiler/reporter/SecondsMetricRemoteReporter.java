/*
 * Sends per-second metric data to the remote transport. doInitialize reads the batch size and the
 * disable flag from config and adds a registry tracker. For each added metric, that tracker
 * watches the metric's switch keys, then puts a one-second report supplier into, or takes it out
 * of, the single or multi store that matches the metric type. A task scheduled every second calls
 * doReport. doReport copies both stores through collectReportEntries and sends the entries in
 * batches, grouped by data type and aligned second. doShutdown only sets a flag, and the next tick
 * then throws instead of reporting.
 */
package com.jd.evlerix.profiler.reporter;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.util.SystemClock;
import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.Metric;
import com.jd.evlerix.profiler.metric.MetricMultiReportSupplier;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.metric.MetricReportSupplier;
import com.jd.evlerix.profiler.metric.MetricSingleReportSupplier;
import com.jd.evlerix.profiler.metric.MetricTracker;
import com.jd.evlerix.profiler.metric.MultiReportMetric;
import com.jd.evlerix.profiler.metric.RegisteredMetric;
import com.jd.evlerix.profiler.metric.SingleReportMetric;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.ScheduledService;
import com.jd.evlerix.profiler.service.impl.AbstractActivityService;
import com.jd.evlerix.profiler.transport.TransportClient;
import com.jd.evlerix.profiler.utils.KeyUtils;
import com.jd.evlerix.profiler.utils.ObjectUtils;
import com.jd.evlerix.profiler.utils.SmartKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SecondsMetricRemoteReporter extends AbstractActivityService implements Reporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecondsMetricRemoteReporter.class);

    /**
     * Interval given to every supplier this reporter registers. Because it is one second, entries
     * from these suppliers align to the current second in doReport.
     */
    private static final long SECONDS_INTERVAL_MILLIS = 1000;

    private ConfigurationService configurationService;

    private MetricRegistry metricRegistry;

    /**
     * Both stores are filled and emptied by the metric tracker and read by the scheduler thread,
     * so each one locks on itself.
     */
    private final MetricReportSupplierStore<MetricSingleReportSupplier> singleReportSuppliers = new MetricReportSupplierStore<MetricSingleReportSupplier>();
    private final MetricReportSupplierStore<MetricMultiReportSupplier> multiReportSuppliers = new MetricReportSupplierStore<MetricMultiReportSupplier>();

    private TransportClient transportClient;

    /**
     * Set by the config tracker, which has a default of 100. If it is 0 or less, the size check in
     * doReport is always true, so each entry is sent in its own call.
     */
    private int batchSize;
    /**
     * Each config update replaces this with a new AtomicBoolean holding the value. doReport reads
     * it once per tick.
     */
    private AtomicBoolean disabled = new AtomicBoolean(false);
    /**
     * Set by doShutdown and checked first thing on every scheduled tick.
     */
    private AtomicBoolean destroyed = new AtomicBoolean(false);

    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {
        this.configurationService = profilerContext.getService(ConfigurationService.class);
        this.transportClient = profilerContext.getService(TransportClient.class);
        this.metricRegistry = profilerContext.getService(MetricRegistry.class);

        configurationService.trackConfig(ConfigKey.REMOTE_REPORT_METRIC_BATCH_SIZE, 100, new ConfigurationService.ConfigTracker<Integer>() {
            @Override
            public void update(SmartKey<Integer> key, Integer value) {
                batchSize = value;
            }
        });
        configurationService.trackConfig(ConfigKey.METRIC_REPORTER_DISABLED, false, new ConfigurationService.ConfigTracker<Boolean>() {
            @Override
            public void update(SmartKey<Boolean> key, Boolean value) {
                disabled = new AtomicBoolean(value);
            }
        });
        metricRegistry.addTracker(new MetricTracker() {
            @Override
            public void process(Action action, final RegisteredMetric metric) {
                switch (action) {
                    case ADD:
                        // Builds one REMOTE_SECONDS_REPORT_SWITCH key for each level that
                        // KeyUtils.splitMultiLevel returns for the metric key, and tracks them all
                        // together with false as the default.
                        final List<SmartKey<Boolean>> keys = new ArrayList<SmartKey<Boolean>>();
                        for (String key : KeyUtils.splitMultiLevel(metric.key())) {
                            keys.add(ConfigKey.REMOTE_SECONDS_REPORT_SWITCH.get(key));
                        }
                        configurationService.trackConfig(keys, false, new ConfigurationService.ConfigTracker<Boolean>() {
                            @Override
                            public void update(SmartKey<Boolean> key, Boolean enableReport) {
                                // Once the metric has left the registry, this tracker detaches
                                // itself, so switch changes for a removed metric no longer touch
                                // the stores.
                                if (!metricRegistry.contains(metric)) {
                                    configurationService.removeConfigTracker(this);
                                    return;
                                }
                                MetricReportSupplierStore supplierStore = getSupplierStore(metric.metric());
                                if (supplierStore != null) {
                                    // Reporting needs both the per-metric switch and the global
                                    // switch, which defaults to true. The global switch is read
                                    // only when this tracker runs and is not tracked here.
                                    if (enableReport && configurationService.get(ConfigKey.REMOTE_SECONDS_REPORT_GLOBAL_SWITCH, true)) {
                                        supplierStore.register(metric, SECONDS_INTERVAL_MILLIS);
                                    } else {
                                        supplierStore.unregister(metric);
                                    }
                                } else {
                                    LOGGER.debug("unsupported metric supplier type. metric={}", metric);
                                }
                            }
                        });
                        break;
                    case REMOVE:
                        // Removing a metric drops its supplier at once. The switch tracker for
                        // that metric detaches on its next call.
                        MetricReportSupplierStore supplierStore = getSupplierStore(metric.metric());
                        if (supplierStore != null) {
                            supplierStore.unregister(metric);
                        }
                        break;
                    default:
                }
            }
        });
        // First run after one second, then every second.
        profilerContext.getService(ScheduledService.class).scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // This check sits outside the try below, so the exception is not caught and logged
                // like report errors.
                if (destroyed.get()) {
                    throw new IllegalStateException("Service is destroyed! Cancel schedule");
                }
                // A failing tick is logged, not rethrown, so that later ticks still run.
                try {
                    doReport();
                } catch (Exception e) {
                    LOGGER.warn("report seconds metric error.", e);
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
        return true;
    }

    @Override
    public int activeOrder() {
        return 150;
    }

    /**
     * Picks the store by the runtime type of the metric. Any other type gives null, which the
     * tracker logs at debug level and the REMOVE branch skips.
     */
    @SuppressWarnings("unchecked")
    private MetricReportSupplierStore getSupplierStore(Metric metric) {
        if (metric instanceof SingleReportMetric) {
            return singleReportSuppliers;
        } else if (metric instanceof MultiReportMetric) {
            return multiReportSuppliers;
        }
        return null;
    }

    private void doReport() {
        if (disabled.get()) return;

        // One timestamp is used for both collecting and aligning, so all entries of a tick share
        // the same reference second.
        final long currentMillis = SystemClock.millisTime();
        List<MetricReportEntry> entries = collectReportEntries(currentMillis);
        if (entries == null || entries.isEmpty()) return;

        List<MetricReportEntry> reportEntries = new ArrayList<MetricReportEntry>();

        // The first entry's type and the current second seed the loop. The first entry therefore
        // never triggers a send, because the batch is still empty.
        byte lastDataType = entries.get(0).getDataType();
        int currentSec = (int) TimeUnit.MILLISECONDS.toSeconds(currentMillis);
        int lastInstantSec = currentSec;
        for (MetricReportEntry reportEntry : entries) {
            byte dataType = reportEntry.getDataType();
            int intervalSec = reportEntry.getIntervalSec();
            // Aligns to the start of the entry's interval. For example, currentMillis 125500 gives
            // currentSec 125; intervalSec 1 gives 125 and intervalSec 30 gives 120.
            int instantSec = currentSec / intervalSec * intervalSec;

            // A batch is sent when the data type changes, the aligned second changes, or the batch
            // is full. With batchSize 100 and 250 entries of one type and second, the calls carry
            // 100, 100 and 50 entries. Single entries come before multi entries, so one type can
            // appear in two separate runs.
            if (dataType != lastDataType
                    || instantSec != lastInstantSec
                    || reportEntries.size() >= batchSize) {
                if (!reportEntries.isEmpty()) {
                    transportClient.reportSecondsMetric(lastDataType, reportEntries, lastInstantSec);
                    reportEntries = new ArrayList<MetricReportEntry>();
                }
            }
            // The entry that caused a send becomes the first entry of the next batch.
            lastDataType = dataType;
            lastInstantSec = instantSec;
            reportEntries.add(reportEntry);
        }

        // Sends whatever is left after the last change.
        if (!reportEntries.isEmpty()) {
            transportClient.reportSecondsMetric(lastDataType, reportEntries, lastInstantSec);
        }
    }

    @Override
    protected void doShutdown() {
        // Suppliers are not destroyed here. Only the flag is set, and the scheduled task stops at
        // its next tick.
        this.destroyed.set(true);
    }

    /**
     * Copies each store under its own lock, then calls the suppliers outside the locks, so
     * register and unregister don't wait on supplier work. A supplier that throws is logged and
     * skipped, and the others still contribute. Null entries from single suppliers are dropped.
     * Multi suppliers are asked with currentMillis and 30. With no entries the result is an empty
     * list, never null.
     */
    public List<MetricReportEntry> collectReportEntries(long currentMillis) {
        List<MetricReportEntry> reportEntries = null;
        List<MetricSingleReportSupplier> singleSnapshot;
        synchronized (singleReportSuppliers) {
            singleSnapshot = new ArrayList<MetricSingleReportSupplier>(singleReportSuppliers);
        }
        List<MetricMultiReportSupplier> multiSnapshot;
        synchronized (multiReportSuppliers) {
            multiSnapshot = new ArrayList<MetricMultiReportSupplier>(multiReportSuppliers);
        }
        for (MetricSingleReportSupplier reportSupplier : singleSnapshot) {
            try {
                MetricReportEntry reportEntry = reportSupplier.get(currentMillis);
                if (reportEntry != null) {
                    if (reportEntries == null) {
                        reportEntries = new ArrayList<MetricReportEntry>();
                    }
                    reportEntries.add(reportEntry);
                }
            } catch (Exception e) {
                LOGGER.error("get metric report data error.", e);
            }
        }

        for (MetricMultiReportSupplier<?> multiReportSupplier : multiSnapshot) {
            try {
                for (MetricReportEntry reportEntry : multiReportSupplier.get(currentMillis, 30)) {
                    if (reportEntries == null) {
                        reportEntries = new ArrayList<MetricReportEntry>();
                    }
                    reportEntries.add(reportEntry);
                }
            } catch (Exception e) {
                LOGGER.error("get metric report data error.", e);
            }
        }
        return reportEntries != null ? reportEntries : Collections.<MetricReportEntry>emptyList();
    }

    /**
     * register, unregister and the copy taken in collectReportEntries lock the store. register
     * keeps at most one supplier per metric.
     */
    private static class MetricReportSupplierStore<S extends MetricReportSupplier> extends ArrayList<S> implements Comparator<MetricReportSupplier> {
        /**
         * Runs under the store lock. If creating the supplier fails, the error is logged and the
         * metric ends up with no supplier in this store, even when an older one was removed above.
         * Each add is followed by a sort by data type, which puts entries of the same type next to
         * each other for the batching in doReport.
         */
        @SuppressWarnings("unchecked")
        public void register(RegisteredMetric metric, long intervalMillis) {
            synchronized (this) {
                ListIterator<S> iterator = listIterator();
                while (iterator.hasNext()) {
                    MetricReportSupplier supplier = iterator.next();
                    // A supplier of the same metric and interval makes the call a no-op. One with
                    // another interval is removed and destroyed first, and it stays out of the
                    // store even if destroy fails.
                    if (ObjectUtils.equals(supplier.metric(), metric.metric())) {
                        if (supplier.intervalMillis() == intervalMillis) {
                            return;
                        } else {
                            iterator.remove();
                            try {
                                supplier.destroy();
                                LOGGER.info("MetricReportSupplier destroyed. supplier={}", supplier);
                            } catch (Exception e) {
                                LOGGER.warn("destroy MetricReportSupplier fault. supplier={}", supplier, e);
                            }
                        }
                    }
                }
                try {
                    final S reportSupplier = (S) metric.createReportSupplier(intervalMillis);
                    LOGGER.info("MetricReportSupplier created. supplier={}", reportSupplier);
                    add(reportSupplier);
                    Collections.sort(this, this);
                } catch (Exception e) {
                    LOGGER.warn("register MetricReportSupplier fault. metric={} intervalMillis={}", metric, intervalMillis, e);
                }
            }
        }

        /**
         * Removes every supplier whose metric equals the given one and destroys it. The remove
         * comes before destroy, so a supplier whose destroy throws is still out of the store.
         */
        public void unregister(RegisteredMetric metric) {
            synchronized (this) {
                ListIterator<S> iterator = listIterator();
                while (iterator.hasNext()) {
                    MetricReportSupplier supplier = iterator.next();
                    if (ObjectUtils.equals(metric.metric(), supplier.metric())) {
                        try {
                            iterator.remove();
                            supplier.destroy();
                            LOGGER.info("MetricReportSupplier destroyed. supplier={}", supplier);
                        } catch (Exception e) {
                            LOGGER.warn("destroy MetricReportSupplier fault. supplier={}", supplier, e);
                        }
                    }
                }
            }
        }

        @Override
        public int compare(MetricReportSupplier o1, MetricReportSupplier o2) {
            // Orders suppliers by ascending metric data type. Collections.sort is stable, so
            // suppliers of the same type keep the order in which they were added.
            return o1.metric().dataType() - o2.metric().dataType();
        }
    }
}
