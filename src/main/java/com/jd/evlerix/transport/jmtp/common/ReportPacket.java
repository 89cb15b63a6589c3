/*
 * Contract for a report packet: packet id, report type, serialization type, payload, and flags for
 * high QoS and a specific serialization.
 */
package com.jd.evlerix.transport.jmtp.common;

import com.jd.evlerix.transport.jmtp.JmtpPacket;

/**
 * 上报数据包
 */
public interface ReportPacket<T extends ReportPacket<T>> extends JmtpPacket<T> {

    byte[] getPacketId();

    short getReportType();

    short getSerializeType();

    byte[] getPayload();

    boolean isHighQos();

    boolean isSpecificSerialize();
}
