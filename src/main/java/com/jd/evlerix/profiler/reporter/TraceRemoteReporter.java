/*
 * Sends tracing nodes to the transport off the calling thread. report puts each node that has
 * spans into a 512-slot Disruptor ring buffer without blocking. One consumer thread then takes
 * each node and passes it to reportTrace. Errors while reporting are logged and the node is not
 * retried. doInitialize must run before report, because the ring buffer is set there. Shutdown
 * waits up to five seconds for the queue to drain.
 */
package com.jd.evlerix.profiler.reporter;

import com.jd.evlerix.profiler.common.util.NamedThreadFactory;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.impl.AbstractActivityService;
import com.jd.evlerix.profiler.tracer.context.BaseTracingSpan;
import com.jd.evlerix.profiler.tracer.context.TracingNode;
import com.jd.evlerix.profiler.transport.TransportClient;
import com.jd.evlerix.profiler.utils.QueueEvent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import evlerix.shade.com.lmax.disruptor.BlockingWaitStrategy;
import evlerix.shade.com.lmax.disruptor.EventHandler;
import evlerix.shade.com.lmax.disruptor.EventTranslatorOneArg;
import evlerix.shade.com.lmax.disruptor.ExceptionHandler;
import evlerix.shade.com.lmax.disruptor.RingBuffer;
import evlerix.shade.com.lmax.disruptor.TimeoutException;
import evlerix.shade.com.lmax.disruptor.dsl.Disruptor;
import evlerix.shade.com.lmax.disruptor.dsl.ProducerType;

public class TraceRemoteReporter extends AbstractActivityService implements TracingReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(TraceRemoteReporter.class);

    /**
     * Copies the published node into a preallocated ring buffer event instead of allocating one
     * for each report.
     */
    private static final EventTranslatorOneArg<QueueEvent<TracingNode>, TracingNode> TRANSLATOR = QueueEvent.translator();

    /**
     * Logs Disruptor failures only. An event whose handling fails is not published again.
     */
    private static final ExceptionHandler<QueueEvent<TracingNode>> DISRUPTOR_EXCEPTION_HANDLER = new ExceptionHandler<QueueEvent<TracingNode>>() {
        @Override
        public void handleEventException(Throwable ex, long sequence, QueueEvent queueEvent) {
            LOGGER.warn("evlerix trace report disruptor handle queueEvent error. sequence={} queueEvent={}", sequence, queueEvent, ex);
        }

        @Override
        public void handleOnStartException(Throwable ex) {
            LOGGER.warn("evlerix trace report disruptor start error.", ex);
        }

        @Override
        public void handleOnShutdownException(Throwable ex) {
            LOGGER.warn("evlerix trace report disruptor shutdown error.", ex);
        }
    };
    /**
     * Number of nodes that can wait for the consumer. The Disruptor requires a power of two.
     */
    private static final int RING_BUFFER_SIZE = 512;

    private Disruptor<QueueEvent<TracingNode>> disruptor;
    private RingBuffer<QueueEvent<TracingNode>> ringBuffer;

    @Override
    public void report(TracingNode node) {
        List<BaseTracingSpan> spans = node.getSpans();
        if (spans != null && !spans.isEmpty()) {
            // tryPublishEvent does not wait for a free slot. When the buffer is full it returns
            // false, this return value is ignored, and the node is not reported.
            ringBuffer.tryPublishEvent(TRANSLATOR, node);
        }
    }

    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {
        // MULTI producer mode lets report be called from many threads at once.
        // BlockingWaitStrategy keeps the consumer thread blocked, not spinning, while the buffer
        // is empty.
        disruptor = new Disruptor<QueueEvent<TracingNode>>(
                QueueEvent.<TracingNode>factory(),
                RING_BUFFER_SIZE,
                new NamedThreadFactory("EVLERIX-TRACE-REPORTER"),
                ProducerType.MULTI,
                new BlockingWaitStrategy());

        TransportClient client = profilerContext.getService(TransportClient.class);

        // A single handler, so traces are sent one at a time in the order they were published.
        disruptor.handleEventsWith(new NodeEventHandler(client));
        disruptor.setDefaultExceptionHandler(DISRUPTOR_EXCEPTION_HANDLER);

        disruptor.start();

        // Assigned only after start. A report call before this point would find ringBuffer null.
        ringBuffer = disruptor.getRingBuffer();
        return true;
    }

    @Override
    protected void doShutdown() {
        try {
            // Waits up to five seconds for queued nodes to be handled. On timeout the error is
            // logged and shutdown returns.
            disruptor.shutdown(5, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            LOGGER.error("TraceRemoteReporter shutdown timeout, force to kill and same trace data in ring-buffer will be abandoned!");
        }
    }

    @Override
    public int activeOrder() {
        return 150;
    }

    private static class NodeEventHandler implements EventHandler<QueueEvent<TracingNode>> {

        private final TransportClient client;

        private NodeEventHandler(TransportClient client) {
            this.client = client;
        }

        @Override
        public void onEvent(QueueEvent<TracingNode> queueEvent, long sequence, boolean endOfBatch) throws Exception {
            // Exceptions from the transport are caught here, so they do not reach the default
            // exception handler.
            try {
                client.reportTrace(queueEvent.take());
            } catch (Exception e) {
                LOGGER.warn("report trace error.", e);
            }
        }
    }
}
