/*
 * Base class for v1 packets, defaulting to no acknowledgement; subclasses that need one override
 * hasAck.
 */
package com.jd.evlerix.transport.jmtp.v1.packet;

import com.jd.evlerix.transport.jmtp.JmtpPacket;

/**
 * <p>
 * 提供JMTP v1报文模型的抽象基类
 * </p>
 *
 */
public abstract class AbstractPacket<T extends AbstractPacket<T>> implements JmtpPacket<T> {


    @Override
    public boolean hasAck() {
        return false;
    }

}
