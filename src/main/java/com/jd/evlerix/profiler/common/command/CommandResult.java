package com.jd.evlerix.profiler.common.command;

/**
 * Outcome of a remote command, sent back in the COMMAND_ACK: a CommandResultCode value, an
 * optional message and an optional payload.
 */
public class CommandResult {

    public static CommandResult success(byte[] data) {
        return new CommandResult(CommandResultCode.SUCCEED.getCode(), null, data);
    }

    public static CommandResult fault(int code, String message) {
        return new CommandResult(code, message, null);
    }

    private final int code;

    private final String message;

    private final byte[] data;

    private CommandResult(int code, String message, byte[] data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public byte[] getData() {
        return data;
    }
}
