/*
 * Registers each distinct call path that reaches an inbound span as a TracePathSnapshot. A path is
 * the bytes of this application's id plus the handling operation id, appended to the upstream
 * carrier's path when one exists. A bloom-filter CacheHitter screens paths already seen, and only
 * a miss registers a snapshot. Setup waits until the id service is ready, because the application
 * id is part of every path; until then spans are skipped.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

import com.jd.evlerix.profiler.common.protocol.CarrierPath;
import com.jd.evlerix.profiler.common.protocol.CarrierPaths;
import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.common.snapshot.Snapshot;
import com.jd.evlerix.profiler.common.snapshot.SnapshotDataType;
import com.jd.evlerix.profiler.common.snapshot.TracePathSnapshot;
import com.jd.evlerix.profiler.common.tracer.ComponentType;
import com.jd.evlerix.profiler.common.util.ByteUtils;
import com.jd.evlerix.profiler.common.util.CacheHitter;
import com.jd.evlerix.profiler.common.util.CacheHitters;
import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.IdGenerateService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.snapshot.SnapshotRegistry;
import com.jd.evlerix.profiler.snapshot.SnapshotTracker;
import com.jd.evlerix.profiler.tracer.context.TracingContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpanContext;

import java.util.concurrent.atomic.AtomicBoolean;

import evlerix.shade.com.google.common.hash.Funnels;

public interface TracePathSnapshotProcessor extends SnapshotProcessor {

    /**
     * create Tracker, if ProfilerContext is null, return {@link TracePathSnapshotProcessor#NOOP}
     */
    public static final Factory<TracePathSnapshotProcessor> FACTORY = new Factory<TracePathSnapshotProcessor>() {

        // A null profiler context yields NOOP.
        @Override
        public TracePathSnapshotProcessor create(ProfilerContext profilerContext) {

            if (profilerContext == null) {
                return NOOP;
            }
            return new DefaultImpl(profilerContext);
        }
    };

    public static final TracePathSnapshotProcessor NOOP = new TracePathSnapshotProcessor() {
        @Override
        public void processSnapshot(TracingContext tracingContext, TracingSpanContext spanContext) {
            // do nothing
        }
    };

    static final class DefaultImpl implements TracePathSnapshotProcessor {

        /**
         * These mutable fields are set only inside tryInit and are read only once inited is true.
         */
        private CacheHitter<byte[]> cacheHitter;
        private CacheHitter.HitHandler<byte[]> hitHandler;
        private byte[] appIdBytes;

        private final SnapshotRegistry registry;
        private final ConfigurationService configurationService;
        private final IdGenerateService idGenerateService;
        /**
         * Guards one-time setup; it is set to true last, so a thread that reads it as true also
         * sees the fields assigned before it.
         */
        private final AtomicBoolean inited;


        DefaultImpl(ProfilerContext profilerContext) {
            this.inited = new AtomicBoolean(false);
            this.configurationService = profilerContext.getService(ConfigurationService.class);
            this.idGenerateService = profilerContext.getService(IdGenerateService.class);
            this.registry = profilerContext.getService(SnapshotRegistry.class);

            // Setup may succeed here already; if the id service is not ready, processSnapshot
            // retries on later spans.
            tryInit();
        }


        /**
         * Returns true only when this call performs the setup, and false when the id service is
         * not ready or setup is already done.
         */
        private synchronized boolean tryInit() {
            // Only one caller runs the setup; inited is set once the fields are assigned.
            if (this.idGenerateService.isReady() && !this.inited.get()) {

                // Expected insertions come from configuration, with 20000 as the default passed.
                cacheHitter = CacheHitters.bloomFilter(
                        Funnels.byteArrayFunnel(),
                        configurationService.get(ConfigKey.TRACE_PATH_BLOOM_EXPECTED_INSERTIONS, 20000)
                );

                // Cached as bytes so each span only has to convert its operation id.
                appIdBytes = ByteUtils.intToBytes(idGenerateService.applicationId());

                // Registered once, inside the guarded setup; a registry reset of TRACE_PATH
                // snapshots clears the filter so each path is registered again on its next miss.
                registry.addTracker(new SnapshotTracker() {
                    @Override
                    public void process(Action action, SnapshotDataType dataType, Snapshot data) {
                        switch (action) {
                            case REMOVE_ALL:
                                if (dataType == SnapshotDataType.TRACE_PATH) {
                                    cacheHitter.clear();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });


                // Only a miss does work, registering a snapshot built from the path bytes; a hit
                // does nothing.
                hitHandler = new CacheHitter.HitHandler<byte[]>() {
                    @Override
                    public void onHit(byte[] elem) {

                    }

                    @Override
                    public void onMiss(byte[] elem) {
                        registry.register(TracePathSnapshot.create(elem));
                    }
                };

                this.inited.set(true);
                return true;
            }
            return false;
        }

        @Override
        public void processSnapshot(TracingContext tracingContext, TracingSpanContext spanContext) {


            // The unsynchronized inited read keeps the lock off the usual path; the lock is taken
            // only while setup has not happened.
            if (!this.inited.get() && !tryInit()) {
                return;
            }

            // Spans from contexts that do not collect detail are skipped, checked only after
            // setup.
            if (!tracingContext.isCollectDetail()) {
                return;
            }

            // Only inbound spans contribute paths.
            if (spanContext.getComponent().type() == ComponentType.IN_BOUND) {

                final ContextCarrier upstreamCarrier = tracingContext.getUpstreamCarrier();

                //没jp传递,把当前应用应用id 加handlingOpId作为path的全体
                if (upstreamCarrier == null) {
                    cacheHitter.tryHit(ByteUtils.concatBytes(this.appIdBytes, ByteUtils.intToBytes(spanContext.getOperationId())), hitHandler);
                } else {//有jp传递
                    // The current hop, app id bytes followed by operation id bytes, is added as
                    // one element to the carrier's path.
                    final CarrierPath carrierPath = CarrierPaths.create(upstreamCarrier.getPath(),
                            new byte[][]{ByteUtils.concatBytes(this.appIdBytes, ByteUtils.intToBytes(spanContext.getOperationId()))});

                    // The serialized path is the filter key, so the same upstream path reaching
                    // the same operation is registered once.
                    cacheHitter.tryHit(carrierPath.toByteArray(), hitHandler);
                }
            }

        }
    }

}
