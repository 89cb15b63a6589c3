/*
 * Holds the Netty channel attribute keys that JMTP handlers use to share per-channel state: the
 * server or client channel context, the protocol definition, a connect acknowledgement packet and
 * a disconnect packet.
 */
package com.jd.evlerix.transport.jmtp.netty;

import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.common.ConnectAckPacket;
import com.jd.evlerix.transport.jmtp.common.DisconnectPacket;
import com.jd.evlerix.transport.jmtp.netty.client.NettyJmtpClientChannelContext;
import com.jd.evlerix.transport.jmtp.netty.server.NettyJmtpServerChannelContext;

import evlerix.shade.io.netty.util.AttributeKey;

/**
 * Channel 中使用了某些变量，则必须定义到此处
 */
public class AttrKeys {

    /**
     * AttributeKey.newInstance throws if the name is already in use, so each key is created once
     * here and shared by every handler.
     */
    public static final AttributeKey<NettyJmtpServerChannelContext> JMTP_SERVER_CHANNEL_CONTEXT = AttributeKey.newInstance("NettyJmtpServerChannelContext");

    public static final AttributeKey<NettyJmtpClientChannelContext> JMTP_CLIENT_CHANNEL_CONTEXT = AttributeKey.newInstance("NettyJmtpClientChannelContext");

    /**
     * Read by JmtpPacketDecoder to resolve packet types, so it must be set on the channel before
     * the first frame is decoded.
     */
    public static final AttributeKey<JmtpProtocolDefine> JMTP_PROTOCOL_DEFINE = AttributeKey.newInstance("JmtpProtocolDefine");

    public static final AttributeKey<ConnectAckPacket<?>> JMTP_CONNECT_ACK_PACKET = AttributeKey.newInstance("ConnectAckPacket");

    public static final AttributeKey<DisconnectPacket<?>> JMTP_DISCONNECT_PACKET = AttributeKey.newInstance("DisconnectPacket");
}
