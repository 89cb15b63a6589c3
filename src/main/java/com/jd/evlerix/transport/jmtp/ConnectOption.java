/*
 * One getter and one setter per field, with no validation: unset numbers stay 0 and tags stays
 * null. Its fields match the like-named fields of the Connect packet class.
 */
package com.jd.evlerix.transport.jmtp;

import java.util.Map;

/**
 * Client-side values for a CONNECT packet. Protocol name and version are not here; they come from
 * the JmtpProtocolDefine that builds the packet.
 */
public class ConnectOption {

    /**
     * Seconds held as a short, so at most 32767; Connect uses the same type for this field.
     */
    private short heartbeatSeconds;
    private short serializeType;
    private int applicationId;
    private int instanceId;
    private Map<String, String> tags;

    public ConnectOption() {
    }

    public short getHeartbeatSeconds() {
        return heartbeatSeconds;
    }

    public void setHeartbeatSeconds(short heartbeatSeconds) {
        this.heartbeatSeconds = heartbeatSeconds;
    }

    public short getSerializeType() {
        return serializeType;
    }

    public void setSerializeType(short serializeType) {
        this.serializeType = serializeType;
    }

    public int getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(int applicationId) {
        this.applicationId = applicationId;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * Stores the caller's map itself, so later changes to that map are seen through getTags.
     */
    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }
}
