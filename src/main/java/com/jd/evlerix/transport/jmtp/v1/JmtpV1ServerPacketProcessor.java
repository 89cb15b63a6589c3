/*
 * Base for v1 server-side processors; it fixes only the protocol definition to the v1 singleton
 * and leaves packet handling to subclasses.
 */
package com.jd.evlerix.transport.jmtp.v1;

import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.JmtpServerPacketProcessor;

public abstract class JmtpV1ServerPacketProcessor implements JmtpServerPacketProcessor {

    @Override
    public JmtpProtocolDefine protocolDefine() {
        return JmtpV1ProtocolDefine.INSTANCE;
    }
}
