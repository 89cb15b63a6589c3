/*
 * Checked exception whose getMessage returns the text kept in its own msg field.
 */
package com.jd.evlerix.profiler.exception;

public class CrucialException extends Exception {
    private String msg;

    public CrucialException(String msg) {
        this.msg = msg;
    }

    @Override
    public String getMessage() {
        return msg;
    }
}
