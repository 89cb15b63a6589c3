/*
 * Server lifecycle whose start and stop each return a Future of the server.
 */
package com.jd.evlerix.transport.jmtp;

import com.jd.evlerix.transport.jmtp.utils.Future;

public interface JmtpServer {

    Future<JmtpServer> start();

    Future<JmtpServer> stop();
}
