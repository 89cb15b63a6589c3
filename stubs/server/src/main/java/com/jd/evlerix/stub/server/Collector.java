/*
 * Part of the stand-in for the agent's backend (config/naming center and collector).
 */
package com.jd.evlerix.stub.server;

import com.jd.evlerix.profiler.common.metric.MetricDataType;
import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.metric.TaggedReportValue;
import com.jd.evlerix.profiler.common.metric.entry.DoubleMetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.FloatMetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.IntMetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.LongMetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.ObjectMetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.PercentageMetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.ShortMetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.ID;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.protocol.RuntimeInfo;
import com.jd.evlerix.profiler.common.protocol.TAlarm;
import com.jd.evlerix.profiler.common.protocol.TMetricPackage;
import com.jd.evlerix.profiler.common.serialize.ReportSerializer;
import com.jd.evlerix.profiler.common.serialize.ReportSerializerStore;
import com.jd.evlerix.profiler.common.snapshot.MetricSnapshot;
import com.jd.evlerix.profiler.common.snapshot.SnapshotDataType;
import com.jd.evlerix.profiler.common.snapshot.TopologySnapshot;
import com.jd.evlerix.profiler.common.snapshot.TracePathSnapshot;
import com.jd.evlerix.profiler.common.snapshot.entry.MetricTypeSnapshotReportEntry;
import com.jd.evlerix.profiler.common.snapshot.entry.TopologySnapshotReportEntry;
import com.jd.evlerix.profiler.common.snapshot.entry.TracePathSnapshotReportEntry;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.common.util.ByteUtils;
import com.jd.evlerix.profiler.tracer.context.BaseTracingSpan;
import com.jd.evlerix.profiler.tracer.context.TracingNode;
import com.jd.evlerix.transport.jmtp.JmtpPacket;
import com.jd.evlerix.transport.jmtp.JmtpServer;
import com.jd.evlerix.transport.jmtp.JmtpServerChannelContext;
import com.jd.evlerix.transport.jmtp.PacketType;
import com.jd.evlerix.transport.jmtp.common.CommandAckPacket;
import com.jd.evlerix.transport.jmtp.common.ConnectPacket;
import com.jd.evlerix.transport.jmtp.common.ReportPacket;
import com.jd.evlerix.transport.jmtp.netty.NettyJmtpServerBuilder;
import com.jd.evlerix.transport.jmtp.utils.CodecUtils;
import com.jd.evlerix.transport.jmtp.utils.Future;
import com.jd.evlerix.transport.jmtp.v1.JmtpV1ServerPacketProcessor;
import com.jd.evlerix.transport.jmtp.v1.packet.Command;
import com.jd.evlerix.transport.jmtp.v1.packet.ConnectAck;
import com.jd.evlerix.transport.jmtp.v1.packet.ReportAck;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The JMTP collector: accepts agents, acknowledges reports that ask for it, decodes every report
 * with the project's own serializers and prints one line per connect, report, disconnect and
 * command acknowledgement. Commands go to every connected agent.
 */
public class Collector {

    /**
     * Gives the operation (or metric) name behind an id that the naming center handed out.
     */
    public interface OperationNames {
        String operationName(int appId, int operationId);
    }

    private static final String HOST = "127.0.0.1";

    private static final int FREE_PORT_ATTEMPTS = 5;

    private final int requestedPort;
    private final PrintStream out;
    private final OperationNames operationNames;

    private final Set<JmtpServerChannelContext> agents = ConcurrentHashMap.newKeySet();
    /**
     * Command name by the hex form of the packetId it was sent with, until its ack arrives.
     */
    private final ConcurrentMap<String, String> pendingCommands = new ConcurrentHashMap<String, String>();
    private final AtomicInteger nextPacketId = new AtomicInteger(1);
    private final JmtpServerChannelContext.CloseTracker closeTracker = new JmtpServerChannelContext.CloseTracker() {
        @Override
        public void onChannelClose(JmtpServerChannelContext ctx) {
            agents.remove(ctx);
            AgentSession session = ctx.getAttachment();
            print("disconnect " + session.describe() + " addr=" + session.address);
        }
    };

    private JmtpServer server;
    private volatile ExecutorService ackSender;
    private volatile int port = -1;

    /**
     * @param port           the port to listen on at 127.0.0.1; 0 takes any free port
     * @param out            where the line per event goes
     * @param operationNames resolves span operation and metric ids to names; may be null
     */
    public Collector(int port, PrintStream out, OperationNames operationNames) {
        this.requestedPort = port;
        this.out = out;
        this.operationNames = operationNames;
    }

    /**
     * Blocks until the server listens. With port 0 a free port is picked and, should another
     * process take it first, a few others are tried.
     */
    public synchronized void start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("collector already started");
        }
        ackSender = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "collector-sender");
            thread.setDaemon(true);
            return thread;
        });
        Throwable cause = null;
        int attempts = requestedPort == 0 ? FREE_PORT_ATTEMPTS : 1;
        for (int i = 0; i < attempts; i++) {
            int candidate = requestedPort == 0 ? freePort() : requestedPort;
            JmtpServer candidateServer = new NettyJmtpServerBuilder()
                    .host(HOST)
                    .port(candidate)
                    .packetProcessor(new Processor())
                    .build();
            Future<JmtpServer> started = candidateServer.start().sync();
            if (started.isComplete() && started.isSuccess()) {
                server = candidateServer;
                port = candidate;
                return;
            }
            cause = started.cause();
            candidateServer.stop().sync();
        }
        ackSender.shutdownNow();
        throw new IOException("collector cannot listen on " + HOST + ":" + requestedPort, cause);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop().sync();
            ackSender.shutdownNow();
            server = null;
            agents.clear();
        }
    }

    /**
     * The port actually bound, or -1 before start().
     */
    public int getPort() {
        return port;
    }

    public int connectedAgents() {
        return agents.size();
    }

    /**
     * Sends a COMMAND packet, each with a fresh packetId, to every connected agent and returns how
     * many it went to. Must not be called on an event loop thread: a full channel makes the send
     * wait.
     */
    public int sendCommand(String name, byte[] payload) {
        int sent = 0;
        for (JmtpServerChannelContext ctx : agents) {
            byte[] packetId = ByteBuffer.allocate(4).putInt(nextPacketId.getAndIncrement()).array();
            Command command = new Command();
            command.setPacketId(packetId);
            command.setCommand(name);
            command.setPayload(payload);
            pendingCommands.put(CodecUtils.bytesToHexString(packetId), name);
            ctx.sendPacket(command);
            AgentSession session = ctx.getAttachment();
            print("command-sent " + session.describe() + " id=" + CodecUtils.bytesToHexString(packetId)
                    + " name=" + name + " payload=" + quote(new String(payload, StandardCharsets.UTF_8)));
            sent++;
        }
        return sent;
    }

    private void print(String line) {
        // One event, one line, even when a value holds line breaks.
        out.println(line.replace("\r", "\\r").replace("\n", "\\n"));
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            return socket.getLocalPort();
        }
    }

    /**
     * What the CONNECT told about one agent, kept as the channel's attachment.
     */
    static final class AgentSession {
        final int appId;
        final int instanceId;
        final short serializeType;
        final String address;

        AgentSession(int appId, int instanceId, short serializeType, String address) {
            this.appId = appId;
            this.instanceId = instanceId;
            this.serializeType = serializeType;
            this.address = address;
        }

        String describe() {
            return "app=" + appId + " ins=" + instanceId;
        }
    }

    /**
     * Runs on the event loop, so it only decodes and prints; anything that may wait on the
     * channel goes to the sender thread.
     */
    private final class Processor extends JmtpV1ServerPacketProcessor {

        @Override
        public void onPacket(JmtpServerChannelContext ctx, JmtpPacket packet) {
            PacketType type = packet.define().type();
            switch (type) {
                case CONNECT:
                    onConnect(ctx, (ConnectPacket<?>) packet);
                    break;
                case REPORT:
                    onReport(ctx, (ReportPacket<?>) packet);
                    break;
                case COMMAND_ACK:
                    onCommandAck(ctx, (CommandAckPacket<?>) packet);
                    break;
                case PING:
                    // The state handler has answered it already.
                    break;
                default:
                    print("packet type=" + type + " from " + ctx.getClientAddress() + " ignored");
                    break;
            }
        }
    }

    private void onConnect(JmtpServerChannelContext ctx, ConnectPacket<?> connect) {
        ctx.setAttachment(new AgentSession(connect.getApplicationId(), connect.getInstanceId(),
                connect.getSerializeType(), ctx.getClientAddress()));
        ConnectAck ack = new ConnectAck();
        ack.setCode(0);
        if (ctx.accept(connect, ack)) {
            agents.add(ctx);
            ctx.addCloseTracker(closeTracker);
            print("connect app=" + connect.getApplicationId() + " ins=" + connect.getInstanceId()
                    + " addr=" + ctx.getClientAddress() + " heartbeat=" + connect.getHeartbeatSeconds()
                    + " serialize=" + connect.getSerializeType() + " tags=" + sorted(connect.getTags()));
        } else {
            print("connect-failed app=" + connect.getApplicationId() + " ins=" + connect.getInstanceId()
                    + " addr=" + ctx.getClientAddress());
        }
    }

    private void onReport(final JmtpServerChannelContext ctx, ReportPacket<?> report) {
        AgentSession session = ctx.getAttachment();
        if (session == null || !ctx.isAccepted()) {
            print("report type=" + report.getReportType() + " from " + ctx.getClientAddress() + " before connect, ignored");
            return;
        }
        if (report.isHighQos()) {
            final ReportAck ack = new ReportAck();
            ack.setPacketId(report.getPacketId());
            ack.setCode(0);
            ExecutorService sender = ackSender;
            try {
                sender.execute(new Runnable() {
                    @Override
                    public void run() {
                        ctx.sendPacket(ack);
                    }
                });
            } catch (RejectedExecutionException e) {
                // Stopping: the sender is shut down along with the channels.
                print("report-ack " + session.describe() + " not sent: " + e);
            }
        }
        short serializeType = report.isSpecificSerialize() ? report.getSerializeType() : session.serializeType;
        String content;
        try {
            content = decode(report.getReportType(), serializeType, report.getPayload(), session.appId);
        } catch (Exception e) {
            content = "serialize=" + serializeType + " bytes=" + length(report.getPayload()) + " error=" + e;
        }
        print("report type=" + report.getReportType() + " " + session.describe() + " " + content);
    }

    private void onCommandAck(JmtpServerChannelContext ctx, CommandAckPacket<?> ack) {
        AgentSession session = ctx.getAttachment();
        String id = CodecUtils.bytesToHexString(ack.getPacketId());
        String name = pendingCommands.remove(id);
        byte[] payload = ack.getPayload();
        print("command-ack " + (session == null ? "addr=" + ctx.getClientAddress() : session.describe())
                + " id=" + id + " name=" + name + " code=" + ack.getCode() + " message=" + quote(ack.getMessage())
                + " payload=" + (payload == null ? "null" : quote(new String(payload, StandardCharsets.UTF_8))));
    }

    private String decode(short reportType, short serializeType, byte[] payload, int appId) throws Exception {
        ReportSerializer serializer = ReportSerializerStore.getDefault().get(serializeType);
        if (serializer == null) {
            return "serialize=" + serializeType + " bytes=" + length(payload) + " error=unknown serialize type";
        }
        switch (reportType) {
            case 1:
                return describeTrace(serializer.deserialize(TracingNode.class, payload), appId);
            case 2:
            case 6:
                return describeMetrics(serializer.deserialize(TMetricPackage.class, payload), appId);
            case 3:
                return describeAlarm(serializer.deserialize(TAlarm.class, payload));
            case 4:
                return describeRuntimeInfo(serializer.deserialize(RuntimeInfo.class, payload));
            case 5:
                return describeSnapshot(serializer, payload, appId);
            default:
                return "bytes=" + length(payload) + " unknown report type";
        }
    }

    private String describeTrace(TracingNode node, int appId) {
        StringBuilder sb = new StringBuilder();
        sb.append("trace=").append(id(node.getTraceId()))
                .append(" node=").append(id(node.getNodeId()))
                .append(" father=").append(id(node.getFatherNodeId()))
                .append(" async=").append(node.isAsync())
                .append(" start=").append(node.getStartTime());
        List<BaseTracingSpan> spans = node.getSpans();
        sb.append(" spans=").append(spans == null ? 0 : spans.size());
        if (spans != null) {
            for (BaseTracingSpan span : spans) {
                Component component = BuiltInComponent.match(span.getComponentId());
                sb.append(" span{id=").append(span.getSpanId())
                        .append(" parent=").append(span.getFatherSpanId())
                        .append(" upper=").append(span.getUpperSpanId())
                        .append(" op=").append(span.getOperationId())
                        .append(" name=").append(quote(name(appId, span.getOperationId())))
                        .append(" component=").append(span.getComponentId()).append(':').append(component.displayName())
                        .append(" error=").append(span.isHasError())
                        .append(" start=").append(span.getStartTime())
                        .append(" elapsed=").append(span.getElapsedTime())
                        .append(" host=").append(span.getHost())
                        .append(" path=").append(path(span.getPath()))
                        .append(" tags=").append(sorted(span.getTags()))
                        .append(" logs=").append(sorted(span.getLogs()))
                        .append('}');
            }
        }
        return sb.toString();
    }

    private String describeMetrics(TMetricPackage metricPackage, int appId) {
        StringBuilder sb = new StringBuilder();
        List<MetricReportEntry> entries = metricPackage.getEntries();
        sb.append("time=").append(metricPackage.getTime())
                .append(" dataType=").append(metricPackage.getDataType())
                .append(':').append(MetricDataType.getName(metricPackage.getDataType()))
                .append(" metrics=").append(entries == null ? 0 : entries.size());
        if (entries != null) {
            for (MetricReportEntry entry : entries) {
                sb.append(" metric{id=").append(entry.getId())
                        .append(" name=").append(quote(name(appId, entry.getId())))
                        .append(" type=").append(entry.getType())
                        .append(" interval=").append(entry.getIntervalSec())
                        .append(" tags=").append(pairs(entry.getTags()))
                        .append(" value=").append(value(entry))
                        .append('}');
            }
        }
        return sb.toString();
    }

    private static String describeAlarm(TAlarm alarm) {
        return "alarm name=" + quote(alarm.getName()) + " timestamp=" + alarm.getTimestamp()
                + " tags=" + sorted(alarm.getTags()) + " message=" + quote(alarm.getMessage());
    }

    private static String describeRuntimeInfo(RuntimeInfo runtimeInfo) {
        // RuntimeInfo has no getter for its map; its toString lists every key and value.
        return String.valueOf(runtimeInfo);
    }

    private String describeSnapshot(ReportSerializer serializer, byte[] payload, int appId) throws Exception {
        if (payload == null || payload.length == 0) {
            return "snapshot bytes=0 error=empty payload";
        }
        byte dataType = payload[0];
        byte[] rest = Arrays.copyOfRange(payload, 1, payload.length);
        StringBuilder sb = new StringBuilder("snapshot=").append(SnapshotDataType.match(dataType));
        switch (SnapshotDataType.match(dataType)) {
            case METRIC_TYPE: {
                MetricTypeSnapshotReportEntry entry = serializer.deserialize(MetricTypeSnapshotReportEntry.class, rest);
                List<MetricSnapshot> data = entry.getData();
                sb.append(" kind=").append(entry.type()).append(" items=").append(data == null ? 0 : data.size());
                if (data != null) {
                    for (MetricSnapshot snapshot : data) {
                        sb.append(" metric{id=").append(snapshot.getMetricId())
                                .append(" name=").append(quote(name(appId, snapshot.getMetricId())))
                                .append(" type=").append(snapshot.getMetricType())
                                .append('}');
                    }
                }
                break;
            }
            case OP_TOPOLOGY_EDGE: {
                TopologySnapshotReportEntry entry = serializer.deserialize(TopologySnapshotReportEntry.class, rest);
                List<TopologySnapshot> data = entry.getData();
                sb.append(" kind=").append(entry.type()).append(" items=").append(data == null ? 0 : data.size());
                if (data != null) {
                    for (TopologySnapshot snapshot : data) {
                        sb.append(" edge{type=").append(snapshot.getEdgeType())
                                .append(" op=").append(snapshot.getOpId())
                                .append(" name=").append(quote(name(appId, snapshot.getOpId())))
                                .append(" peerApp=").append(snapshot.getOtherSideAppId())
                                .append(" peerOp=").append(snapshot.getOtherSideOpId())
                                .append(" component=").append(snapshot.getComponentId())
                                .append('}');
                    }
                }
                break;
            }
            case TRACE_PATH: {
                TracePathSnapshotReportEntry entry = serializer.deserialize(TracePathSnapshotReportEntry.class, rest);
                List<TracePathSnapshot> data = entry.getData();
                sb.append(" kind=").append(entry.type()).append(" items=").append(data == null ? 0 : data.size());
                if (data != null) {
                    for (TracePathSnapshot snapshot : data) {
                        sb.append(" path{").append(tracePath(snapshot.getTraces())).append('}');
                    }
                }
                break;
            }
            default:
                sb.append(" dataType=").append(dataType).append(" bytes=").append(rest.length);
                break;
        }
        return sb.toString();
    }

    private String name(int appId, int operationId) {
        return operationNames == null ? null : operationNames.operationName(appId, operationId);
    }

    private static String value(MetricReportEntry entry) {
        if (entry instanceof ObjectMetricReportEntry) {
            return value(((ObjectMetricReportEntry<?>) entry).getValue());
        } else if (entry instanceof IntMetricReportEntry) {
            return String.valueOf(((IntMetricReportEntry) entry).getValue());
        } else if (entry instanceof LongMetricReportEntry) {
            return String.valueOf(((LongMetricReportEntry) entry).getValue());
        } else if (entry instanceof ShortMetricReportEntry) {
            return String.valueOf(((ShortMetricReportEntry) entry).getValue());
        } else if (entry instanceof FloatMetricReportEntry) {
            return String.valueOf(((FloatMetricReportEntry) entry).getValue());
        } else if (entry instanceof DoubleMetricReportEntry) {
            return String.valueOf(((DoubleMetricReportEntry) entry).getValue());
        } else if (entry instanceof PercentageMetricReportEntry) {
            return String.valueOf(((PercentageMetricReportEntry) entry).getValue());
        }
        return "?(" + entry.getClass().getName() + ")";
    }

    /**
     * Histograms are maps of bucket to count, tagged values lists of tags plus value.
     */
    private static String value(Object value) {
        if (value instanceof Map) {
            return sorted((Map<?, ?>) value);
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<String>();
            for (Object item : (List<?>) value) {
                if (item instanceof TaggedReportValue) {
                    TaggedReportValue<?> tagged = (TaggedReportValue<?>) item;
                    items.add(pairs(tagged.getTags()) + "=" + value(tagged.getValue()));
                } else {
                    items.add(value(item));
                }
            }
            return items.toString();
        }
        return String.valueOf(value);
    }

    private static String pairs(List<Pair<String, String>> pairs) {
        if (pairs == null) {
            return "[]";
        }
        List<String> items = new ArrayList<String>();
        for (Pair<String, String> pair : pairs) {
            items.add(pair.getKey() + "=" + pair.getValue());
        }
        return items.toString();
    }

    private static String sorted(Map<?, ?> map) {
        if (map == null) {
            return "{}";
        }
        Map<String, Object> copy = new TreeMap<String, Object>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return copy.toString();
    }

    private static String id(ID id) {
        return id == null ? "-" : id.toReadableString();
    }

    /**
     * A span path is a run of 4-byte ints.
     */
    private static String path(byte[] path) {
        if (path == null || path.length == 0) {
            return "-";
        }
        if (path.length % 4 != 0) {
            return CodecUtils.bytesToHexString(path);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < path.length; i += 4) {
            if (i > 0) {
                sb.append("->");
            }
            sb.append(ByteUtils.bytesToInt(Arrays.copyOfRange(path, i, i + 4)));
        }
        return sb.toString();
    }

    /**
     * A trace path is a run of (application id, operation id) pairs of 4-byte ints.
     */
    private static String tracePath(byte[] traces) {
        if (traces == null || traces.length == 0) {
            return "";
        }
        if (traces.length % 8 != 0) {
            return CodecUtils.bytesToHexString(traces);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < traces.length; i += 8) {
            if (i > 0) {
                sb.append("->");
            }
            sb.append(ByteUtils.bytesToInt(Arrays.copyOfRange(traces, i, i + 4)))
                    .append('/')
                    .append(ByteUtils.bytesToInt(Arrays.copyOfRange(traces, i + 4, i + 8)));
        }
        return sb.toString();
    }

    private static int length(byte[] bytes) {
        return bytes == null ? 0 : bytes.length;
    }

    /**
     * Text in double quotes with quotes and backslashes escaped; null stays bare.
     */
    static String quote(String text) {
        if (text == null) {
            return "null";
        }
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
