/*
 * Builds one runtime-info record at initialization by merging what every registered supplier
 * returns, then sends it once through the transport client. If that send reports failure, a task
 * on the scheduled service re-sends the same merged record every 30 seconds until a send succeeds.
 * Initialization returns true either way, so a failed send never fails the service.
 */
package com.jd.evlerix.profiler.reporter;

import com.jd.evlerix.profiler.common.protocol.RuntimeInfo;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.RuntimeInfoSupplier;
import com.jd.evlerix.profiler.service.ScheduledService;
import com.jd.evlerix.profiler.service.impl.AbstractActivityService;
import com.jd.evlerix.profiler.transport.TransportClient;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AppRuntimeInfoReporter extends AbstractActivityService implements Reporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppRuntimeInfoReporter.class);

    @Override
    protected boolean doInitialize(final ProfilerContext profilerContext) {
        final RuntimeInfo runtimeInfo = new RuntimeInfo();
        // Suppliers are merged in the order the context returns them; how overlapping values
        // combine is decided by RuntimeInfo.merge.
        for (RuntimeInfoSupplier supplier : profilerContext.getAllService(RuntimeInfoSupplier.class)) {
            runtimeInfo.merge(supplier.getRuntimeInfo());
        }

        final TransportClient client = profilerContext.getService(TransportClient.class);
        if (!client.reportRuntimeInfo(runtimeInfo)) {
            // if report fault,schedule retry...
            final int retryDelay = 30;
            LOGGER.warn("report Application runtime info fault. will retry later. delay={}s", retryDelay);

            // Counts retry attempts for the warning log only, so the first retry logs times=1, the
            // second times=2.
            final AtomicInteger count = new AtomicInteger();
            profilerContext.getService(ScheduledService.class).scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    count.getAndIncrement();
                    if (client.reportRuntimeInfo(runtimeInfo)) {
                        // Throwing here ends the retry schedule once a send succeeds; it is the
                        // stop signal, not an error, and follows the same pattern the metric
                        // reporter uses after shutdown.
                        throw new RuntimeException("cancel Runtime info report retry schedule");
                    } else {
                        LOGGER.warn("report Application runtime info fault. will retry later. delay={}s times={}", retryDelay, count);
                    }
                }
            }, retryDelay, retryDelay, TimeUnit.SECONDS);

        }
        return true;
    }

    @Override
    protected void doShutdown() {

    }


    @Override
    public int activeOrder() {
        return 150;
    }
}
