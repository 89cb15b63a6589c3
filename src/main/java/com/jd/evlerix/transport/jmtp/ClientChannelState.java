package com.jd.evlerix.transport.jmtp;

/**
 * Client channel state.
 *
 */
public enum ClientChannelState {

    /**
     * 连接中
     */
    CONNECTING,

    /**
     * 连接成功
     */
    SUCCEED,

    /**
     * 连接失败：远端拒绝客户端连接
     */
    CONNECT_ACK_REJECTED,

    /**
     * 连接失败：远端关闭心跳
     */
    SERVER_DISCONNECTED,

    /**
     * 连接异常
     */
    CONNECT_FAULT,

    /**
     * 未连接
     */
    CHANNEL_CLOSED,

    /**
     * 连接中断中
     */
    CLIENT_DISCONNECTING,

    /**
     * 连接中断成功
     */
    CLIENT_DISCONNECTED

}
