/** Stand-in for the in-house JIMDB 2.x client library: connection parameters naming a cluster by jim URL and config id. Only what the evlerix plug-ins call. */
package com.jd.jim.cli;

public class DefaultUserParam implements UserParam {

    private String configId;
    private String jimUrl;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getJimUrl() {
        return jimUrl;
    }

    public void setJimUrl(String jimUrl) {
        this.jimUrl = jimUrl;
    }
}
