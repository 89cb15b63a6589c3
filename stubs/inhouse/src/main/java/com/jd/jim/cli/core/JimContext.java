/** Stand-in for the in-house JIMDB 2.x client library: the context a client is built with. Only what the evlerix plug-ins call. */
package com.jd.jim.cli.core;

import com.jd.jim.cli.UserParam;

public class JimContext {

    private final UserParam userParam;

    public JimContext(UserParam userParam) {
        this.userParam = userParam;
    }

    public UserParam getUserParam() {
        return userParam;
    }
}
