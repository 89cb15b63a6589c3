/*
 * Collects heap metrics for the JVM. It picks the eden, survivor and old-generation pools out of
 * the platform's memory pool beans by name suffix and adds used-memory metrics for them. It then
 * adds used, committed, init and max metrics for the whole heap from the MemoryMXBean.
 * JvmMetricResource calls initialize and then reads getMetrics, which returns the list initialize
 * filled. Each metric reads its bean afresh on every getValue call.
 */
package com.jd.evlerix.profiler.metric.jvm.memory;

import com.jd.evlerix.profiler.common.constants.JvmMetricKey;
import com.jd.evlerix.profiler.metric.AbstractKeyMetric;
import com.jd.evlerix.profiler.metric.Metric;
import com.jd.evlerix.profiler.service.ProfilerContext;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HeapMemoryMetricResource implements MemoryMetricResource{
    private final List<Metric> metrics = new ArrayList<>();
    @Override
    public boolean initialize(ProfilerContext profilerContext) {
        MemoryPoolMXBean youngGenEden, youngGenSurvivor,oldGen;
        youngGenEden = youngGenSurvivor = oldGen = null;
        // 获得eden、survivor、old内存区域
        for (MemoryPoolMXBean memoryPool : ManagementFactory.getMemoryPoolMXBeans()) {
            // If several pools share a suffix, a later pool overwrites an earlier one, so at most
            // one pool per area is kept.
            if (memoryPool.getName().endsWith("Eden Space")) {
                youngGenEden = memoryPool;
            } else if (memoryPool.getName().endsWith("Old Gen")) {
                oldGen = memoryPool;
            } else if (memoryPool.getName().endsWith("Survivor Space")) {
                youngGenSurvivor = memoryPool;
            }
        }
        // The combined young-generation metric needs both pools, so eden and survivor metrics are
        // added only together. A JVM that reports just one of them gets none of the three.
        if(youngGenEden!=null &&  youngGenSurvivor!=null){
            metrics.add(new MemPoolYoungGen(youngGenEden, youngGenSurvivor));
            metrics.add(new MemPoolYoungGenEden(youngGenEden));
            metrics.add(new MemPoolYoungGenSurvivor(youngGenSurvivor));
        }
        // The old-generation metric does not depend on the young pools being found.
        if (oldGen != null) {
            metrics.add(new MemPoolOldGen(oldGen));
        }
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        if (memoryMXBean != null) {
            metrics.add(new MemHeapUsed(memoryMXBean));
            metrics.add(new MemHeapCommitted(memoryMXBean));
            metrics.add(new MemHeapInit(memoryMXBean));
            metrics.add(new MemHeapMax(memoryMXBean));
        }
        // Reports success even when no pool name matched.
        return true;
    }

    @Override
    public Collection<? extends Metric> getMetrics() {
        return metrics;
    }


    /**
     * The four whole-heap metrics fetch a fresh MemoryUsage on each read and return 0 if the read
     * throws anything, so a failed read yields 0 rather than an exception to the caller.
     */
    private static class MemHeapUsed extends AbstractKeyMetric.Long {
        private final MemoryMXBean memoryMXBean;

        public MemHeapUsed(MemoryMXBean memoryMXBean) {
            super(JvmMetricKey.MEM_HEAP_USED, (byte) 4);
            this.memoryMXBean = memoryMXBean;
        }

        @Override
        public long getValue(Object context) {
            try {
                return memoryMXBean.getHeapMemoryUsage().getUsed();
            } catch (Throwable e) {
                return 0L;
            }
        }
    }

    private static class MemHeapCommitted extends AbstractKeyMetric.Long {
        private final MemoryMXBean memoryMXBean;

        public MemHeapCommitted(MemoryMXBean memoryMXBean) {
            super(JvmMetricKey.MEM_HEAP_COMMITTED, (byte) 4);
            this.memoryMXBean = memoryMXBean;
        }

        @Override
        public long getValue(Object context) {
            try {
                return memoryMXBean.getHeapMemoryUsage().getCommitted();
            } catch (Throwable e) {
                return 0L;
            }
        }
    }

    private static class MemHeapInit extends AbstractKeyMetric.Long {
        private final MemoryMXBean memoryMXBean;

        public MemHeapInit(MemoryMXBean memoryMXBean) {
            super(JvmMetricKey.MEM_HEAP_INIT, (byte) 4);
            this.memoryMXBean = memoryMXBean;
        }

        @Override
        public long getValue(Object context) {
            try {
                return memoryMXBean.getHeapMemoryUsage().getInit();
            } catch (Throwable e) {
                return 0L;
            }
        }
    }

    private static class MemHeapMax extends AbstractKeyMetric.Long {
        private final MemoryMXBean memoryMXBean;

        public MemHeapMax(MemoryMXBean memoryMXBean) {
            super(JvmMetricKey.MEM_HEAP_MAX, (byte) 4);
            this.memoryMXBean = memoryMXBean;
        }
        @Override
        public long getValue(Object context) {
            try {
                // getMax can be -1 when the heap has no defined maximum, and that value is passed
                // through unchanged.
                return memoryMXBean.getHeapMemoryUsage().getMax();
            } catch (Throwable e) {
                return 0L;
            }
        }
    }


    /**
     * Young-generation use is eden used plus survivor used at the moment of the read; for example,
     * 30 MB of eden and 5 MB of survivor give 35 MB. Unlike the whole-heap metrics, it does not
     * catch errors from the pools.
     */
    private class MemPoolYoungGen extends AbstractKeyMetric.Long {
        private final MemoryPoolMXBean edenPool;
        private final MemoryPoolMXBean survivorPool;

        public MemPoolYoungGen(MemoryPoolMXBean edenPool, MemoryPoolMXBean survivorPool) {
            super(JvmMetricKey.MEM_POOL_YOUNG_GEN_MEM, (byte) 4);
            this.edenPool = edenPool;
            this.survivorPool = survivorPool;
        }

        @Override
        public long getValue(Object context) {
            MemoryUsage usageEden = edenPool.getUsage();
            MemoryUsage usageOfSurvivor = survivorPool.getUsage();
            return usageEden.getUsed() + usageOfSurvivor.getUsed();
        }

    }

    /**
     * The eden, survivor and old pool metrics only bind a key to a pool; MemPoolUsed does the
     * reading.
     */
    private class MemPoolYoungGenEden extends MemoryMetricResource.MemPoolUsed {
        public MemPoolYoungGenEden(MemoryPoolMXBean pool) {
            super(JvmMetricKey.MEM_POOL_YOUNG_GEN_EDEN_MEM, pool);
        }

    }

    private class MemPoolYoungGenSurvivor extends MemoryMetricResource.MemPoolUsed {
        public MemPoolYoungGenSurvivor(MemoryPoolMXBean pool) {
            super(JvmMetricKey.MEM_POOL_YOUNG_GEN_SURVIVOR_MEM, pool);
        }

    }


    private class MemPoolOldGen extends MemoryMetricResource.MemPoolUsed {
        public MemPoolOldGen(MemoryPoolMXBean pool) {
            super(JvmMetricKey.MEM_POOL_OLD_GEN_MEM, pool);
        }
    }
}
