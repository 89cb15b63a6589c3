/*
 * Collects client settings through chained setters and hands them all to the NettyJmtpClientImpl
 * constructor in build(). The serialization type, application id and instance id are fixed at
 * construction; every other setting has a default or stays null until set. Tags and packet
 * processors accumulate across calls rather than being replaced, while the other setters overwrite
 * their field.
 */
package com.jd.evlerix.transport.jmtp.netty;

import com.jd.evlerix.transport.jmtp.JmtpClient;
import com.jd.evlerix.transport.jmtp.JmtpClientPacketProcessor;
import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.JmtpTrafficListener;
import com.jd.evlerix.transport.jmtp.utils.JmtpUrl;
import com.jd.evlerix.transport.jmtp.v1.JmtpV1ProtocolDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evlerix.shade.io.netty.handler.ssl.SslContext;

/**
 * 用于构建一个基于 NETTY 的 JMTP Client.
 * 此对象非线程安全，不应该多次在多个线程中使用 build() 方法.
 */
public class NettyJmtpClientBuilder {

    private final short serializeType;

    private final int applicationId;

    private final int instanceId;

    private boolean epoll = false;

    private SslContext sslContext;

    private Map<String, String> tags = new HashMap<String, String>();

    private List<JmtpClientPacketProcessor> packetProcessors = new ArrayList<JmtpClientPacketProcessor>();

    /**
     * Defaults to the V1 protocol definition and has no setter, so every built client receives it.
     */
    private JmtpProtocolDefine protocolDefine = JmtpV1ProtocolDefine.INSTANCE;

    /**
     * Heartbeat interval in seconds, 300 by default; as a short it cannot exceed 32767.
     */
    private short heartbeatSeconds = 300;

    private JmtpClient.DisconnectEventListener disconnectEventListener;

    /**
     * Null until server() is called; build() passes it on without checking it.
     */
    private JmtpUrl serverUrl;

    private JmtpTrafficListener trafficListener;

    /**
     * @param serializeType 协商的序列化类型.
     */
    public NettyJmtpClientBuilder(short serializeType, int applicationId, int instanceId) {
        this.serializeType = serializeType;
        this.applicationId = applicationId;
        this.instanceId = instanceId;
    }

    public NettyJmtpClientBuilder epoll(boolean epoll) {
        this.epoll = epoll;
        return this;
    }

    public NettyJmtpClientBuilder sslContext(SslContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    /**
     * Appends to the list, so several processors can be registered and the same one added twice
     * appears twice.
     */
    public NettyJmtpClientBuilder packetProcessor(JmtpClientPacketProcessor packetProcessor) {
        this.packetProcessors.add(packetProcessor);
        return this;
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public NettyJmtpClientBuilder tag(String key, String value) {
        this.tags.put(key, value);
        return this;
    }

    /**
     * Merges into the existing tags, with the given map's values winning on duplicate keys;
     * HashMap.putAll throws NullPointerException for a null map.
     */
    public NettyJmtpClientBuilder tags(Map<String, String> tags) {
        this.tags.putAll(tags);
        return this;
    }

    public NettyJmtpClientBuilder server(JmtpUrl serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public NettyJmtpClientBuilder heartbeatSeconds(short heartbeatSeconds) {
        this.heartbeatSeconds = heartbeatSeconds;
        return this;
    }

    public NettyJmtpClientBuilder disconnectEventListener(JmtpClient.DisconnectEventListener disconnectEventListener) {
        this.disconnectEventListener = disconnectEventListener;
        return this;
    }

    public NettyJmtpClientBuilder trafficListener(JmtpTrafficListener trafficListener) {
        this.trafficListener = trafficListener;
        return this;
    }

    /**
     * Each call creates a new client from the current settings, passing the builder's current tag
     * map and processor list.
     */
    public JmtpClient build() {
        return new NettyJmtpClientImpl(serverUrl, sslContext, serializeType, applicationId, instanceId,
                epoll, tags, packetProcessors, protocolDefine, heartbeatSeconds, disconnectEventListener, trafficListener);
    }
}
