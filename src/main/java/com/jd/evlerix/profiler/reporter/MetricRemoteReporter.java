/*
 * Gathers metric report entries from per-metric suppliers once a second and sends them in batches
 * through the transport client. A registry tracker creates a supplier when a metric is added,
 * using a report period from configuration with a 60-second fallback. It replaces that supplier
 * when the period changes and destroys it when the metric is removed. Single- and multi-report
 * suppliers are kept in two stores sorted by data type. Each tick snapshots both stores, collects
 * entries and sends consecutive entries together while their data type and aligned report second
 * match, up to the configured batch size.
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

public class MetricRemoteReporter extends AbstractActivityService implements Reporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(MetricRemoteReporter.class);

    private ConfigurationService configurationService;
    private MetricRegistry metricRegistry;
    /**
     * Suppliers of SingleReportMetric metrics, each giving at most one entry per tick; the store
     * object itself is the lock for every access.
     */
    @SuppressWarnings("rawtypes")
    private final MetricReportSupplierStore<MetricSingleReportSupplier> singleReportSuppliers = new MetricReportSupplierStore<MetricSingleReportSupplier>();
    /**
     * Suppliers of MultiReportMetric metrics, which may give many entries per tick; locked the
     * same way as the single store.
     */
    @SuppressWarnings("rawtypes")
    private final MetricReportSupplierStore<MetricMultiReportSupplier> multiReportSuppliers = new MetricReportSupplierStore<MetricMultiReportSupplier>();
    private TransportClient transportClient;
    /**
     * Upper limit on entries per transport call, written by its config tracker with a default of
     * 100.
     */
    private int batchSize;
    private StringBuilder sb = new StringBuilder(1024);
    private AtomicBoolean jvmEnvReported = new AtomicBoolean(false);
    /**
     * Its config tracker replaces the whole AtomicBoolean rather than setting it, so each tick
     * reads whichever instance is current.
     */
    private AtomicBoolean disabled = new AtomicBoolean(false);
    /**
     * Set only by doShutdown; the next scheduled tick sees it and throws to end the schedule.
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
                        // The period is looked up across these keys, starting with the global
                        // default key and followed by one per-level key for each part that
                        // KeyUtils.splitMultiLevel yields from the metric key, with 60 seconds as
                        // the fallback value.
                        ArrayList<SmartKey<Integer>> examKeyList = new ArrayList<SmartKey<Integer>>();
                        examKeyList.add(ConfigKey.REMOTE_REPORT_PERIOD_DEFAULT);

                        for (String key : KeyUtils.splitMultiLevel(metric.key())) {
                            examKeyList.add(ConfigKey.REMOTE_REPORT_PERIOD.get(key));
                        }

                        configurationService.trackConfig(examKeyList, 60, new ConfigurationService.ConfigTracker<Integer>() {
                            @Override
                            public void update(SmartKey<Integer> key, Integer value) {
                                // This tracker outlives the metric, so once the registry no longer
                                // holds the metric it unregisters itself instead of creating a
                                // supplier for it.
                                if (!metricRegistry.contains(metric)) {
                                    // metric removed
                                    configurationService.removeConfigTracker(this);
                                    return;
                                }

                                // A value of 30 becomes 30000 ms; register then keeps an existing
                                // supplier with that interval or destroys one with another
                                // interval and creates a new one.
                                long intervalMillis = TimeUnit.SECONDS.toMillis(value);
                                MetricReportSupplierStore supplierStore = getSupplierStore(metric.metric());
                                if (supplierStore != null) {
                                    //noinspection unchecked
                                    supplierStore.register(metric, intervalMillis);
                                } else {
                                    LOGGER.debug("unsupported metric supplier type. metric={}", metric);
                                }
                            }
                        });
                        break;
                    case REMOVE:
                        // Removal destroys every supplier of this metric; metric types with no
                        // store are ignored here just as they are on add.
                        MetricReportSupplierStore supplierStore2 = getSupplierStore(metric.metric());
                        if (supplierStore2 != null) {
                            //noinspection unchecked
                            supplierStore2.unregister(metric);
                        }
                        break;
                }
            }
        });

        // Ticks every second. After shutdown the next tick throws to end the schedule. Errors from
        // doReport are logged and not rethrown, so one failed report does not stop later ticks.
        profilerContext.getService(ScheduledService.class).scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (destroyed.get()) {
                    throw new IllegalStateException("Service is destroyed! Cancel schedule");
                }
                try {
                    doReport();
                } catch (Throwable e) {
                    LOGGER.error("report metric error.", e);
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
     * Chooses the store by the metric's class; null means the type has no supplier kind and the
     * caller skips it.
     */
    private MetricReportSupplierStore getSupplierStore(Metric metric) {
        if (metric instanceof SingleReportMetric) {
            return singleReportSuppliers;
        } else if (metric instanceof MultiReportMetric) {
            return multiReportSuppliers;
        } else {
            return null;
        }
    }


    private void doReport() {
        if (disabled.get()) {
            return;
        }
        long currentMillis = SystemClock.millisTime();
        List<MetricReportEntry> entries = collectReportEntries(currentMillis);
        if (entries == null || entries.isEmpty()) {
            return;
        } else {
            List<MetricReportEntry> reportEntries = new ArrayList<MetricReportEntry>();
            // Batching depends on entries arriving grouped by data type, which the sorted stores
            // provide. The first entry seeds lastDataType, and lastInstantSec starts as the
            // current second.
            byte lastDataType = entries.get(0).getDataType();
            int currentSec = (int) TimeUnit.MILLISECONDS.toSeconds(currentMillis);
            int lastInstantSec = currentSec;
            for (MetricReportEntry reportEntry : entries) {
                byte dataType = reportEntry.getDataType();
                int intervalSec = reportEntry.getIntervalSec();
                // Floors the current second to the entry's interval. At currentSec 130, intervals
                // of 60 and 30 both give 120, so such entries can share a call, while an interval
                // of 10 gives 130 and starts a new batch.
                int instantSec = (currentSec / intervalSec) * intervalSec;
                // The check runs before the entry is added, so a batch is sent when the type or
                // aligned second changes or it already holds batchSize entries. With a batch size
                // of 100, the 101st matching entry opens a second batch.
                if (dataType != lastDataType || instantSec != lastInstantSec || reportEntries.size() >= batchSize) {
                    if (!reportEntries.isEmpty()) {
                        // report merged MetricItems
                        transportClient.reportMetric(lastDataType, reportEntries, lastInstantSec);
                        reportEntries = new ArrayList<MetricReportEntry>();
                    }
                }
                lastDataType = dataType;
                lastInstantSec = instantSec;
                reportEntries.add(reportEntry);
            }

            // Sends the last batch, which the loop itself never sends.
            if (!reportEntries.isEmpty()) {
                transportClient.reportMetric(lastDataType, reportEntries, lastInstantSec);
            }
        }
    }

    @Override
    protected void doShutdown() {
        destroyed.set(true);
    }

    /**
     * Copies each store under its own lock and then calls the suppliers outside the locks, so slow
     * suppliers never hold up register or unregister. A supplier that throws is logged and
     * skipped, and the others still report. Null single entries are dropped. Returns an empty list
     * rather than null when nothing was produced.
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
        //noinspection unchecked
        for (MetricMultiReportSupplier<?> multiReportSupplier : multiSnapshot) {
            try {
                Iterable<MetricReportEntry> reportEntryList = multiReportSupplier.get(currentMillis, 30);
                for (MetricReportEntry reportEntry : reportEntryList) {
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
     * An ArrayList that is also its own comparator, ordering suppliers by their metric's data
     * type. Callers must synchronize on the store when they read it, as collectReportEntries does.
     */
    private static class MetricReportSupplierStore<S extends MetricReportSupplier> extends ArrayList<S> implements Comparator<MetricReportSupplier> {
        /**
         * A supplier of the same metric and interval makes this a no-op. One with another
         * interval is removed and destroyed first. If creation then fails, it is logged and the
         * metric is left without a supplier.
         */
        public void register(RegisteredMetric metric, long intervalMillis) {
            synchronized (this) {
                ListIterator<S> iterator = this.listIterator();
                // Scans the whole list, so any earlier supplier of the same metric with a
                // different interval is removed and destroyed, and a failed destroy is only
                // logged.
                while (iterator.hasNext()) {
                    MetricReportSupplier supplier = iterator.next();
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
                    S reportSupplier = (S) metric.createReportSupplier(intervalMillis);
                    LOGGER.info("MetricReportSupplier created. supplier={}", reportSupplier);
                    this.add(reportSupplier);
                    // Sorting after each add keeps suppliers ordered by data type, so their
                    // entries reach doReport in runs of the same type that can be batched
                    // together.
                    Collections.sort(this, this);
                } catch (Exception e) {
                    LOGGER.warn("register MetricReportSupplier fault. metric={} intervalMillis={}", metric, intervalMillis, e);
                }
            }
        }

        /**
         * Removes and destroys every supplier whose metric equals the given one. Each supplier is
         * taken out of the list before it is destroyed, so a destroy that throws is logged and the
         * supplier still stays removed.
         */
        public void unregister(RegisteredMetric metric) {
            synchronized (this) {
                ListIterator<S> iterator = this.listIterator();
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
            // A negative result sorts o1 first, giving ascending data type; suppliers with equal
            // types keep their insertion order because the sort is stable.
            return o1.metric().dataType() - o2.metric().dataType();
        }
    }
}
