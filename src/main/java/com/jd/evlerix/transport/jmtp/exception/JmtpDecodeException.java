/*
 * Checked exception for errors while decoding a JMTP packet; JmtpPacketDecoder closes the channel
 * when it sees one, directly or as the cause.
 */
package com.jd.evlerix.transport.jmtp.exception;

/**
 * 当 JMTP 数据报文解码的过程出现错误时抛出此异常.
 */
public class JmtpDecodeException extends JmtpException {

    public JmtpDecodeException() {
    }

    public JmtpDecodeException(String message) {
        super(message);
    }

    public JmtpDecodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public JmtpDecodeException(Throwable cause) {
        super(cause);
    }
}
