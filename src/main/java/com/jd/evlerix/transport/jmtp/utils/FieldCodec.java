/*
 * Converts one typed value to and from the raw bytes of a length-prefixed field.
 */
package com.jd.evlerix.transport.jmtp.utils;

import com.jd.evlerix.transport.jmtp.exception.JmtpDecodeException;
import com.jd.evlerix.transport.jmtp.exception.JmtpEncodeException;

public interface FieldCodec<T> {
    byte[] encode(T obj) throws JmtpEncodeException;

    T decode(byte[] bytes) throws JmtpDecodeException;
}
