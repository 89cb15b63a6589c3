/*
 * Base checked exception for JMTP protocol errors; the connect, decode and encode exceptions
 * extend it, so one catch covers all three.
 */
package com.jd.evlerix.transport.jmtp.exception;

/**
 * JMTP 协议过程中的异常的基类.
 */
public class JmtpException extends Exception {

    public JmtpException() {
    }

    public JmtpException(String message) {
        super(message);
    }

    public JmtpException(String message, Throwable cause) {
        super(message, cause);
    }

    public JmtpException(Throwable cause) {
        super(cause);
    }
}
