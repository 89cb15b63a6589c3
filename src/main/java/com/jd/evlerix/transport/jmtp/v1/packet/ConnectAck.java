/*
 * Holds the v1 connection acknowledgement: a result code, a message, a retry delay in seconds and
 * a redirect address. The ConnectAckPacket getters read these fields, and the plain setters let
 * the side that builds the packet fill them. define() binds every instance to the CONNECT_ACK
 * entry of JmtpV1PacketDefine. toString prints all four fields on one line for logs.
 */
package com.jd.evlerix.transport.jmtp.v1.packet;

import com.jd.evlerix.transport.jmtp.JmtpPacketDefine;
import com.jd.evlerix.transport.jmtp.common.ConnectAckPacket;
import com.jd.evlerix.transport.jmtp.v1.JmtpV1PacketDefine;

/**
 * <p>
 * 连接确认报文. Code 0 accepts the connection; any other code rejects it.
 * </p>
 *
 */
public class ConnectAck extends AbstractPacket<ConnectAck> implements ConnectAckPacket<ConnectAck> {

    private int code;
    private String message;
    /**
     * Defaults to 0 until setRetrySeconds is called, so an unset packet reports no delay.
     */
    private int retrySeconds;
    private String redirectUrl;


    @Override
    public JmtpPacketDefine<ConnectAck> define() {
        // The same shared CONNECT_ACK definition is returned for every instance, so packets are
        // matched to their definition by this call rather than by class.
        return JmtpV1PacketDefine.CONNECT_ACK;
    }

    @Override
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int getRetrySeconds() {
        return retrySeconds;
    }

    public void setRetrySeconds(int retrySeconds) {
        this.retrySeconds = retrySeconds;
    }

    @Override
    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    @Override
    public String toString() {
        return "<CONNECT_ACK" +
                " code=" + code +
                " message=" + message +
                " retrySeconds=" + retrySeconds +
                " redirectUrl=" + redirectUrl + ">";
    }

}
