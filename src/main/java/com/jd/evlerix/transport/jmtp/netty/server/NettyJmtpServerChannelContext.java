/*
 * Gives one server-side connection its JMTP state and its handle on the Netty channel. Processors
 * use it to send packets, to accept or reject the CONNECT and to register close trackers. On
 * acceptance it swaps ConnectTimeoutHandler for a JmtpServerStateHandler sized from the client's
 * heartbeat. The state handler in turn calls fireCloseEvent when the channel goes inactive. Writes
 * block only when called off the event loop while the channel is not writable.
 */
package com.jd.evlerix.transport.jmtp.netty.server;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.transport.jmtp.JmtpPacket;
import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.JmtpServerChannelContext;
import com.jd.evlerix.transport.jmtp.common.ConnectAckPacket;
import com.jd.evlerix.transport.jmtp.common.ConnectPacket;
import com.jd.evlerix.transport.jmtp.netty.AttrKeys;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import evlerix.shade.io.netty.channel.Channel;

public class NettyJmtpServerChannelContext implements JmtpServerChannelContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(NettyJmtpServerChannelContext.class);

    private final Channel channel;

    /**
     * Guarded by its own monitor, which addCloseTracker and fireCloseEvent share.
     */
    private final Set<CloseTracker> closeTrackers = new HashSet<CloseTracker>();



    /**
     * True only after a successful CONNECT_ACK write in accept.
     */
    private boolean accepted = false;

    /**
     * 客户端携带的参数
     */
    private ConnectPacket<?> connectPacket;

    /**
     * 附加对象
     */
    private Object attachment;


    public NettyJmtpServerChannelContext(Channel channel) {
        this.channel = channel;
    }


    @Override
    public void sendPacket(JmtpPacket packet) {
        writeAndFlush(packet);
    }

    @Override
    public JmtpProtocolDefine protocolDefine() {
        return channel.attr(AttrKeys.JMTP_PROTOCOL_DEFINE).get();
    }

    @Override
    public void close() {
        channel.close();
    }

    @Override
    public boolean isAccepted() {
        return accepted;
    }

    @Override
    public void addCloseTracker(CloseTracker closeTracker) {
        synchronized (closeTrackers) {
            // The activity check and the add happen under the same lock as fireCloseEvent, so a
            // tracker added after close runs at once instead of being lost.
            if (channel.isActive()) {
                closeTrackers.add(closeTracker);
            } else {    // JmtpChannel Closed.
                try {
                    closeTracker.onChannelClose(this);
                } catch (Exception e) {
                    LOGGER.error("Invoke JMTP Channel CloseTracker Error !!! {}", this, e);
                }
            }
        }
    }

    @Override
    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    @Override
    public <T> T getAttachment() {
        // Unchecked cast: a type mismatch shows up as a ClassCastException where the caller
        // assigns the result.
        return (T) attachment;
    }

    @Override
    public Map<String, String> getClientTags() {
        // Null until a CONNECT has been accepted.
        return connectPacket != null ? connectPacket.getTags() : null;
    }

    @Override
    public String getClientAddress() {
        if (channel == null) {
            return "";
        }
        SocketAddress address = channel.remoteAddress();
        if (address == null) {
            return "";
        }
        // The cast assumes an InetSocketAddress; an unresolved address gives an empty string.
        InetSocketAddress inetSocketAddress = (InetSocketAddress) address;
        if (inetSocketAddress.getAddress() == null) {
            return "";
        }
        return inetSocketAddress.getAddress().getHostAddress();
    }

    @Override
    public ConnectPacket<?> connectPacket() {
        return connectPacket;
    }

    @Override
    public boolean accept(ConnectPacket<?> connectPacket, ConnectAckPacket<?> connAckPacket) {
        if (connAckPacket.getCode() == 0) {
            // The timeout is 1.5 times the client heartbeat, rounded up, e.g. 10 gives 15 and 7
            // gives ceil(10.5) = 11.
            int heartbeatSeconds = (int) Math.ceil(connectPacket.getHeartbeatSeconds() * 1.5);

            ConnectTimeoutHandler connectTimeoutHandler = channel.pipeline().get(ConnectTimeoutHandler.class);
            // The handler is replaced only while it is still present, so a repeated accept keeps
            // the existing state handler.
            if (connectTimeoutHandler != null) {
                channel.pipeline().replace(
                        connectTimeoutHandler,
                        "ServerStateHandler",
                        new JmtpServerStateHandler(heartbeatSeconds)
                );
            }

            this.connectPacket = connectPacket;
            // The accepted state follows the write result, so an inactive channel or an
            // interrupted wait leaves it false.
            accepted = writeAndFlush(connAckPacket);
            LOGGER.info("Connect accepted. channel_ctx={}", this);
        } else {
            LOGGER.info("Connect rejected. return_code={} channel_ctx={}", connAckPacket.getCode(), this);
            // The ack is queued before close, but close does not wait for the write to finish.
            writeAndFlush(connAckPacket);
            accepted = false;
            close();
        }
        return accepted;
    }

    /**
     * Returns false only when the channel is inactive or the wait is interrupted. With a full
     * outbound buffer, a caller off the event loop blocks until the write completes; on the event
     * loop, which must not block, the packet is queued.
     */
    private boolean writeAndFlush(JmtpPacket<?> packet) {
        if (channel.isActive()) {
            // A writable channel, or a call on the event loop, writes asynchronously and ignores
            // the future.
            if (channel.isWritable() || channel.eventLoop().inEventLoop()) {
                channel.writeAndFlush(packet);
            } else {
                try {
                    channel.writeAndFlush(packet).sync();
                    LOGGER.info("writeAndFlush. remoteAddress:[{}], msg:[{}]", getClientAddress(), packet);
                } catch (InterruptedException e) {
                    LOGGER.error("write and flush msg exception. msg:[{}]", packet, e);
                    return false;
                }
            }
            return true;
        } else {
            LOGGER.debug("channel :{} is not active.", channel);
            return false;
        }
    }

    public void fireCloseEvent() {
        synchronized (closeTrackers) {
            Iterator<CloseTracker> iterator = closeTrackers.iterator();
            while (iterator.hasNext()) {
                CloseTracker closeTracker = iterator.next();
                try {
                    closeTracker.onChannelClose(this);
                    // A tracker is removed only after it succeeds; one that throws stays in the
                    // set and runs again on the next fireCloseEvent.
                    iterator.remove();
                } catch (Exception e) {
                    LOGGER.error("Invoke JMTP Channel CloseTracker Error !!! {}", this, e);
                }
            }
        }
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("JmtpChannelCtx[");
        // The app-id is shown only once a CONNECT has been accepted.
        if (connectPacket != null) {
            sb.append("app-id=").append(connectPacket.getApplicationId());
        }
        sb.append(" accepted=").append(accepted);
        sb.append(" R:").append(channel.remoteAddress());
        sb.append("]");
        return sb.toString();
    }
}
