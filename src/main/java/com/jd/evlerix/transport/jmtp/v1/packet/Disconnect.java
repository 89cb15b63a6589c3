/*
 * Holds the v1 disconnect notice: a code, a message and a redirect address. The DisconnectPacket
 * getters read these fields, and the setters fill them. define() binds the instance to the
 * DISCONNECT entry of JmtpV1PacketDefine. toString prints all three fields on one line.
 */
package com.jd.evlerix.transport.jmtp.v1.packet;

import com.jd.evlerix.transport.jmtp.JmtpPacketDefine;
import com.jd.evlerix.transport.jmtp.common.DisconnectPacket;
import com.jd.evlerix.transport.jmtp.v1.JmtpV1PacketDefine;

/**
 * <p>
 * 断开连接报文, sent by the server
 * </p>
 *
 */
public class Disconnect extends AbstractPacket<Disconnect> implements DisconnectPacket<Disconnect> {

    private int code;
    private String message;
    /**
     * Stays null unless set, and toString then prints "redirectUrl=null".
     */
    private String redirectUrl;


    @Override
    public JmtpPacketDefine<Disconnect> define() {
        return JmtpV1PacketDefine.DISCONNECT;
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
    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    @Override
    public String toString() {
        return "<DISCONNECT" +
                " code=" + code +
                " message=" + message +
                " redirectUrl=" + redirectUrl + ">";
    }

}
