/*
 * Collects settings for a JMTP server and hands them to NettyJmtpServerImpl in build. Adding a
 * packet processor also registers the protocol define it reports, and the define set drops
 * duplicates. Defaults are no epoll, no SSL, host "0" and port 20560.
 */
package com.jd.evlerix.transport.jmtp.netty;

import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.JmtpServer;
import com.jd.evlerix.transport.jmtp.JmtpServerPacketProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import evlerix.shade.io.netty.handler.ssl.SslContext;

public class NettyJmtpServerBuilder {

    private boolean epoll = false;
    private List<JmtpServerPacketProcessor> packetProcessors = new ArrayList<JmtpServerPacketProcessor>();
    private SslContext sslContext;
    private Set<JmtpProtocolDefine> protocolDefines = new HashSet<JmtpProtocolDefine>();
    private String host = "0";
    private int port = 20560;


    public NettyJmtpServerBuilder epoll(boolean epoll) {
        this.epoll = epoll;
        return this;
    }

    public NettyJmtpServerBuilder ssl(SslContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    public NettyJmtpServerBuilder protocolDefine(JmtpProtocolDefine protocolDefine) {
        this.protocolDefines.add(protocolDefine);
        return this;
    }

    /**
     * The processor's define is added first, so registering a processor alone is enough to make
     * its protocol known to the server.
     */
    public NettyJmtpServerBuilder packetProcessor(JmtpServerPacketProcessor packetHandler) {
        this.protocolDefine(packetHandler.protocolDefine());
        this.packetProcessors.add(packetHandler);
        return this;
    }

    /**
     * Each element goes through packetProcessor, so its define is registered too.
     */
    public NettyJmtpServerBuilder packetProcessors(Collection<JmtpServerPacketProcessor> packetProcessors) {
        for (JmtpServerPacketProcessor packetProcessor : packetProcessors) {
            this.packetProcessor(packetProcessor);
        }
        return this;
    }

    public NettyJmtpServerBuilder host(String host) {
        this.host = host;
        return this;
    }

    public NettyJmtpServerBuilder port(int port) {
        this.port = port;
        return this;
    }

     /**
      * Each call creates a separate server with its own event loop groups, passing it this
      * builder's collections.
      */
     public JmtpServer build(){
         return new NettyJmtpServerImpl(
                packetProcessors,
                 protocolDefines,
                epoll,
                sslContext,
                host,
                port
         );
     }

}
