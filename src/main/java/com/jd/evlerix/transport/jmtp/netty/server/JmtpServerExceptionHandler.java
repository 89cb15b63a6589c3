/*
 * Catches any exception that reaches it, logs the remote address and cause at debug level only,
 * and always closes the channel.
 */
package com.jd.evlerix.transport.jmtp.netty.server;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;

import evlerix.shade.io.netty.channel.ChannelHandlerContext;
import evlerix.shade.io.netty.channel.ChannelInboundHandlerAdapter;

public class JmtpServerExceptionHandler extends ChannelInboundHandlerAdapter{

    private static final Logger LOGGER = LoggerFactory.getLogger(JmtpServerExceptionHandler.class);

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Channel: {}'s pipeline throw a exception, channel will be close", ctx.channel().remoteAddress(), cause);
        }
        ctx.close();
    }
}
