/** Stand-in for the in-house JIMDB 2.x client library: the reply of a command. Only what the evlerix plug-ins call. */
package com.jd.jim.cli.protocol;

/**
 * A command's reply, or its error message.
 */
public class CommandOutput {

    private volatile Object value;
    private volatile String error;

    public Object get() {
        return value;
    }

    public void set(Object value) {
        this.value = value;
    }

    public boolean hasError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
