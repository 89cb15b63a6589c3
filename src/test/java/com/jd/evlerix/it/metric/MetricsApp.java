package com.jd.evlerix.it.metric;

import com.jd.evlerix.profiler.sdk.EvlerixContext;
import com.jd.evlerix.profiler.sdk.metric.EvlerixMetricRegistry;
import com.jd.evlerix.profiler.sdk.metric.MetricTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A program that registers two gauges of one name (pools a and b) through the SDK, then allocates
 * memory and starts threads for {@code -Dit.seconds} seconds.
 */
public class MetricsApp {
    public static void main(String[] args) throws Exception {
        EvlerixMetricRegistry registry = EvlerixContext.getInstance().metricRegistry();
        registry.gauges("it.pool.active", Collections.singletonList(new MetricTag("pool", "a")), () -> 1);
        registry.gauges("it.pool.active", Collections.singletonList(new MetricTag("pool", "b")), () -> 2);
        System.out.println("gauges registered");
        List<Object> kept = new ArrayList<>();
        long end = System.currentTimeMillis() + Long.getLong("it.seconds", 20) * 1000;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < 200; i++) {
                kept.add(new byte[64 * 1024]);
            }
            if (kept.size() > 1000) {
                kept.clear();
            }
            Thread sleeper = new Thread(() -> {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException ignored) {
                }
            });
            sleeper.setDaemon(true);
            sleeper.start();
            Thread.sleep(300);
        }
        System.out.println("metrics app done");
    }
}
