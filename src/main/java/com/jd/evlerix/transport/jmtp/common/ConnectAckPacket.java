/*
 * Contract for the reply to a connect request: result code, message, retry delay in seconds and a
 * redirect URL.
 */
package com.jd.evlerix.transport.jmtp.common;

import com.jd.evlerix.transport.jmtp.JmtpPacket;

/**
 * 链接确认
 */
public interface ConnectAckPacket<T extends ConnectAckPacket<T>> extends JmtpPacket<T> {

    int getCode();

    String getMessage();

    int getRetrySeconds();

    String getRedirectUrl();

}
