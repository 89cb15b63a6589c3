/*
 * Keeps one outgoing JMTP connection over Netty. Each connect builds a fresh bootstrap whose
 * channel initializer creates a channel context, makes it the current one (closing the previous
 * one), and installs optional traffic counting, optional TLS, the codec, a negotiate handler and a
 * packet handler. On success the negotiate handler completes the connect future; if the TCP
 * connect itself fails, the connect listener completes it. State changes of the current context go
 * to contextStateTracker, which either reconnects to a redirect URL or reports the disconnect to
 * the listener. sendPacket goes through whichever context is current at the time of the call.
 */
package com.jd.evlerix.transport.jmtp.netty;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.transport.jmtp.ClientChannelState;
import com.jd.evlerix.transport.jmtp.ConnectOption;
import com.jd.evlerix.transport.jmtp.JmtpClient;
import com.jd.evlerix.transport.jmtp.JmtpClientChannelContext;
import com.jd.evlerix.transport.jmtp.JmtpClientPacketProcessor;
import com.jd.evlerix.transport.jmtp.JmtpPacket;
import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.JmtpTrafficListener;
import com.jd.evlerix.transport.jmtp.common.ConnectAckPacket;
import com.jd.evlerix.transport.jmtp.common.DisconnectPacket;
import com.jd.evlerix.transport.jmtp.exception.JmtpConnectException;
import com.jd.evlerix.transport.jmtp.netty.client.JmtpClientNegotiateHandler;
import com.jd.evlerix.transport.jmtp.netty.client.JmtpClientPacketHandler;
import com.jd.evlerix.transport.jmtp.netty.client.NettyJmtpClientChannelContext;
import com.jd.evlerix.transport.jmtp.utils.CompletedFuture;
import com.jd.evlerix.transport.jmtp.utils.Future;
import com.jd.evlerix.transport.jmtp.utils.JmtpUrl;
import com.jd.evlerix.transport.jmtp.utils.SimpleFutureImpl;
import com.jd.evlerix.transport.jmtp.utils.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import evlerix.shade.io.netty.bootstrap.Bootstrap;
import evlerix.shade.io.netty.channel.Channel;
import evlerix.shade.io.netty.channel.ChannelFuture;
import evlerix.shade.io.netty.channel.ChannelInitializer;
import evlerix.shade.io.netty.channel.ChannelOption;
import evlerix.shade.io.netty.channel.ChannelPipeline;
import evlerix.shade.io.netty.channel.EventLoopGroup;
import evlerix.shade.io.netty.channel.epoll.EpollEventLoopGroup;
import evlerix.shade.io.netty.channel.epoll.EpollSocketChannel;
import evlerix.shade.io.netty.channel.nio.NioEventLoopGroup;
import evlerix.shade.io.netty.channel.socket.nio.NioSocketChannel;
import evlerix.shade.io.netty.handler.ssl.SslContext;
import evlerix.shade.io.netty.util.concurrent.FutureListener;

/**
 * Public mutators are synchronized on this instance, while channelContext, serverUrl and destroyed
 * are volatile so that sendPacket, isDestroyed and the state tracker can read them without taking
 * the lock.
 */
public class NettyJmtpClientImpl implements JmtpClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(NettyJmtpClientImpl.class);
    private final SslContext sslContext;
    private final short serializeType;
    private final int applicationId;
    private final int instanceId;
    private final boolean epoll;
    private final Map<String, String> tags;
    private final List<JmtpClientPacketProcessor> packetProcessors;
    private final JmtpProtocolDefine protocolDefine;
    private final short heartbeatSeconds;
    private final DisconnectEventListener disconnectEventListener;
    private final EventLoopGroup loopGroup;
    private final Class<? extends Channel> channelClass;
    /**
     * The context of the newest channel. It is replaced in updateChannelContext and cleared by
     * close. The state tracker compares against it to ignore events from contexts that are no
     * longer current.
     */
    private volatile NettyJmtpClientChannelContext channelContext;
    private final JmtpTrafficListener trafficListener;
    /**
     * Starts as the constructor argument and is replaced by parsed redirect URLs. connect() with
     * no argument always dials the latest value.
     */
    private volatile JmtpUrl serverUrl;
    /**
     * Set once by destroy and never reset; afterwards connect only returns failed futures.
     */
    private volatile boolean destroyed = false;


    /**
     * The epoll flag selects both the event loop group and the matching socket channel class, so
     * the two always agree. The group is created here, so every instance holds its thread until
     * destroy is called.
     */
    NettyJmtpClientImpl(
            JmtpUrl serverUrl,
            SslContext sslContext,
            short serializeType,
            int applicationId,
            int instanceId,
            boolean epoll,
            Map<String, String> tags,
            List<JmtpClientPacketProcessor> packetProcessors,
            JmtpProtocolDefine protocolDefine,
            short heartbeatSeconds,
            DisconnectEventListener disconnectEventListener,
            JmtpTrafficListener trafficListener) {
        this.serverUrl = serverUrl;
        this.sslContext = sslContext;
        this.serializeType = serializeType;
        this.applicationId = applicationId;
        this.instanceId = instanceId;
        this.epoll = epoll;
        this.tags = tags;
        this.packetProcessors = packetProcessors;
        this.protocolDefine = protocolDefine;
        this.heartbeatSeconds = heartbeatSeconds;
        this.disconnectEventListener = disconnectEventListener;
        this.trafficListener = trafficListener;
        if (this.epoll) {
            // A single thread serves every channel this client opens, including reconnects.
            this.loopGroup = new EpollEventLoopGroup(1, new ClientThreadFactory());
            this.channelClass = EpollSocketChannel.class;
        } else {
            this.loopGroup = new NioEventLoopGroup(1, new ClientThreadFactory());
            this.channelClass = NioSocketChannel.class;
        }
    }

    @Override
    public synchronized Future<JmtpClientChannelContext> connect() {
        if (serverUrl == null) {
            throw new RuntimeException("mill server url.");
        }
        // Redirects handled by the state tracker call this method, so they reconnect to the URL
        // they just stored.
        return connect(serverUrl);
    }

    @Override
    public synchronized Future<JmtpClientChannelContext> connect(JmtpUrl serverUrl) {
        // After destroy, callers get an already failed future rather than an exception.
        if (this.destroyed) {
            return CompletedFuture.create(false, null, new JmtpConnectException("Jmtp Client is destroyed", null));
        }
        LOGGER.info("connect to '{}'", serverUrl);
        final SimpleFutureImpl<JmtpClientChannelContext> connectFuture = SimpleFutureImpl.create();
        // A new bootstrap is built per call because its handlers must hold this call's
        // connectFuture.
        final ChannelFuture channelFuture = bootstrap(connectFuture).connect(serverUrl.getHost(), serverUrl.getPort());
        // The listener only handles a failed TCP connect; completing the future on success is left
        // to the negotiate handler once the handshake ends.
        channelFuture.addListener(new FutureListener<Void>() {
            @Override
            public void operationComplete(evlerix.shade.io.netty.util.concurrent.Future<Void> future) throws Exception {
                if (!future.isSuccess()) {
                    // initChannel stored the context in this channel attribute, which is how the
                    // listener finds it.
                    NettyJmtpClientChannelContext channelContext = (NettyJmtpClientChannelContext) channelFuture.channel().attr(AttrKeys.JMTP_CLIENT_CHANNEL_CONTEXT).get();
                    channelContext.fireClosed();
                    // The check keeps the future from being completed twice if the pipeline has
                    // already completed it.
                    if (!connectFuture.isComplete()) {
                        connectFuture.complete(false, channelContext, future.cause());
                    }
                }
            }
        });
        return connectFuture;
    }

    @Override
    public synchronized Future<JmtpClientChannelContext> close() {
        if (channelContext != null) {
            NettyJmtpClientChannelContext channel = channelContext;
            channelContext = null;
            return channel.close();
        }
        return CompletedFuture.create(true, null, null);
    }

    @Override
    public synchronized Future<Void> destroy() {
        if (this.destroyed) {
            return CompletedFuture.create(true, null, null);
        }
        final SimpleFutureImpl<Void> destroyFuture = SimpleFutureImpl.create();
        this.loopGroup.shutdownGracefully(1, 10, TimeUnit.SECONDS)
                .addListener(new FutureListener<Object>() {
                    @Override
                    public void operationComplete(evlerix.shade.io.netty.util.concurrent.Future<Object> future) throws Exception {
                        destroyFuture.complete(future.isSuccess(), null, future.cause());
                    }
                });
        this.destroyed = true;
        return destroyFuture;
    }

    @Override
    public boolean isDestroyed() {
        return this.destroyed;
    }

    @Override
    public boolean sendPacket(JmtpPacket<?> jmtpPacket) {
        // The volatile field is read once into a local, so a concurrent close cannot null it
        // between the check and the send. Returns false when there is no current context.
        NettyJmtpClientChannelContext channel = channelContext;
        if (channel != null) {
            return channel.sendPacket(jmtpPacket);
        }
        return false;
    }


    /**
     * initChannel runs for every new channel, on the client's event loop thread.
     */
    private Bootstrap bootstrap(final SimpleFutureImpl<JmtpClientChannelContext> connectFuture) {
        Bootstrap bootstrap = new Bootstrap()
                .group(this.loopGroup)
                .channel(this.channelClass)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) throws Exception {
                        final ChannelPipeline pipeline = ch.pipeline();
                        if (trafficListener != null) {
                            // addFirst places the traffic handler at the head of the pipeline. The
                            // SSL handler added later goes in front of it, so the traffic handler
                            // sits on the unencrypted side of SSL.
                            pipeline.addFirst(new ByteTrafficHandler(trafficListener));
                        }
                        // 使用 Channel 构建 JmtpClientChannelContext, 同时要有 ContextListener 在状态变化时及时更新变量
                        NettyJmtpClientChannelContext channelContext = new NettyJmtpClientChannelContext(ch, protocolDefine, contextStateTracker);
                        // 用新的 channelContext 更新旧的 channelContext, 并关闭旧的 channelContext
                        updateChannelContext(channelContext);
                        // Both attributes are read by later handlers: the context by the connect
                        // failure listener and by JmtpPacketLogger.
                        ch.attr(AttrKeys.JMTP_CLIENT_CHANNEL_CONTEXT).set(channelContext);
                        ch.attr(AttrKeys.JMTP_PROTOCOL_DEFINE).set(protocolDefine);
                        //use ssl
                        if (sslContext != null) {
                            // Being first, SSL decrypts inbound bytes before any other handler and
                            // encrypts outbound bytes last.
                            pipeline.addFirst("SSL", sslContext.newHandler(ch.alloc()));
                        }
                        //codec
                        pipeline.addLast("Codec", new NettyJmtpPacketCodec());
                        //logger
                        if (LOGGER.isDebugEnabled()) {
                            // The debug level is checked when each channel is created, so changing
                            // it affects only later connections.
                            pipeline.addLast(new JmtpPacketLogger("JmtpClient", AttrKeys.JMTP_CLIENT_CHANNEL_CONTEXT));
                        }
                        //negotiate handler
                        pipeline.addLast("NegotiateHandler", new JmtpClientNegotiateHandler(5, connectOption(), channelContext, connectFuture));
                        //packet handler
                        pipeline.addLast("PacketProcessor", new JmtpClientPacketHandler(channelContext, packetProcessors));
                    }
                }).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
        return bootstrap;
    }


    private ConnectOption connectOption() {
        ConnectOption connectOption = new ConnectOption();
        connectOption.setHeartbeatSeconds(heartbeatSeconds);
        connectOption.setSerializeType(serializeType);
        connectOption.setApplicationId(applicationId);
        connectOption.setInstanceId(instanceId);
        connectOption.setTags(tags);
        return connectOption;
    }


    /**
     * Synchronized with connect and close because the swap runs on the event loop thread. The old
     * context is closed only after the new one is current, so its closing events are ignored by
     * the state tracker instead of firing a disconnect or a redirect.
     */
    private synchronized void updateChannelContext(NettyJmtpClientChannelContext newChannelContext) {
        // 替换 ChannelContext, 将老的 ChannelContext 关闭
        NettyJmtpClientChannelContext oldChannelContext = channelContext;
        this.channelContext = newChannelContext;
        if (oldChannelContext != null) {
            oldChannelContext.close();
        }
    }

    /**
     * If parsing fails, serverUrl is left unchanged and false is returned, and the caller falls
     * back to reporting a disconnect.
     */
    private boolean updateServerUrl(String redirectUrl) {
        try {
            this.serverUrl = JmtpUrl.parse(redirectUrl);
            return true;
        } catch (Exception e) {
            LOGGER.error("update server url error. url={}", redirectUrl, e);
            return false;
        }
    }

    /**
     * Listener exceptions are logged and swallowed so they never propagate out of the state change
     * callback.
     */
    private void fireDisconnect(JmtpClientChannelContext ctx, int adviceRetrySeconds) {
        if (this.disconnectEventListener == null) {
            return;
        }
        try {
            this.disconnectEventListener.onDisconnect(this, ctx, adviceRetrySeconds);
        } catch (Exception e) {
            LOGGER.error("invoke DisconnectEventListener error.", e);
        }
    }

    /**
     * Only the current context is acted on. Example: a CONNECT_ACK_REJECTED carrying a parsable
     * redirect URL updates serverUrl and calls connect(); the new channel's initChannel then
     * closes the rejected context. A blank or unparsable redirect instead reports the disconnect
     * with the ack's retry seconds as advice.
     */
    private final NettyJmtpClientChannelContext.StateTracker contextStateTracker = new NettyJmtpClientChannelContext.StateTracker() {
        @Override
        public void onStateChange(NettyJmtpClientChannelContext channelContext, ClientChannelState newState) {
            if (NettyJmtpClientImpl.this.channelContext != channelContext) {
                return;
            }
            switch (newState) {
                case CLIENT_DISCONNECTED:
                case CONNECT_FAULT:
                case CHANNEL_CLOSED:
                    // These states carry no server advice, so zero retry seconds are passed.
                    fireDisconnect(channelContext, 0);
                    break;
                case CONNECT_ACK_REJECTED: {
                    ConnectAckPacket<?> connectAck = channelContext.connectAckPacket();
                    String ackRedirectUrl = connectAck.getRedirectUrl();
                    if (StringUtils.isNotBlank(ackRedirectUrl) && updateServerUrl(ackRedirectUrl)) {
                        NettyJmtpClientImpl.this.connect();
                    } else {
                        fireDisconnect(channelContext, connectAck.getRetrySeconds());
                    }
                    break;
                }
                case SERVER_DISCONNECTED: {
                    DisconnectPacket<?> disconnect = channelContext.disconnectPacket();
                    String disconnectRedirectUrl = disconnect.getRedirectUrl();
                    // SERVER_DISCONNECTED follows the same redirect rule as a rejected ack, but
                    // always advises zero seconds when it does not redirect.
                    if (StringUtils.isNotBlank(disconnectRedirectUrl) && updateServerUrl(disconnectRedirectUrl)) {
                        NettyJmtpClientImpl.this.connect();
                    } else {
                        fireDisconnect(channelContext, 0);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Threads are daemon threads so an undestroyed client does not keep the JVM alive. All of them
     * share one name.
     */
    private static class ClientThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "JMTP-CLIENT");
            thread.setDaemon(true);
            return thread;
        }
    }
}
