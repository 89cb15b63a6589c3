/*
 * Records, once per distinct edge, which operation a span links to: a third-party call made by an
 * operation, or an inbound call with or without a traced upstream caller. Each edge becomes a
 * TopologySnapshot registered in the SnapshotRegistry, and a local SmartMap remembers edges
 * already handled so repeats skip the registry. When the registry reports removal of all
 * topology-edge snapshots, the map is cleared so later spans register their edges again.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.common.snapshot.Snapshot;
import com.jd.evlerix.profiler.common.snapshot.SnapshotDataType;
import com.jd.evlerix.profiler.common.snapshot.TopologyEdgeType;
import com.jd.evlerix.profiler.common.snapshot.TopologySnapshot;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.snapshot.SnapshotRegistry;
import com.jd.evlerix.profiler.snapshot.SnapshotTracker;
import com.jd.evlerix.profiler.tracer.context.ThirdPartActionContext;
import com.jd.evlerix.profiler.tracer.context.TracingContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpanContext;
import com.jd.evlerix.profiler.utils.ComputingMap;
import com.jd.evlerix.profiler.utils.IntIdHolder;
import com.jd.evlerix.profiler.utils.SmartMap;

public interface TopologySnapshotProcessor extends SnapshotProcessor {

    /**
     * A null profiler context yields the shared no-op processor instead of a failing construction.
     */
    public static final SnapshotProcessor.Factory<TopologySnapshotProcessor> FACTORY = new SnapshotProcessor.Factory<TopologySnapshotProcessor>() {
        @Override
        public TopologySnapshotProcessor create(ProfilerContext profilerContext) {

            if (profilerContext == null) {
                return NOOP;
            }
            return new DefaultImpl(profilerContext);
        }
    };

    public static final TopologySnapshotProcessor NOOP = new TopologySnapshotProcessor() {

        @Override
        public void processSnapshot(TracingContext tracingContext, TracingSpanContext spanContext) {

        }
    };


    static final class DefaultImpl implements TopologySnapshotProcessor {

        /**
         * Edges already handled; the value only marks presence, with 0 stored when registration
         * succeeded.
         */
        private final ComputingMap<TopologySnapshot, Integer> opSnapCache;
        private final ComputingMap.ValueFactory<TopologySnapshot, Integer> valueFactory;
        private final Integer cacheDefaultValue;


        DefaultImpl(final ProfilerContext profilerContext) {
            opSnapCache = new SmartMap<TopologySnapshot, Integer>();
            cacheDefaultValue = 0;

            final SnapshotRegistry registry = profilerContext.getService(SnapshotRegistry.class);
            valueFactory = new ComputingMap.ValueFactory<TopologySnapshot, Integer>() {
                @Override
                public Integer create(TopologySnapshot key) {
                    // Yields the shared 0 when register returns a non-null result, otherwise null.
                    if (registry.register(key) != null) {
                        return cacheDefaultValue;
                    }
                    return null;
                }
            };

            // Any action other than REMOVE_ALL, and REMOVE_ALL for other data types, leaves the
            // cache as it is.
            registry.addTracker(new SnapshotTracker() {
                @Override
                public void process(Action action, SnapshotDataType dataType, Snapshot snapshot) {
                    switch (action) {
                        case REMOVE_ALL:
                            if (dataType == SnapshotDataType.OP_TOPOLOGY_EDGE) {
                                opSnapCache.clear();
                            }
                            break;
                    }
                }
            });
        }


        @Override
        public void processSnapshot(TracingContext tracingContext, TracingSpanContext spanContext) {

            // Spans from contexts that do not collect detail produce no edge.
            if (!tracingContext.isCollectDetail()) {
                return;
            }
            //to op edge snapshot
            switch (spanContext.getComponent().type()) {
                // Only third-party and inbound components produce edges; other component types
                // match no case.
                case THIRD_PARTY_INVOKER:

                    // The attribute is cast directly, so it must be a ThirdPartActionContext or
                    // null.
                    final ThirdPartActionContext actionContext = (ThirdPartActionContext) spanContext.getAttribute();
                    if (actionContext == null) {
                        return;
                    }

                    final IntIdHolder clusterNameIdHolder = actionContext.getClusterNameIdHolder();
                    final IntIdHolder actionIdHolder = actionContext.getActionIdHolder();

                    // Both ids must be resolved before an edge can be built; otherwise this span
                    // is dropped and a later span may add the edge.
                    if (!clusterNameIdHolder.isAvailable() || !actionIdHolder.isAvailable()) {
                        return;
                    }

                    // Cluster 3, action 9, op 5 and component 2 give the edge (3, 9, 5, 2,
                    // THIRD_PARTY_INVOKE).
                    opSnapCache.createIfAbsent(
                            TopologySnapshot.create(
                                    clusterNameIdHolder.getId(),
                                    actionIdHolder.getId(),
                                    spanContext.getOperationId(),
                                    spanContext.getComponent().id(),
                                    TopologyEdgeType.THIRD_PARTY_INVOKE
                            ), valueFactory
                    );
                    break;


                case IN_BOUND:
                    final ContextCarrier carrier = tracingContext.getUpstreamCarrier();
                    // A missing carrier and a carrier with appId 0 are treated alike, as an
                    // untraced caller, and both become a TRACELESS_IN_BOUND edge with 0 for caller
                    // app and op.
                    if (carrier == null || carrier.getAppId() == 0) {
                        opSnapCache.createIfAbsent(TopologySnapshot.create(
                                0,
                                0,
                                spanContext.getOperationId(),
                                spanContext.getComponent().id(),
                                TopologyEdgeType.TRACELESS_IN_BOUND
                        ), valueFactory);
                    } else {
                        // A traced caller with appId 12 and opId 7 reaching op 5 gives the edge
                        // (12, 7, 5, component id, IN_BOUND).
                        opSnapCache.createIfAbsent(TopologySnapshot.create(
                                carrier.getAppId(),
                                carrier.getOpId(),
                                spanContext.getOperationId(),
                                spanContext.getComponent().id(),
                                TopologyEdgeType.IN_BOUND
                        ), valueFactory);

                    }
                    break;

            }
        }
    }


}
