/*
 * Forwards each alarm unchanged to the transport client that doInitialize fetched from the
 * profiler context. report relies on that client field, so it must not be called before
 * initialization has run.
 */
package com.jd.evlerix.profiler.reporter;

import com.jd.evlerix.profiler.common.protocol.TAlarm;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.impl.AbstractActivityService;
import com.jd.evlerix.profiler.transport.TransportClient;

public class AlarmRemoteReporter extends AbstractActivityService implements AlarmReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(AlarmRemoteReporter.class);

    private TransportClient client;

    @Override
    public void report(TAlarm alarm) {
        client.reportAlarm(alarm);
    }

    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {
        client = profilerContext.getService(TransportClient.class);
        return true;
    }

    @Override
    protected void doShutdown() {

    }

    @Override
    public int activeOrder() {
        // Uses the same order value, 150, as the runtime-info and metric reporters in this
        // package.
        return 150;
    }
}
