/*
 * Enumerates command outcomes, each paired with a fixed int code that getCode returns.
 */
package com.jd.evlerix.profiler.common.command;

public enum CommandResultCode {

	SUCCEED(200),
    UNSUPPORTED_COMMAND(400),
    EXECUTE_ERROR(500);

    private final int code;

    private CommandResultCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
