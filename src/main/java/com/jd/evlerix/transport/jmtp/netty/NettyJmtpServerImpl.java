/*
 * Runs a JMTP server on Netty. The constructor prepares a ServerBootstrap with boss and worker
 * groups, and every accepted connection gets this pipeline: optional SSL, the connect handler, the
 * codec, an optional debug logger, a connect timeout, the packet handler, and the exception
 * handler last. start binds and reports the outcome through a future. stop closes the listening
 * channel and then shuts down both groups on a separate thread, completing its own future.
 */
package com.jd.evlerix.transport.jmtp.netty;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.JmtpServer;
import com.jd.evlerix.transport.jmtp.JmtpServerPacketProcessor;
import com.jd.evlerix.transport.jmtp.netty.server.ConnectTimeoutHandler;
import com.jd.evlerix.transport.jmtp.netty.server.JmtpServerConnectHandler;
import com.jd.evlerix.transport.jmtp.netty.server.JmtpServerExceptionHandler;
import com.jd.evlerix.transport.jmtp.netty.server.JmtpServerPacketHandler;
import com.jd.evlerix.transport.jmtp.utils.Future;
import com.jd.evlerix.transport.jmtp.utils.SimpleFutureImpl;

import java.util.List;
import java.util.Set;

import evlerix.shade.io.netty.bootstrap.ServerBootstrap;
import evlerix.shade.io.netty.bootstrap.ServerBootstrapConfig;
import evlerix.shade.io.netty.buffer.PooledByteBufAllocator;
import evlerix.shade.io.netty.channel.Channel;
import evlerix.shade.io.netty.channel.ChannelFuture;
import evlerix.shade.io.netty.channel.ChannelFutureListener;
import evlerix.shade.io.netty.channel.ChannelInitializer;
import evlerix.shade.io.netty.channel.ChannelOption;
import evlerix.shade.io.netty.channel.ChannelPipeline;
import evlerix.shade.io.netty.channel.EventLoopGroup;
import evlerix.shade.io.netty.channel.ServerChannel;
import evlerix.shade.io.netty.channel.epoll.EpollEventLoopGroup;
import evlerix.shade.io.netty.channel.epoll.EpollServerSocketChannel;
import evlerix.shade.io.netty.channel.nio.NioEventLoopGroup;
import evlerix.shade.io.netty.channel.socket.nio.NioServerSocketChannel;
import evlerix.shade.io.netty.handler.ssl.SslContext;

public class NettyJmtpServerImpl implements JmtpServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(NettyJmtpServerImpl.class);
    private final ServerBootstrap bootstrap;
    private final boolean epoll;
    private final SslContext sslContext;
    private final String host;
    private final int port;
    /**
     * The listening channel, assigned by start and closed by stop.
     */
    private Channel channel;

    NettyJmtpServerImpl(List<JmtpServerPacketProcessor> packetProcessors,
                        Set<JmtpProtocolDefine> protocolDefines,
                        boolean epoll,
                        SslContext sslContext,
                        String host,
                        int port) {
        this.epoll = epoll;
        this.sslContext = sslContext;
        this.host = host;
        this.port = port;
        // Both groups use the default Netty thread count, and the epoll flag keeps the groups and
        // the server channel class consistent.
        EventLoopGroup boss, worker;
        Class<? extends ServerChannel> channelClass;
        if (this.epoll) {
            boss = new EpollEventLoopGroup();
            worker = new EpollEventLoopGroup();
            channelClass = EpollServerSocketChannel.class;
        } else {
            boss = new NioEventLoopGroup();
            worker = new NioEventLoopGroup();
            channelClass = NioServerSocketChannel.class;
        }
        // Child options apply to each accepted connection. SO_BACKLOG, SO_REUSEADDR and the pooled
        // allocator are set through option, which applies them to the listening channel.
        bootstrap = (ServerBootstrap) ((ServerBootstrap) ((ServerBootstrap) new ServerBootstrap()
                .group(boss, worker)
                .channel(channelClass)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();
                        //use ssl
                        if (sslContext != null) {
                            pipeline.addFirst("SSL", sslContext.newHandler(ch.alloc()));
                        }
                        //connect handler
                        pipeline.addLast("Connect", new JmtpServerConnectHandler(protocolDefines));
                        //codec
                        pipeline.addLast("Codec", new NettyJmtpPacketCodec());
                        //logger
                        if (LOGGER.isDebugEnabled()) {
                            pipeline.addLast(new JmtpPacketLogger("JmtpServer", AttrKeys.JMTP_SERVER_CHANNEL_CONTEXT));
                        }
                        //connect timeout
                        pipeline.addLast("ConnectTimeoutHandler", new ConnectTimeoutHandler(5));
                        //packet handler
                        pipeline.addLast("PacketProcessor", new JmtpServerPacketHandler(packetProcessors));
                        //exception handler
                        pipeline.addLast("ExceptionHandler", new JmtpServerExceptionHandler());
                    }
                })
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.SO_BACKLOG, 128))
                .option(ChannelOption.SO_REUSEADDR, true))
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
    }


    @Override
    public Future<JmtpServer> start() {
        // channel is taken from the bind future before binding finishes, so stop can close it even
        // while the bind is still pending.
        ChannelFuture bindFuture = bootstrap.bind(host, port);
        channel = bindFuture.channel();
        final SimpleFutureImpl<JmtpServer> startFuture = SimpleFutureImpl.create(this);
        bindFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if(future.isSuccess()){
                    LOGGER.info("JMTP Server start succeeded. {}", channel.localAddress());
                }else{
                    LOGGER.error("JMTP Server start failed.", future.cause());
                }
                // Completes in both cases, returning this server together with the bind result and
                // cause.
                startFuture.complete(future.isSuccess(), NettyJmtpServerImpl.this, future.cause());
            }
        });
        return startFuture;
    }

    @Override
    public Future<JmtpServer> stop() {
        final SimpleFutureImpl<JmtpServer> stopFuture = SimpleFutureImpl.create(this);
        Thread stopThread = new Thread() {
            @Override
            public void run() {
                boolean success = true;
                Throwable cause = null;
                try {
                    if (channel != null) {
                        if (channel.isOpen()) {
                            ChannelFuture channelFuture = channel.close().sync();
                            if (!channelFuture.isSuccess()) {
                                // Throwing the cause moves control to the catch block, which marks
                                // the stop as failed.
                                throw channelFuture.cause();
                            }
                        }
                    }
                    ServerBootstrapConfig bootstrapConfig = bootstrap.config();
                    evlerix.shade.io.netty.util.concurrent.Future<?> future = bootstrapConfig.group().shutdownGracefully().sync();
                    if (!future.isSuccess()) {
                        throw future.cause();
                    }
                    future = bootstrapConfig.childGroup().shutdownGracefully().sync();
                    if (!future.isSuccess()) {
                        throw future.cause();
                    }
                    LOGGER.info("JMTP Server stopped.");
                }  catch (Throwable e) {
                    success = false;
                    cause = e;
                    LOGGER.error("JMTP Server stop failed.", cause);
                } finally {
                    // The finally block completes the future whether the steps succeeded or threw.
                    stopFuture.complete(success, NettyJmtpServerImpl.this, cause);
                }
            }
        };
        stopThread.start();
        return stopFuture;
    }

}
