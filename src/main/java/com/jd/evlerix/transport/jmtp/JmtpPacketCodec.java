/*
 * Converts one packet type to and from bytes. Decoding receives the already-read header byte and
 * the remaining stream, while encoding yields the header byte and the body separately.
 */
package com.jd.evlerix.transport.jmtp;

import com.jd.evlerix.transport.jmtp.exception.JmtpDecodeException;
import com.jd.evlerix.transport.jmtp.exception.JmtpEncodeException;

import java.io.InputStream;

public interface JmtpPacketCodec<T extends JmtpPacket<T>> {

    byte getFixedHeader(T packet);

    T decode(byte header, InputStream inputStream) throws JmtpDecodeException;

    byte[] encodeBody(T packet) throws JmtpEncodeException;
}
