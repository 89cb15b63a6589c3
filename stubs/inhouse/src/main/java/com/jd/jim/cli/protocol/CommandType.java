/** Stand-in for the in-house JIMDB 2.x client library: the kinds of command. Only what the stand-in client executes. */
package com.jd.jim.cli.protocol;

public enum CommandType {
    GET,
    SET,
    DEL,
    EXISTS,
    INCR
}
