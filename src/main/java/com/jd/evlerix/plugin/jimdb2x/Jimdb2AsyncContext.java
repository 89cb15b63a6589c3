/*
 * Carries the cluster URL, config id and submit time of one asynchronous command from the point it
 * is issued to the point its completion is traced.
 */
package com.jd.evlerix.plugin.jimdb2x;

import com.jd.evlerix.plugin.common.BaseAsyncContext;

public class Jimdb2AsyncContext extends BaseAsyncContext {

    public static final Jimdb2AsyncContext NOOP = new Jimdb2AsyncContext(null, null, 0L);

    private String  jimUrl;
    private String configId;

    public Jimdb2AsyncContext(String jimUrl, String configId, Long startNano) {
        this.jimUrl = jimUrl;
        this.configId = configId;
        super.setStartNano(startNano);
    }

    public String getJimUrl() {
        return jimUrl;
    }

    public String getConfigId() {
        return configId;
    }
}
