/*
 * Runs a JMTP server built by NettyJmtpServerBuilder on a fresh loopback port before each test and
 * stops it after. Its processor records every inbound packet in serverPackets and answers each
 * connect with a ConnectAck, using a non-zero code for application 11. It also acks high-QoS
 * reports and floods application 10 with commands from inside the callback. The tests drive the
 * server with the project's client or with raw sockets fed hand-built CONNECT frames, and read
 * results through next(), which waits up to 10 s for one packet type. Failures thrown inside the
 * callback land in serverErrors, which the tests assert empty.
 */
package com.jd.evlerix.it;

import com.jd.evlerix.transport.jmtp.JmtpClient;
import com.jd.evlerix.transport.jmtp.JmtpClientChannelContext;
import com.jd.evlerix.transport.jmtp.JmtpClientPacketProcessor;
import com.jd.evlerix.transport.jmtp.JmtpPacket;
import com.jd.evlerix.transport.jmtp.JmtpServer;
import com.jd.evlerix.transport.jmtp.JmtpServerChannelContext;
import com.jd.evlerix.transport.jmtp.PacketType;
import com.jd.evlerix.transport.jmtp.common.CommandAckPacket;
import com.jd.evlerix.transport.jmtp.common.ConnectPacket;
import com.jd.evlerix.transport.jmtp.common.ReportAckPacket;
import com.jd.evlerix.transport.jmtp.common.ReportPacket;
import com.jd.evlerix.transport.jmtp.netty.NettyJmtpClientBuilder;
import com.jd.evlerix.transport.jmtp.netty.NettyJmtpServerBuilder;
import com.jd.evlerix.transport.jmtp.utils.JmtpUrl;
import com.jd.evlerix.transport.jmtp.v1.JmtpV1PacketDefine;
import com.jd.evlerix.transport.jmtp.v1.JmtpV1ServerPacketProcessor;
import com.jd.evlerix.transport.jmtp.v1.packet.Command;
import com.jd.evlerix.transport.jmtp.v1.packet.CommandAck;
import com.jd.evlerix.transport.jmtp.v1.packet.Connect;
import com.jd.evlerix.transport.jmtp.v1.packet.ConnectAck;
import com.jd.evlerix.transport.jmtp.v1.packet.Report;
import com.jd.evlerix.transport.jmtp.v1.packet.ReportAck;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A server made with NettyJmtpServerBuilder and a JmtpV1ServerPacketProcessor, talking to
 * the project's own client and to a raw socket.
 */
public class JmtpServerIT {

    /** An agent with this application id is sent commands from the event loop until its channel is full. */
    private static final int FLOODED_APP = 10;

    /**
     * Number of flood commands; at 64 KiB of payload each they add up to 13,107,200 bytes, far
     * more than the 4096-byte receive buffer the flood test sets on its socket.
     */
    private static final int FLOOD_COMMANDS = 200;

    /** An agent with this application id is refused with a non-zero ack code. */
    private static final int REJECTED_APP = 11;

    /**
     * Every packet the server callback gets, in arrival order; next() takes from it and drops
     * packets of other types.
     */
    private final BlockingQueue<JmtpPacket<?>> serverPackets = new LinkedBlockingQueue<>();
    /**
     * Errors from the server callback, including failed assertEquals calls, which are thrown on a
     * server thread where JUnit would not see them; the list is copy-on-write so the test thread
     * can read it while the callback adds.
     */
    private final List<Throwable> serverErrors = new CopyOnWriteArrayList<>();
    /**
     * Contexts of refused connects, handed from the callback to aRejectedConnectIsNotAccepted,
     * which waits on this queue.
     */
    private final BlockingQueue<JmtpServerChannelContext> rejected = new LinkedBlockingQueue<>();
    /**
     * Context of the latest accepted connect, written by the callback and read by the test thread
     * to push a Command; volatile so the test thread sees the write.
     */
    private volatile JmtpServerChannelContext lastAccepted;
    /**
     * Counts the flood commands whose sendPacket call has returned; the flood test polls it from
     * its own thread until it reaches FLOOD_COMMANDS.
     */
    private volatile int flooded;
    private JmtpServer server;
    private int port;

    @Before
    public void startServer() throws Exception {
        // Binds a throwaway server socket on port 0 to learn a free port, then closes it so the
        // JMTP server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new NettyJmtpServerBuilder().host("127.0.0.1").port(port).packetProcessor(new JmtpV1ServerPacketProcessor() {
            @Override
            public void onPacket(JmtpServerChannelContext ctx, JmtpPacket packet) {
                // Recording comes before any handling, so a test sees a packet even when its
                // handling throws.
                serverPackets.add(packet);
                try {
                    if (packet instanceof ConnectPacket) {
                        ConnectAck ack = new ConnectAck();
                        // Only REJECTED_APP gets a non-zero code: application 11 gets code 1,
                        // every other id gets code 0.
                        boolean reject = ((ConnectPacket<?>) packet).getApplicationId() == REJECTED_APP;
                        ack.setCode(reject ? 1 : 0);
                        // accept is expected to return true for code 0 and false for code 1; a
                        // mismatch throws here and is caught into serverErrors.
                        assertEquals(!reject, ctx.accept((ConnectPacket<?>) packet, ack));
                        if (reject) {
                            rejected.add(ctx);
                            // A refused connect is neither stored in lastAccepted nor flooded.
                            return;
                        }
                        lastAccepted = ctx;
                        if (((ConnectPacket<?>) packet).getApplicationId() == FLOODED_APP) {
                            // All commands are sent within this one callback without returning, so
                            // the writes pile up while the raw-socket peer reads nothing.
                            for (int i = 0; i < FLOOD_COMMANDS; i++) {
                                Command command = new Command();
                                command.setPacketId(new byte[]{1});
                                command.setCommand("Flood");
                                command.setPayload(new byte[64 * 1024]);
                                ctx.sendPacket(command);
                                // Counted only after sendPacket returns, so flooded reaching 200
                                // shows that no call threw; a throw ends the loop and lands in
                                // serverErrors.
                                flooded++;
                            }
                        }
                    } else if (packet instanceof ReportPacket && ((ReportPacket<?>) packet).isHighQos()) {
                        ReportAck ack = new ReportAck();
                        // The ack echoes the report's packet id, which is how the client test
                        // matches it, for example {4, 2}.
                        ack.setPacketId(((ReportPacket<?>) packet).getPacketId());
                        ack.setCode(0);
                        ctx.sendPacket(ack);
                    }
                } catch (Throwable e) {
                    serverErrors.add(e);
                }
            }
        }).build();
        // Waits for the bind to finish, so no test connects before the server listens.
        assertTrue(server.start().sync().isSuccess());
    }

    @After
    public void stopServer() {
        server.stop().sync();
    }

    @Test
    public void acceptsAClientAcksItsReportsSendsCommandsAndAnswersPings() throws Exception {
        final BlockingQueue<JmtpPacket<?>> clientPackets = new LinkedBlockingQueue<>();
        // Builds a client for application 7 and instance 8, which the server sees in its CONNECT,
        // with a 1 s heartbeat and the tag k=v.
        JmtpClient client = new NettyJmtpClientBuilder((short) 2, 7, 8)
                .server(JmtpUrl.parse("jmtp://127.0.0.1:" + port))
                .heartbeatSeconds((short) 1)
                .tag("k", "v")
                .packetProcessor(new JmtpClientPacketProcessor() {
                    @Override
                    public void onPacket(JmtpClientChannelContext ctx, JmtpPacket packet) {
                        clientPackets.add(packet);
                        // Every command is answered with a CommandAck carrying the command's
                        // packet id and "done"; the server side checks both.
                        if (packet instanceof Command) {
                            CommandAck ack = new CommandAck();
                            ack.setPacketId(((Command) packet).getPacketId());
                            ack.setCode(0);
                            ack.setPayload("done".getBytes(StandardCharsets.UTF_8));
                            ctx.sendPacket(ack);
                        }
                    }
                }).build();
        try {
            // sync() blocks until the connection is set up; the returned context is later checked
            // for staying active.
            JmtpClientChannelContext channel = client.connect().sync().get();
            ConnectPacket<?> connect = (ConnectPacket<?>) next(serverPackets, PacketType.CONNECT);
            assertEquals(7, connect.getApplicationId());
            assertEquals(8, connect.getInstanceId());
            assertEquals(Collections.singletonMap("k", "v"), connect.getTags());

            Report report = new Report();
            report.setPacketId(new byte[]{4, 2});
            report.setReportType((short) 3);
            report.setPayload(new byte[]{9, 9});
            // The server acks only high-QoS reports, so the REPORT_ACK expected below arrives only
            // if this report reads as high QoS.
            assertTrue(client.sendPacket(report));
            ReportPacket<?> received = (ReportPacket<?>) next(serverPackets, PacketType.REPORT);
            assertEquals(3, received.getReportType());
            assertArrayEquals(new byte[]{9, 9}, received.getPayload());
            assertArrayEquals(new byte[]{4, 2}, ((ReportAckPacket<?>) next(clientPackets, PacketType.REPORT_ACK)).getPacketId());

            Command command = new Command();
            command.setPacketId(new byte[]{5});
            command.setCommand("Hello");
            command.setPayload(new byte[]{1});
            // Sent through the server's stored context, so the command travels from server to
            // client, and the client's ack comes back into serverPackets.
            lastAccepted.sendPacket(command);
            assertEquals("Hello", ((Command) next(clientPackets, PacketType.COMMAND)).getCommand());
            CommandAckPacket<?> ack = (CommandAckPacket<?>) next(serverPackets, PacketType.COMMAND_ACK);
            assertArrayEquals(new byte[]{5}, ack.getPacketId());
            assertEquals("done", new String(ack.getPayload(), StandardCharsets.UTF_8));

            // A 1 s heartbeat: the client pings, and closes after 2 s without reads unless it is ponged.
            next(serverPackets, PacketType.PING);
            // Three seconds is longer than the 2 s read window, so the channel survives only if
            // pongs keep arriving.
            Thread.sleep(3000);
            assertTrue(channel.isActive());
            // The onPacket above sends no PONG, so this one comes from the server's own handling
            // of the pings.
            next(clientPackets, PacketType.PONG);
            assertTrue(serverErrors.toString(), serverErrors.isEmpty());
        } finally {
            // destroy runs even when an assertion fails, so the client's threads do not outlive
            // the test.
            client.destroy().sync();
        }
    }

    @Test
    public void aConnectSplitOverTwoReadsIsAccepted() throws Exception {
        byte[] frame = connectFrame(9);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            // The first write holds the head, its complement, the length byte and one body byte.
            // The 500 ms pause lets the server read that part alone, so its decoder must keep the
            // partial frame until the rest arrives.
            out.write(frame, 0, 4);
            out.flush();
            Thread.sleep(500);
            out.write(frame, 4, frame.length - 4);
            out.flush();
            assertEquals(9, ((ConnectPacket<?>) next(serverPackets, PacketType.CONNECT)).getApplicationId());
            // Bounds the blocking read, so a missing ack fails after 10 s instead of hanging.
            socket.setSoTimeout(10000);
            // The first byte of the ack is its fixed header, expected to be 0x20.
            assertEquals("CONNECT_ACK head", 0x20, socket.getInputStream().read());
        }
    }

    @Test
    public void packetsSentOnTheEventLoopToAFullChannelAreQueued() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A 4096-byte receive buffer that is never read keeps the server's outbound data from
            // draining while the flood is sent.
            socket.setReceiveBufferSize(4096);
            socket.getOutputStream().write(connectFrame(FLOODED_APP));
            next(serverPackets, PacketType.CONNECT);
            // Waits up to 10 s for the flood loop to finish, leaving early if the callback
            // recorded an error.
            long deadline = System.currentTimeMillis() + 10000;
            while (flooded < FLOOD_COMMANDS && serverErrors.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertTrue(serverErrors.toString(), serverErrors.isEmpty());
            assertEquals(FLOOD_COMMANDS, flooded);
            InputStream in = socket.getInputStream();
            socket.setSoTimeout(10000);
            // The first byte on the wire is still the CONNECT_ACK head, so the ack was written
            // ahead of the commands queued behind it.
            assertEquals("CONNECT_ACK head", 0x20, in.read());
        }
    }

    @Test
    public void aRejectedConnectIsNotAccepted() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(connectFrame(REJECTED_APP));
            // A null result after 10 s means the callback never reached the reject branch; the
            // assertion message then shows any callback errors.
            JmtpServerChannelContext ctx = rejected.poll(10, TimeUnit.SECONDS);
            assertTrue(serverErrors.toString(), ctx != null && !ctx.isAccepted());
        }
    }

    /**
     * Builds the bytes of a version-1 CONNECT for one application id by hand, so a test can send
     * it over a raw socket and split or time it as it needs.
     */
    private static byte[] connectFrame(int appId) throws Exception {
        Connect connect = new Connect();
        connect.setProtocolName("JMTP");
        connect.setProtocolVersion((short) 1);
        connect.setHeartbeatSeconds((short) 30);
        connect.setSerializeType((short) 2);
        connect.setApplicationId(appId);
        connect.setInstanceId(1);
        connect.setTags(Collections.<String, String>emptyMap());
        byte head = JmtpV1PacketDefine.CONNECT.codec().getFixedHeader(connect);
        byte[] body = JmtpV1PacketDefine.CONNECT.codec().encodeBody(connect);
        // The length is written as the single byte at index 2, and the assertion keeps it below
        // 128; for example, a 40-byte body gives a 43-byte frame with 40 at index 2.
        assertTrue(body.length < 128);
        byte[] frame = new byte[3 + body.length];
        frame[0] = head;
        // The second byte is the bitwise complement of the head.
        frame[1] = (byte) ~head;
        frame[2] = (byte) body.length;
        System.arraycopy(body, 0, frame, 3, body.length);
        return frame;
    }

    /**
     * Polls in 100 ms steps for up to 10 s and returns the first packet of the wanted type;
     * packets of other types taken meanwhile are dropped for good, so a later call cannot see
     * them.
     */
    private static JmtpPacket<?> next(BlockingQueue<JmtpPacket<?>> packets, PacketType type) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            JmtpPacket<?> packet = packets.poll(100, TimeUnit.MILLISECONDS);
            if (packet != null && packet.define().type() == type) {
                return packet;
            }
        }
        // Reached only when the deadline passes with no matching packet.
        throw new AssertionError("no " + type + " packet");
    }
}
