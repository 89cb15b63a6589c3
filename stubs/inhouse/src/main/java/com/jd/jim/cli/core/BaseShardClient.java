/** Stand-in for the in-house JIMDB 2.x client library: the client that executes commands. Only what the evlerix plug-ins call, plus what a command needs to run in-process. */
package com.jd.jim.cli.core;

import com.jd.jim.cli.MemoryStore;
import com.jd.jim.cli.protocol.CommandOutput;
import com.jd.jim.cli.protocol.JimCommand;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Executes {@link JimCommand}s against an in-memory data set, either on the calling thread or on
 * the given executor. A command's reply or error goes into its output, then the command is
 * completed.
 */
public class BaseShardClient {

    private final Executor executor;
    private final JimContext context;
    private final MemoryStore store = new MemoryStore();

    public BaseShardClient(Executor executor, JimContext context) {
        this.executor = executor;
        this.context = context;
    }

    /**
     * Returns the reply; an error reply is thrown as IllegalStateException.
     */
    public Object syncExecute(JimCommand command) {
        run(command);
        command.complete();
        CommandOutput output = command.getOutput();
        if (output.hasError()) {
            throw new IllegalStateException(output.getError());
        }
        return output.get();
    }

    /**
     * Returns the command's future, completed on the executor.
     */
    public CompletableFuture<Object> asyncExecute(JimCommand command) {
        executor.execute(() -> {
            run(command);
            command.complete();
        });
        return command.getFuture();
    }

    private void run(JimCommand command) {
        String[] args = command.getArgs();
        try {
            Object reply;
            switch (command.getType()) {
                case GET:
                    reply = store.get(args[0]);
                    break;
                case SET:
                    reply = store.set(args[0], args[1]);
                    break;
                case DEL:
                    reply = store.del(args);
                    break;
                case EXISTS:
                    reply = store.exists(args[0]);
                    break;
                case INCR:
                    reply = store.incr(args[0]);
                    break;
                default:
                    throw new IllegalStateException("ERR unknown command '" + command.getType() + "'");
            }
            command.getOutput().set(reply);
        } catch (RuntimeException e) {
            command.getOutput().setError(e.getMessage());
        }
    }
}
