/** Stand-in for the in-house JIMDB 2.x client library: a command with its arguments, output and completion. Only what the evlerix plug-ins call, plus what a command needs to run in-process. */
package com.jd.jim.cli.protocol;

import java.util.concurrent.CompletableFuture;

/**
 * One command. Once executed, {@link #complete()} completes its future with the output's reply,
 * or exceptionally with the output's error.
 */
public class JimCommand {

    private final CommandType type;
    private final String[] args;
    private final CommandOutput output = new CommandOutput();
    private final CompletableFuture<Object> future = new CompletableFuture<Object>();

    public JimCommand(CommandType type, String... args) {
        this.type = type;
        this.args = args;
    }

    public CommandType getType() {
        return type;
    }

    public String[] getArgs() {
        return args;
    }

    public CommandOutput getOutput() {
        return output;
    }

    public CompletableFuture<Object> getFuture() {
        return future;
    }

    public void complete() {
        if (output.hasError()) {
            future.completeExceptionally(new IllegalStateException(output.getError()));
        } else {
            future.complete(output.get());
        }
    }
}
