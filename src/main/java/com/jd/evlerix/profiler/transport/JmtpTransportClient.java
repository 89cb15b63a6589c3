/*
 * Sends profiler data (metrics, per-second metrics, traces, alarms, snapshots and runtime info) to
 * a JMTP server and answers the commands the server pushes back. A multi-key configuration tracker
 * builds a client and a PacketConsumer only once application id, instance id and a jmtp-scheme
 * server URI are all valid, and rebuilds or tears them down when those values change. Each report
 * method serializes its payload into a Report packet and queues it on the consumer's ring buffer,
 * which a single handler thread drains through the JmtpClient. Connect failures are counted, and
 * at every multiple of the configured threshold the server URI is removed from the advanced
 * configuration and configuration is refreshed. Disconnects schedule a delayed reconnect on the
 * scheduled service.
 */
package com.jd.evlerix.profiler.transport;

import com.jd.evlerix.profiler.command.CommandHandler;
import com.jd.evlerix.profiler.common.command.CommandResult;
import com.jd.evlerix.profiler.common.command.CommandResultCode;
import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.protocol.RuntimeInfo;
import com.jd.evlerix.profiler.common.protocol.TAlarm;
import com.jd.evlerix.profiler.common.protocol.TMetricPackage;
import com.jd.evlerix.profiler.common.serialize.MetricSerializer;
import com.jd.evlerix.profiler.common.serialize.ProtostuffSerializer;
import com.jd.evlerix.profiler.common.serialize.ReportSerializer;
import com.jd.evlerix.profiler.common.snapshot.entry.SnapshotReportEntry;
import com.jd.evlerix.profiler.common.util.ByteUtils;
import com.jd.evlerix.profiler.common.util.NamedThreadFactory;
import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.Counter;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.ActivityService;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.ScheduledService;
import com.jd.evlerix.profiler.service.StaticTagSupplier;
import com.jd.evlerix.profiler.service.impl.AdvancedConfigurationResource;
import com.jd.evlerix.profiler.tracer.context.TracingNode;
import com.jd.evlerix.profiler.utils.ObjectUtils;
import com.jd.evlerix.profiler.utils.QueueEvent;
import com.jd.evlerix.profiler.utils.SmartKey;
import com.jd.evlerix.transport.jmtp.ClientChannelState;
import com.jd.evlerix.transport.jmtp.JmtpClient;
import com.jd.evlerix.transport.jmtp.JmtpClientChannelContext;
import com.jd.evlerix.transport.jmtp.JmtpClientPacketProcessor;
import com.jd.evlerix.transport.jmtp.JmtpPacket;
import com.jd.evlerix.transport.jmtp.JmtpTrafficListener;
import com.jd.evlerix.transport.jmtp.PacketType;
import com.jd.evlerix.transport.jmtp.netty.NettyJmtpClientBuilder;
import com.jd.evlerix.transport.jmtp.utils.Future;
import com.jd.evlerix.transport.jmtp.utils.JmtpUrl;
import com.jd.evlerix.transport.jmtp.v1.packet.Command;
import com.jd.evlerix.transport.jmtp.v1.packet.CommandAck;
import com.jd.evlerix.transport.jmtp.v1.packet.Report;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import evlerix.shade.com.lmax.disruptor.BlockingWaitStrategy;
import evlerix.shade.com.lmax.disruptor.EventHandler;
import evlerix.shade.com.lmax.disruptor.EventTranslatorOneArg;
import evlerix.shade.com.lmax.disruptor.ExceptionHandler;
import evlerix.shade.com.lmax.disruptor.RingBuffer;
import evlerix.shade.com.lmax.disruptor.TimeoutException;
import evlerix.shade.com.lmax.disruptor.dsl.Disruptor;
import evlerix.shade.com.lmax.disruptor.dsl.ProducerType;

public class JmtpTransportClient implements ActivityService, TransportClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(JmtpTransportClient.class);

    /**
     * Ring buffer size used when REMOTE_REPORT_QUEUE_SIZE is unset; Disruptor requires any size
     * given to it to be a power of two.
     */
    private static final int DEFAULT_QUEUE_SIZE = 2048;

    /**
     * Reconnect delay in seconds used until the REMOTE_REPORT_CLIENT_RECONNECT_DELAY tracker
     * supplies a value.
     */
    private static final int DEFAULT_RECONNECT_DELAY = 10;

    /**
     * Default fault count at which incrementConnectFault drops the server URI.
     */
    private static final int DEFAULT_BALL_IN_CONNECT_FAULT_TIMES = 10;

    /**
     * Counts connect faults since the last successful connect or config rebuild; both reset it to
     * zero.
     */
    private final AtomicInteger connectFaultCounter = new AtomicInteger(0);

    /**
     * Held for the whole multi-config update so two updates cannot create or destroy consumers at
     * the same time.
     */
    private final Lock configUpdateLock = new ReentrantLock();

    /**
     * Serializes traces, alarms, snapshots and runtime info; its type is also handed to the client
     * builder.
     */
    private ReportSerializer defaultReportSerialize = ProtostuffSerializer.getInstance();

    /**
     * Serializes metric packages; its type is written explicitly into each metric Report.
     */
    private ReportSerializer metricReportSerializer = MetricSerializer.getInstance();

    /**
     * Null until a valid configuration arrives, and set back to null when the URI becomes invalid
     * or the queue size changes; report methods read it without the lock.
     */
    private PacketConsumer consumer;

    /**
     * Searched in iteration order by processCommand; the first handler whose match accepts a
     * command handles it.
     */
    private Collection<CommandHandler> commandHandlers;

    private ConfigurationService configurationService;

    private AdvancedConfigurationResource configResource;

    private ScheduledService scheduledService;

    private JmtpUrl jmtpServerUrl;

    private MetricRegistry metricRegistry;

    /**
     * Filled once in initialize from every StaticTagSupplier; on a duplicate key the supplier
     * iterated last wins. Passed to each client that is built.
     */
    private Map<String, String> staticTags = new HashMap<>();

    /**
     * Kept current by a config tracker and read each time a connect or reconnect is scheduled.
     */
    private int delaySeconds;

    /**
     * Used as the modulus in incrementConnectFault.
     */
    private int ballInConnectFault;

    @Override
    public void initialize(ProfilerContext profilerContext) {
        // Services are looked up once here; the trackers below and the report methods rely on
        // these fields being set.
        this.configurationService = profilerContext.getService(ConfigurationService.class);
        this.scheduledService = profilerContext.getService(ScheduledService.class);
        this.commandHandlers = profilerContext.getAllService(CommandHandler.class);
        this.metricRegistry = profilerContext.getService(MetricRegistry.class);
        this.configResource = profilerContext.getService(AdvancedConfigurationResource.class);

        Collection<StaticTagSupplier> tagSuppliers = profilerContext.getAllService(StaticTagSupplier.class);
        for (StaticTagSupplier staticTagSupplier : tagSuppliers) {
            for (Pair<String, String> staticTag : staticTagSupplier.getStaticTags()) {
                staticTags.put(staticTag.getKey(), staticTag.getValue());
            }
        }

        // Keeps ballInConnectFault in step with configuration, falling back to
        // DEFAULT_BALL_IN_CONNECT_FAULT_TIMES.
        configurationService.trackConfig(ConfigKey.REMOTE_REPORT_CLIENT_BALL_IN_CONNECT_FAULT, DEFAULT_BALL_IN_CONNECT_FAULT_TIMES, new ConfigurationService.ConfigTracker<Integer>() {
            @Override
            public void update(SmartKey<Integer> key, Integer value) {
                ballInConnectFault = value;
            }
        });

        configurationService.trackConfig(ConfigKey.REMOTE_REPORT_CLIENT_RECONNECT_DELAY, DEFAULT_RECONNECT_DELAY, new ConfigurationService.ConfigTracker<Integer>() {
            @Override
            public void update(SmartKey<Integer> key, Integer value) {
                delaySeconds = value;
            }
        });

        // Runs whenever any of the four keys listed after it changes, deciding whether to build,
        // rebuild or tear down the consumer.
        configurationService.trackConfig(new ConfigurationService.MultiConfigTracker() {
            @Override
            public void update() {
                configUpdateLock.lock();
                try {
                    final Integer applicationId = configurationService.get(ConfigKey.APPLICATION_ID, -1);
                    final Integer instanceId = configurationService.get(ConfigKey.INSTANCE_ID, -1);
                    final URI serverUri = configurationService.get(ConfigKey.REMOTE_REPORT_SERVER_URI);
                    Integer queueSize = configurationService.get(ConfigKey.REMOTE_REPORT_QUEUE_SIZE, DEFAULT_QUEUE_SIZE);

                    // Both ids default to -1 when unset; unless both are positive nothing changes,
                    // so an existing consumer is left running.
                    if (applicationId <= 0 || instanceId <= 0) {
                        return;
                    }

                    // A missing URI or one with another scheme, such as "http", destroys any
                    // existing consumer and stops reporting.
                    if (serverUri == null || !"jmtp".equals(serverUri.getScheme())) {
                        if (consumer != null) {
                            consumer.destroy();
                            consumer = null;
                        }
                        return;
                    }

                    // The URL is parsed before any connect so the new address is used, and the
                    // fault counter restarts so faults against the old server don't count toward
                    // the threshold.
                    jmtpServerUrl = JmtpUrl.parse(serverUri.toString());
                    connectFaultCounter.set(0);

                    try {
                        // Queue size is fixed when the ring buffer is created, so a different size
                        // forces a new consumer; ObjectUtils.equals compares the Integer values.
                        if (consumer != null && !ObjectUtils.equals(queueSize, consumer.getQueueSize())) {
                            consumer.destroy();
                            consumer = null;
                        }

                        // New consumer path: a client is built with the current ids and connected
                        // at once. Otherwise the existing client is closed and, once the close
                        // succeeds, reconnected to the re-parsed URL; that client keeps the ids it
                        // was built with.
                        if (consumer == null) {
                            final JmtpClient jmtpClient = createJmtpClient(applicationId, instanceId);
                            consumer = new PacketConsumer(jmtpClient, queueSize);
                            connect(jmtpClient, delaySeconds);
                        } else {
                            LOGGER.info("config update. rebuild JMTP channel.");
                            consumer.getJmtpClient().close().addCompleteListener(new Future.CompleteListener<JmtpClientChannelContext>() {
                                @Override
                                public void onComplete(Future<JmtpClientChannelContext> future) {
                                    if (future.isSuccess()) {
                                        connect(consumer.getJmtpClient(), delaySeconds);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Parsing, building or connecting errors are only logged; the finally
                        // block still releases the lock.
                        LOGGER.error("connect to JMTP server error.", e);
                    }
                } finally {
                    configUpdateLock.unlock();
                }
            }
        }, ConfigKey.APPLICATION_ID, ConfigKey.INSTANCE_ID, ConfigKey.REMOTE_REPORT_SERVER_URI, ConfigKey.REMOTE_REPORT_QUEUE_SIZE);
    }

    private JmtpClient createJmtpClient(Integer applicationId, Integer instanceId) {
        // The builder gets the default serializer type, the ids and the static tags; the packet
        // processor acts only on COMMAND packets and ignores every other type.
        return new NettyJmtpClientBuilder(defaultReportSerialize.type(), applicationId, instanceId)
                .tags(staticTags)
                .packetProcessor(new JmtpClientPacketProcessor() {
                    @Override
                    public void onPacket(JmtpClientChannelContext ctx, JmtpPacket packet) {
                        if (packet.define().type() == PacketType.COMMAND) {
                            processCommand(ctx, (Command) packet);
                        }
                    }
                })
                .disconnectEventListener(new JmtpClient.DisconnectEventListener() {
                    @Override
                    public void onDisconnect(JmtpClient client, JmtpClientChannelContext ctx, int adviceRetrySeconds) {
                        // A channel already in CLIENT_DISCONNECTED state is not rescheduled; any
                        // other disconnect schedules a reconnect after delaySeconds.
                        if (ctx.state() != ClientChannelState.CLIENT_DISCONNECTED) {
                            LOGGER.warn("JMTP client channel disconnected ({}). will reconnect after {}s", ctx.state(), delaySeconds);
                            reconnectAfterDelay(client, delaySeconds);
                        }
                    }
                }).trafficListener(new JmtpTrafficCounter()).build();
    }

    /**
     * Returns at once for a destroyed client, so reconnects scheduled before destroy end here. The
     * connect is asynchronous: success resets the fault counter, failure counts one fault and logs
     * the cause at debug level.
     */
    private void connect(final JmtpClient client, final int retrySeconds) {
        if (client.isDestroyed()) {
            return;
        }

        try {
            client.connect(jmtpServerUrl)
                    .addCompleteListener(new Future.CompleteListener<JmtpClientChannelContext>() {
                        @Override
                        public void onComplete(Future<JmtpClientChannelContext> future) {
                            if (future.isSuccess()) {
                                connectFaultCounter.set(0);
                            } else {
                                incrementConnectFault();
                                if (future.cause() != null) {
                                    LOGGER.debug("JMTP connect fault cause by ", future.cause());
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            // A synchronous exception from connect schedules a retry after retrySeconds and counts
            // one fault.
            LOGGER.warn("JMTP connect error.", e);
            reconnectAfterDelay(client, retrySeconds);
            incrementConnectFault();
        }
    }

    private void reconnectAfterDelay(final JmtpClient client, final int delaySeconds) {
        // Runs connect on the scheduled service after the delay, passing the same delay on for any
        // retry that connect schedules.
        scheduledService.schedule(new Runnable() {
            @Override
            public void run() {
                connect(client, delaySeconds);
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    private void incrementConnectFault() {
        // With a threshold of 10, the 10th, 20th and 30th faults each remove the server URI from
        // the advanced configuration resource and ask the configuration service to refresh.
        if (connectFaultCounter.incrementAndGet() % ballInConnectFault == 0) {
            configResource.remove(ConfigKey.REMOTE_REPORT_SERVER_URI.key());
            configurationService.refresh(Long.MIN_VALUE);
        }
    }

    private void processCommand(JmtpClientChannelContext ctx, Command commandPacket) {
        // The handler's CommandResult goes back as a CommandAck carrying the request's packet id
        // so the server can match the reply. If invoke or sendPacket throws, the error is logged
        // and no ack is sent.
        for (CommandHandler commandHandler : commandHandlers) {
            if (commandHandler.match(commandPacket.getCommand())) {
                try {
                    ctx.sendPacket(buildAck(commandPacket.getPacketId(), commandHandler.invoke(commandPacket.getCommand(), commandPacket.getPayload())));
                } catch (Exception e) {
                    if (LOGGER.isWarnEnabled()) {
                        LOGGER.warn("process command error. \n{}", commandPacket, e);
                    }
                }

                return;
            }
        }

        // Reached only when no handler matches; the server gets an UNSUPPORTED_COMMAND fault ack.
        ctx.sendPacket(buildAck(commandPacket.getPacketId(), CommandResult.fault(CommandResultCode.UNSUPPORTED_COMMAND.getCode(), "Unsupported !")));
    }

    @Override
    public void shutdown() {
        // Reads the field once so a config update that nulls it between the check and the call
        // cannot cause a NullPointerException. The field is not cleared, but isReady turns false
        // because destroy clears the running flag.
        PacketConsumer consumer = this.consumer;
        if (consumer != null) {
            consumer.destroy();
        }
    }

    @Override
    public boolean isReady() {
        // Ready means a consumer exists and has not been destroyed; every report method checks
        // this first and drops its data otherwise.
        return consumer != null && consumer.isRunning();
    }

    @Override
    public int activeOrder() {
        return 0;
    }

    @Override
    public void reportMetric(byte dataType, List<MetricReportEntry> reportEntries, int instantSec) {
        // Not ready: the entries are logged and dropped.
        if (!isReady()) {
            LOGGER.warn("JmtpTransportClient is not ready. metric report action will be ignore. instantSec={} dateType={} metrics={}", instantSec, dataType, reportEntries);
            return;
        }

        LOGGER.debug("report metric: instantSec={} dataType={} metrics={}", instantSec, dataType, reportEntries);

        try {
            // Metrics are packed with the metric serializer, whose type is set on the packet, and
            // sent as report type 2. Serialization errors are logged with the message only; a full
            // queue is handled by put.
            final TMetricPackage metricPackage = new TMetricPackage(dataType, reportEntries, instantSec);
            final byte[] payload = metricReportSerializer.serialize(metricPackage);
            Report report = new Report();
            report.setSerializeType(metricReportSerializer.type());
            report.setReportType((short) 2);
            report.setPayload(payload);
            consumer.put(report);
        } catch (Exception e) {
            LOGGER.warn("init JMTP metric report fault. {}", e.getMessage());
        }
    }

    @Override
    public void reportTrace(TracingNode node) {
        if (!isReady()) {
            LOGGER.warn("JmtpTransportClient is not ready. trace report action will be ignore. tracingNode={}", node);
            return;
        }

        LOGGER.debug("report trace: {}", node);

        try {
            // Trace reports use type 1 and set no serialize type, unlike the two metric reports.
            Report report = new Report();
            report.setReportType((short) 1);
            report.setPayload(defaultReportSerialize.serialize(node));
            consumer.put(report);
        } catch (Exception e) {
            LOGGER.warn("init JMTP trace report fault. {}", e.getMessage());
        }
    }

    @Override
    public void reportAlarm(TAlarm alarm) {
        if (!isReady()) {
            LOGGER.warn("JmtpTransportClient is not ready. alarm report action will be ignore. alarm={}", alarm);
            return;
        }

        LOGGER.debug("report alarm: {}", alarm);

        try {
            Report report = new Report();
            // Alarm reports use type 3 and the default serializer.
            report.setReportType((short) 3);
            report.setPayload(defaultReportSerialize.serialize(alarm));
            consumer.put(report);
        } catch (Exception e) {
            LOGGER.warn("init JMTP alarm report fault. {}", e.getMessage());
        }
    }

    @Override
    public void reportSnapshot(SnapshotReportEntry snapshotReportEntry) {
        if (!isReady()) {
            LOGGER.warn("JmtpTransportClient is not ready. snapshot report action will be ignore. snapshot={}", snapshotReportEntry);
            return;
        }

        LOGGER.debug("report snapshot: {}", snapshotReportEntry);

        try {
            Report report = new Report();
            report.setReportType((short) 5);
            // Snapshot reports use type 5; the payload is the entry's data-type byte followed by
            // its serialized form, so 20 serialized bytes give a 21-byte payload.
            report.setPayload(ByteUtils.concatBytes(new byte[]{snapshotReportEntry.dataType()}, defaultReportSerialize.serialize(snapshotReportEntry)));
            consumer.put(report);
        } catch (Exception e) {
            LOGGER.warn("init JMTP snapshot report fault. {}", e.getMessage());
        }
    }

    @Override
    public void reportSecondsMetric(byte dataType, List<MetricReportEntry> reportEntries, int instantSec) {
        if (!isReady()) {
            LOGGER.warn("JmtpTransportClient is not ready. seconds metric report action will be ignore. instantSec={} dateType={} metrics={}", instantSec, dataType, reportEntries);
            return;
        }

        LOGGER.debug("report seconds metric: instantSec={} dataType={} metrics={}", instantSec, dataType, reportEntries);

        try {
            // Same as reportMetric except the report type is 6.
            final TMetricPackage metricPackage = new TMetricPackage(dataType, reportEntries, instantSec);
            final byte[] payload = metricReportSerializer.serialize(metricPackage);
            Report report = new Report();
            report.setSerializeType(metricReportSerializer.type());
            report.setReportType((short) 6);
            report.setPayload(payload);
            consumer.put(report);
        } catch (Exception e) {
            LOGGER.warn("init JMTP metric report fault. {}", e.getMessage());
        }
    }

    @Override
    public boolean reportRuntimeInfo(RuntimeInfo appRuntimeInfo) {
        if (!isReady()) {
            LOGGER.warn("JmtpTransportClient is not ready. RuntimeInfo report action will be ignore. info={}", appRuntimeInfo);
            return false;
        }

        LOGGER.debug("report runtime-info: {}", appRuntimeInfo);

        try {
            Report report = new Report();
            // Runtime info uses type 4. The result is true once put returns, including when put
            // dropped the packet because the queue was full; it is false when not ready or when
            // serialization throws.
            report.setReportType((short) 4);
            report.setPayload(defaultReportSerialize.serialize(appRuntimeInfo));
            consumer.put(report);
            return true;
        } catch (Exception e) {
            LOGGER.warn("init JMTP RuntimeInfo report fault. {}", e.getMessage());
            return false;
        }
    }

    /**
     * Copies code, message and data from the result; the packet id ties the ack to its command.
     */
    private CommandAck buildAck(byte[] packetId, CommandResult result) {
        CommandAck commandAck = new CommandAck();
        commandAck.setPacketId(packetId);
        commandAck.setCode(result.getCode());
        commandAck.setMessage(result.getMessage());
        commandAck.setPayload(result.getData());
        return commandAck;
    }

    /**
     * Owns one client and the ring buffer feeding it. Many report threads may publish
     * (ProducerType.MULTI), and one handler thread sends packets in queue order.
     */
    private static class PacketConsumer {

        private final JmtpClient jmtpClient;

        private final Integer queueSize;

        /**
         * Shared by every consumer; it copies the published packet into the preallocated
         * ring-buffer event.
         */
        private static final EventTranslatorOneArg<QueueEvent<JmtpPacket<?>>, JmtpPacket<?>> TRANSLATOR = QueueEvent.translator();

        /**
         * Logs handler errors; because it does not rethrow, Disruptor carries on with the next
         * event.
         */
        private static final ExceptionHandler<QueueEvent<JmtpPacket<?>>> DISRUPTOR_EXCEPTION_HANDLER = new ExceptionHandler<QueueEvent<JmtpPacket<?>>>() {

            @Override
            public void handleEventException(Throwable ex, long sequence, QueueEvent<JmtpPacket<?>> queueEvent) {
                LOGGER.warn("evlerix report disruptor handle queueEvent error. sequence={} queueEvent={}", sequence, queueEvent, ex);
            }

            @Override
            public void handleOnStartException(Throwable ex) {
                LOGGER.warn("evlerix report disruptor start error.", ex);
            }

            @Override
            public void handleOnShutdownException(Throwable ex) {
                LOGGER.warn("evlerix report disruptor shutdown error.", ex);
            }
        };

        private Disruptor<QueueEvent<JmtpPacket<?>>> disruptor;

        private RingBuffer<QueueEvent<JmtpPacket<?>>> ringBuffer;

        /**
         * Volatile because report threads read it through isReady while destroy writes it.
         */
        private volatile boolean running = true;

        /**
         * The disruptor is started before the ring buffer is exposed, so the handler thread exists
         * before the first put.
         */
        private PacketConsumer(JmtpClient jmtpClient, int queueSize) {
            this.jmtpClient = jmtpClient;
            this.queueSize = queueSize;
            this.disruptor = new Disruptor<>(QueueEvent.factory(), queueSize, new NamedThreadFactory("JMTP-REPORTER"), ProducerType.MULTI, new BlockingWaitStrategy());
            this.disruptor.handleEventsWith(new NodeEventHandler(jmtpClient));
            this.disruptor.setDefaultExceptionHandler(DISRUPTOR_EXCEPTION_HANDLER);
            this.disruptor.start();
            this.ringBuffer = this.disruptor.getRingBuffer();
        }

        void put(JmtpPacket<?> packet) {
            // tryPublishEvent returns false instead of waiting when no slot is free, so a full
            // queue never blocks a reporting thread; the packet is logged and dropped.
            if (!ringBuffer.tryPublishEvent(TRANSLATOR, packet)) {
                LOGGER.warn("put JMTP packet to queue fault. maybe queue is full. packet will be abandoned. \n{}", packet);
            }
        }

        void destroy() {
            // Cleared first so isReady rejects new reports while queued ones drain.
            this.running = false;

            try {
                // Waits up to 5 seconds for published events to be handled; on timeout, halt stops
                // the handler and leaves the remaining events unsent.
                disruptor.shutdown(5, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                LOGGER.error("TraceRemoteReporter shutdown timeout, force to kill and some packet data in ring-buffer will be abandoned!");
                disruptor.halt();
            }

            if (jmtpClient != null) {
                // Destroyed after the disruptor stops, which also makes later scheduled connects
                // return early.
                jmtpClient.destroy();
            }
        }

        JmtpClient getJmtpClient() {
            return jmtpClient;
        }

        Integer getQueueSize() {
            return queueSize;
        }

        boolean isRunning() {
            return running;
        }

        private static class NodeEventHandler implements EventHandler<QueueEvent<JmtpPacket<?>>> {

            private final JmtpClient jmtpClient;

            private NodeEventHandler(JmtpClient jmtpClient) {
                this.jmtpClient = jmtpClient;
            }

            @Override
            public void onEvent(QueueEvent<JmtpPacket<?>> queueEvent, long sequence, boolean endOfBatch) throws Exception {
                // The packet is taken out of the event before sending.
                JmtpPacket<?> packet = queueEvent.take();
                try {
                    // Retries once a second until the send succeeds or the client is destroyed;
                    // the single handler thread waits here, so later packets stay queued behind
                    // this one and order is kept.
                    while (!jmtpClient.sendPacket(packet) && !jmtpClient.isDestroyed()) {
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    /* interrupted while waiting: stop retrying this packet */
                } catch (Exception e) {
                    LOGGER.warn("send JMTP report error.", e);
                }
            }
        }
    }

    /**
     * Feeds JMTP byte counts into the evlerix.jmtp.traffic.bytes.in and .out counters.
     */
    private class JmtpTrafficCounter implements JmtpTrafficListener {

        /**
         * Created on first traffic through createIfAbsent, so the registry lookup happens once per
         * direction.
         */
        private Counter inboundCounter;

        private Counter outboundCounter;

        private Counter getInboundCounter() {
            if (inboundCounter == null) {
                inboundCounter = metricRegistry.createIfAbsent("evlerix.jmtp.traffic.bytes.in", Counter.FACTORY);
            }

            return inboundCounter;
        }

        private Counter getOutboundCounter() {
            if (outboundCounter == null) {
                outboundCounter = metricRegistry.createIfAbsent("evlerix.jmtp.traffic.bytes.out", Counter.FACTORY);
            }

            return outboundCounter;
        }

        @Override
        public void inbound(long size) {
            // Counter errors are logged rather than thrown back into the transport's traffic
            // callback.
            Counter inboundCounter = getInboundCounter();
            if (inboundCounter != null) {
                try {
                    inboundCounter.inc(size);
                } catch (Exception e) {
                    LOGGER.warn("inbound traffic counter increment error.", e);
                }
            }
        }

        @Override
        public void outbound(long size) {
            // Counts outbound bytes the same way as inbound.
            Counter outboundCounter = getOutboundCounter();
            if (outboundCounter != null) {
                try {
                    outboundCounter.inc(size);
                } catch (Exception e) {
                    LOGGER.warn("outbound traffic counter increment error.", e);
                }
            }
        }
    }
}
