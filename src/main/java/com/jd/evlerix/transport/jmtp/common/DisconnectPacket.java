/*
 * Contract for a disconnect packet carrying a code, a message and a redirect URL.
 */
package com.jd.evlerix.transport.jmtp.common;

import com.jd.evlerix.transport.jmtp.JmtpPacket;

/**
 * 断开链接数据包
 */
public interface DisconnectPacket<T extends DisconnectPacket<T>> extends JmtpPacket<T> {

    int getCode();

    String getMessage();

    String getRedirectUrl();

}
