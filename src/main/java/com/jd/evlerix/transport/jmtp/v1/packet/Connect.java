/*
 * V1 CONNECT packet: a mutable holder read through the ConnectPacket getters and written through
 * setters that check nothing. Unlike ConnectOption, it also holds the protocol name and version.
 * define() always returns the shared CONNECT definition. toString puts every field on one line and
 * prints an unset name or tags map as "null".
 */
package com.jd.evlerix.transport.jmtp.v1.packet;

import com.jd.evlerix.transport.jmtp.JmtpPacketDefine;
import com.jd.evlerix.transport.jmtp.common.ConnectPacket;
import com.jd.evlerix.transport.jmtp.v1.JmtpV1PacketDefine;

import java.util.Map;

/**
 * <p>
 * 连接请求报文
 * </p>
 *
 */
public class Connect extends AbstractPacket<Connect> implements ConnectPacket<Connect> {

    private String protocolName;
    private short protocolVersion;
    /**
     * A short, so the largest heartbeat is 32767 seconds; a negative value is not rejected here.
     */
    private short heartbeatSeconds;
    private short serializeType;
    private int applicationId;
    private int instanceId;
    private Map<String, String> tags;


    @Override
    public JmtpPacketDefine<Connect> define() {
        return JmtpV1PacketDefine.CONNECT;
    }

    @Override
    public String getProtocolName() {
        return protocolName;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    @Override
    public short getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(short protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    @Override
    public short getHeartbeatSeconds() {
        return heartbeatSeconds;
    }

    public void setHeartbeatSeconds(short heartbeatSeconds) {
        this.heartbeatSeconds = heartbeatSeconds;
    }

    @Override
    public short getSerializeType() {
        return serializeType;
    }

    public void setSerializeType(short serializeType) {
        this.serializeType = serializeType;
    }

    @Override
    public int getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(int applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public int getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
    }

    @Override
    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * Keeps the given map reference, so changes made to that map after this call show in getTags
     * and toString.
     */
    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        // tags prints through the map's own toString, for example {env=prod} for a one-entry map
        // built on AbstractMap.
        return "<CONNECT" +
                " protocolName=" + protocolName +
                " protocolVersion=" + protocolVersion +
                " heartbeatSeconds=" + heartbeatSeconds +
                " serializeType=" + serializeType +
                " applicationId=" + applicationId +
                " instanceId=" + instanceId +
                " tags=" + tags + ">";
    }

}
