/*
 * Builds the list of JVM metrics the profiler samples. It first lets every memory resource
 * registered in the profiler context initialize, and adds the metrics of each one that succeeds.
 * It then adds garbage-collection, thread, class-loading and CPU metrics read from the platform
 * MXBeans. Each metric is a small nested class that holds its MXBean and reads one value per
 * getValue call; the count-delta and CPU metrics also keep a Context object from
 * createSupplierContext, so they report change since the previous read. getMetrics returns the
 * list that initialize fills, so it stays empty until initialize has run.
 */
package com.jd.evlerix.profiler.metric.jvm;

import com.jd.evlerix.profiler.common.constants.JvmMetricKey;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.AbstractKeyMetric;
import com.jd.evlerix.profiler.metric.Metric;
import com.jd.evlerix.profiler.metric.MetricResource;
import com.jd.evlerix.profiler.metric.jvm.memory.MemoryMetricResource;
import com.jd.evlerix.profiler.service.OperationSystemService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JvmMetricResource implements MetricResource{
    private static final Logger LOGGER = LoggerFactory.getLogger(JvmMetricResource.class);

    /**
     * Filled only by initialize; getMetrics hands out this same list, not a copy.
     */
    private final List<Metric> metrics = new ArrayList<>();

    @Override
    public boolean initialize(ProfilerContext profilerContext) {
        // A memory resource that throws or returns false adds nothing, and the loop moves on. One
        // failing resource therefore stops neither the other memory resources nor the GC, thread,
        // class and CPU metrics below.
        for (final MemoryMetricResource resource : profilerContext.getAllService(MemoryMetricResource.class)) {
            boolean initialize = false;
            try {
                initialize = resource.initialize(profilerContext);
            } catch (Exception e) {
                LOGGER.error("init jvm memory metric resource error", e);
            }
            if(initialize){
                metrics.addAll(resource.getMetrics());
            }
        }
        GarbageCollectorMXBean youngGC = null;
        GarbageCollectorMXBean fullGC = null;
        // The first collector bean in the platform's list is taken as the young collector and the
        // second as the full collector. With one bean only the young metrics are added, with none
        // neither set is added, and any further beans are ignored.
        List<GarbageCollectorMXBean> gcList = ManagementFactory.getGarbageCollectorMXBeans();
        if (!gcList.isEmpty()) {
            youngGC = gcList.get(0);
            if (gcList.size() > 1) {
                fullGC = gcList.get(1);
            }
        }

        if (fullGC != null) {
            metrics.add(new FullGcCount(fullGC));
            metrics.add(new FullGcCountDuration(fullGC));
            metrics.add(new FullGcTime(fullGC));
        }

        if (youngGC != null) {
            metrics.add(new YoungGcCount(youngGC));
            metrics.add(new YoungGcCountDuration(youngGC));
            metrics.add(new YoungGcTime(youngGC));
        }

        // count metric
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        if (threadMXBean != null) {
            metrics.add(new ThreadPeakCount(threadMXBean));
            metrics.add(new ThreadCount(threadMXBean));
            metrics.add(new ThreadDemonCount(threadMXBean));
        }

        ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
        if (classLoadingMXBean != null) {
            metrics.add(new ClassLoadedCount(classLoadingMXBean));
            metrics.add(new ClassTotalLoadedCount(classLoadingMXBean));
            metrics.add(new ClassUnloadedCount(classLoadingMXBean));
        }

        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // The cast to the com.sun.management interface gives access to getProcessCpuTime, which
        // CpuUsage needs.
        OperatingSystemMXBean osMxBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        if (osMxBean != null && runtimeMXBean != null) {
            // The processor count comes from the OperationSystemService in the context. CpuUsage
            // divides by it, so its figure is a share of all processors rather than of one.
            metrics.add(new CpuUsage(runtimeMXBean, osMxBean,  profilerContext.getService(OperationSystemService.class).getCpuProcessors()));
        }
        // Returns true in every case, including when memory resources failed or no beans were
        // found.
        return true;
    }

    @Override
    public void destroy() {
    }

    @Override
    public Collection<? extends Metric> getMetrics() {
        return metrics;
    }


    /**
     * The thread and class metrics read their bean live on every call and keep no state between
     * calls, so each value is the current reading.
     */
    private static class ThreadPeakCount extends AbstractKeyMetric.Int {
        private final ThreadMXBean threadMXBean;

        public ThreadPeakCount(ThreadMXBean threadMXBean) {
            super(JvmMetricKey.THREAD_PEAK_THREAD_COUNT, (byte) 4);
            this.threadMXBean = threadMXBean;
        }

        @Override
        public int getValue(Object context) {
            return threadMXBean.getPeakThreadCount();
        }
    }

    private static class ThreadCount extends AbstractKeyMetric.Int {
        private final ThreadMXBean threadMXBean;

        public ThreadCount(ThreadMXBean threadMXBean) {
            super(JvmMetricKey.THREAD_THREAD_COUNT, (byte) 4);
            this.threadMXBean = threadMXBean;
        }

        @Override
        public int getValue(Object context) {
            return threadMXBean.getThreadCount();
        }
    }

    private static class ThreadDemonCount extends AbstractKeyMetric.Int {
        private final ThreadMXBean threadMXBean;

        public ThreadDemonCount(ThreadMXBean threadMXBean) {
            super(JvmMetricKey.THREAD_DAEMON_THREAD_COUNT, (byte) 4);
            this.threadMXBean = threadMXBean;
        }

        @Override
        public int getValue(Object context) {
            return threadMXBean.getDaemonThreadCount();
        }
    }

    private static class ClassLoadedCount extends AbstractKeyMetric.Int {
        private final ClassLoadingMXBean classLoadingMXBean;

        public ClassLoadedCount(ClassLoadingMXBean classLoadingMXBean) {
            super(JvmMetricKey.CLASS_LOADED_CLASS_COUNT, (byte) 4);
            this.classLoadingMXBean = classLoadingMXBean;
        }

        @Override
        public int getValue(Object context) {
            return classLoadingMXBean.getLoadedClassCount();
        }
    }

    /**
     * Total loaded and unloaded class counts are long values, while the currently loaded count is
     * an int.
     */
    private static class ClassTotalLoadedCount extends AbstractKeyMetric.Long {
        private final ClassLoadingMXBean classLoadingMXBean;

        public ClassTotalLoadedCount(ClassLoadingMXBean classLoadingMXBean) {
            super(JvmMetricKey.CLASS_TOTAL_LOADED_CLASS_COUNT, (byte) 4);
            this.classLoadingMXBean = classLoadingMXBean;
        }

        @Override
        public long getValue(Object context) {
            return classLoadingMXBean.getTotalLoadedClassCount();
        }
    }

    private static class ClassUnloadedCount extends AbstractKeyMetric.Long {
        private final ClassLoadingMXBean classLoadingMXBean;

        public ClassUnloadedCount(ClassLoadingMXBean classLoadingMXBean) {
            super(JvmMetricKey.CLASS_UNLOADED_CLASS_COUNT, (byte) 4);
            this.classLoadingMXBean = classLoadingMXBean;
        }

        @Override
        public long getValue(Object context) {
            return classLoadingMXBean.getUnloadedClassCount();
        }
    }

    /**
     * Reports process CPU use as a percentage of all processors over the interval since the
     * previous read, capped at 99.
     */
    private static class CpuUsage extends AbstractKeyMetric.Percentage<CpuUsage.Context> {
        private final RuntimeMXBean runtimeMXBean;
        private final OperatingSystemMXBean osMXBean;
        private int cpuProcessors;

        /**
         * Holds the uptime and process CPU time seen at the previous read; both start at 0, which
         * marks the first read.
         */
        private static class Context {
            private long uptime;
            private long processCpuTime;
        }

        public CpuUsage(RuntimeMXBean runtimeMXBean, OperatingSystemMXBean osMXBean, int cpuProcessors) {
            super(JvmMetricKey.CPU_USAGE, (byte) 4);
            this.runtimeMXBean = runtimeMXBean;
            this.osMXBean = osMXBean;
            this.cpuProcessors = cpuProcessors;
        }

        @Override
        protected Context createSupplierContext() {
            return new Context();
        }

        @Override
        public float getValue(Context context) {
            long uptimeNow = runtimeMXBean.getUptime();
            long processCpuTimeNow = osMXBean.getProcessCpuTime();

            float value = 0.0F;
            // On the first read both stored values are 0, so the result is 0 and only the baseline
            // is recorded; the result also stays 0 while the stored CPU time is not positive.
            if (context.uptime > 0 && context.processCpuTime > 0) {
                long uptimeDelta = uptimeNow - context.uptime; //ms
                long cpuTimeDelta = (processCpuTimeNow - context.processCpuTime);//ns
                if (uptimeDelta > 0) {
                    // CPU time is in nanoseconds and uptime is in milliseconds, so dividing by
                    // uptime times 10000 gives a percent. For example, 2,000,000,000 ns over 1000
                    // ms on 4 processors gives 2e9 / (1000 * 10000 * 4) = 50. A zero or negative
                    // uptime change leaves the value at 0.
                    value = Math.min(99f, cpuTimeDelta / (uptimeDelta * 10000f * cpuProcessors));
                }
            }
            // The baseline is updated on every call, including the first and any zero-result call,
            // so the next read measures from this one.
            context.uptime = uptimeNow;
            context.processCpuTime = processCpuTimeNow;

            return value;
        }

    }


    /**
     * Reports how many full collections happened since the previous read, keeping the last seen
     * count in its Context.
     */
    private static class FullGcCountDuration extends AbstractKeyMetric.Long<FullGcCountDuration.Context> {
        private final GarbageCollectorMXBean fullGC;

        private class Context {
            private long last = 0;
        }

        public FullGcCountDuration(GarbageCollectorMXBean fullGC) {
            super(JvmMetricKey.GC_FULL_COUNT_DURATION, (byte) 4);
            this.fullGC = fullGC;
        }

        @Override
        protected Context createSupplierContext() {
            return new Context();
        }

        @Override
        public long getValue(Context context) {
            long curr = fullGC.getCollectionCount();
            // last starts at 0, so the first read returns the whole count since JVM start; for
            // example, counts of 5 then 8 give 5 and then 3.
            long result = curr - context.last;
            context.last = curr;

            return result;
        }

    }

    /**
     * A cumulative count, unlike the per-interval figure of FullGcCountDuration.
     */
    private static class FullGcCount extends AbstractKeyMetric.Long {
        private final GarbageCollectorMXBean fullGC;

        public FullGcCount(GarbageCollectorMXBean fullGC) {
            super(JvmMetricKey.GC_FULL_COUNT, (byte) 4);
            this.fullGC = fullGC;
        }

        @Override
        public long getValue(Object context) {
            return fullGC.getCollectionCount();
        }

    }

    /**
     * Accumulated collection time exactly as the bean reports it, not a per-interval difference.
     */
    private class FullGcTime extends AbstractKeyMetric.Long {
        private final GarbageCollectorMXBean fullGC;

        public FullGcTime(GarbageCollectorMXBean fullGC) {
            super(JvmMetricKey.GC_FULL_TIME, (byte) 4);
            this.fullGC = fullGC;
        }

        @Override
        public long getValue(Object context) {
            return fullGC.getCollectionTime();
        }

    }

    private class YoungGcCount extends AbstractKeyMetric.Long {
        private final GarbageCollectorMXBean youngGC;

        public YoungGcCount(GarbageCollectorMXBean youngGC) {
            super(JvmMetricKey.GC_YOUNG_COUNT, (byte) 4);
            this.youngGC = youngGC;
        }

        @Override
        public long getValue(Object context) {
            return youngGC.getCollectionCount();
        }

    }

    /**
     * Uses the same per-interval scheme as FullGcCountDuration, applied to the young collector;
     * the first read returns the full count since start.
     */
    private class YoungGcCountDuration extends AbstractKeyMetric.Long<YoungGcCountDuration.Context> {
        private final GarbageCollectorMXBean youngGC;

        private class Context {
            private long last = 0;
        }

        public YoungGcCountDuration(GarbageCollectorMXBean youngGC) {
            super(JvmMetricKey.GC_YOUNG_COUNT_DURATION, (byte) 4);
            this.youngGC = youngGC;
        }

        @Override
        protected Context createSupplierContext() {
            return new Context();
        }

        @Override
        public long getValue(Context context) {
            long curr = youngGC.getCollectionCount();
            long result = curr - context.last;
            context.last = curr;
            return result;
        }

    }

    private class YoungGcTime extends AbstractKeyMetric.Long {
        private final GarbageCollectorMXBean youngGC;

        public YoungGcTime(GarbageCollectorMXBean youngGC) {
            super(JvmMetricKey.GC_YOUNG_TIME, (byte) 4);
            this.youngGC = youngGC;
        }

        @Override
        public long getValue(Object context) {
            return youngGC.getCollectionTime();
        }

    }

}
