/*
 * Int result codes for a connection acknowledgement, zero meaning success.
 */
package com.jd.evlerix.profiler.common.constants;

public class ConnectAckCodes {

	// 成功。
	public static final int SUCCESS = 0;
	// 服务器错误。
	public static final int SERVER_ERROR = 1;
	// 服务器反馈敬请稍候重试。
	public static final int SERVER_BUSY = 2;
}
