/** Stand-in for the in-house JMQ message queue library: the callback of an async send. Only what the evlerix plug-ins call. */
package com.jd.jmq.client.producer;

import com.jd.jmq.common.network.command.Command;
import com.jd.jmq.common.network.command.PutMessage;

/**
 * Told how an async send ended: {@code success} with the acknowledgement, or {@code execption}
 * with the failure.
 */
public interface AsyncSendCallback {

    void success(PutMessage putMessage, Command response);

    void execption(PutMessage putMessage, Throwable cause);
}
