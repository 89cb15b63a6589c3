/*
 * Immutable pair of provider alias and calling application name, attached to the provider span and
 * read back as metric tag values.
 */
package com.jd.evlerix.plugin.jsf1.interceptor;

public class Jsf1ServerInvokeContext {

    private final String targetAlias;
    private final String jsfAppName;

    public Jsf1ServerInvokeContext(String targetAlias, String jsfAppName) {
        this.targetAlias = targetAlias;
        this.jsfAppName = jsfAppName;
    }

    public String getTargetAlias() {
        return targetAlias;
    }

    public String getJsfAppName() {
        return jsfAppName;
    }
}
