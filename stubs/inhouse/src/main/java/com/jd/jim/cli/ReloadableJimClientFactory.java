/** Stand-in for the in-house JIMDB 1.x client library: the factory of cluster clients. Only what the evlerix plug-ins call. */
package com.jd.jim.cli;

/**
 * Hands out the {@link Cluster} client for its jim URL and config id; changing either makes the
 * next {@link #getClient()} build a new client.
 */
public class ReloadableJimClientFactory {

    private String configId;
    private String jimUrl;
    private Cluster client;

    public synchronized void setConfigId(String configId) {
        if (configId == null ? this.configId != null : !configId.equals(this.configId)) {
            this.configId = configId;
            this.client = null;
        }
    }

    public synchronized void setJimUrl(String jimUrl) {
        if (jimUrl == null ? this.jimUrl != null : !jimUrl.equals(this.jimUrl)) {
            this.jimUrl = jimUrl;
            this.client = null;
        }
    }

    /**
     * Throws IllegalStateException while no jim URL is set.
     */
    public synchronized Cluster getClient() {
        if (jimUrl == null || jimUrl.trim().isEmpty()) {
            throw new IllegalStateException("jimUrl is not set");
        }
        if (client == null) {
            client = new Cluster();
        }
        return client;
    }
}
