/*
 * Checked exception for a failed JMTP connection that keeps the connect acknowledgement packet, so
 * a caller can read its code, message, retry delay or redirect.
 */
package com.jd.evlerix.transport.jmtp.exception;

import com.jd.evlerix.transport.jmtp.common.ConnectAckPacket;

/**
 * 当 JMTP 建立链接的过程出现错误时抛出此异常.
 */
public class JmtpConnectException extends JmtpException {

    /**
     * The acknowledgement behind the failure; every constructor takes one and the field is final,
     * so it cannot change after construction.
     */
    private final ConnectAckPacket connectAckPacket;

    public JmtpConnectException(ConnectAckPacket connectAckPacket) {
        this.connectAckPacket = connectAckPacket;
    }

    public JmtpConnectException(String message, ConnectAckPacket connectAckPacket) {
        super(message);
        this.connectAckPacket = connectAckPacket;
    }

    public JmtpConnectException(String message, Throwable cause, ConnectAckPacket connectAckPacket) {
        super(message, cause);
        this.connectAckPacket = connectAckPacket;
    }

    public JmtpConnectException(Throwable cause, ConnectAckPacket connectAckPacket) {
        super(cause);
        this.connectAckPacket = connectAckPacket;
    }

    public ConnectAckPacket getConnectAckPacket() {
        return connectAckPacket;
    }
}
