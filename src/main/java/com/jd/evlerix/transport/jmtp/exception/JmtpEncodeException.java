/*
 * Checked exception for errors while encoding a JMTP packet; its four constructors only pass
 * message and cause through to JmtpException.
 */
package com.jd.evlerix.transport.jmtp.exception;

/**
 * 当 JMTP 数据报文编码的过程出现错误时抛出此异常.
 */
public class JmtpEncodeException extends JmtpException {

    public JmtpEncodeException() {
    }

    public JmtpEncodeException(String message) {
        super(message);
    }

    public JmtpEncodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public JmtpEncodeException(Throwable cause) {
        super(cause);
    }
}
