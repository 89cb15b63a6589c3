/*
 * Closes a channel once nothing has been read from it for the given number of seconds; the
 * write-idle and all-idle checks are off, and an accepted CONNECT swaps this handler for
 * JmtpServerStateHandler.
 */
package com.jd.evlerix.transport.jmtp.netty.server;

import java.util.concurrent.TimeUnit;

import evlerix.shade.io.netty.channel.ChannelHandlerContext;
import evlerix.shade.io.netty.handler.timeout.IdleStateEvent;
import evlerix.shade.io.netty.handler.timeout.IdleStateHandler;

public class ConnectTimeoutHandler extends IdleStateHandler {

    public ConnectTimeoutHandler(int timeoutSeconds) {
        super(timeoutSeconds, 0L, 0L, TimeUnit.SECONDS);
    }

    @Override
    protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) throws Exception {
        ctx.close();
    }
}
