/*
 * Tag keys attached to JSF metrics, for the alias and the forwarding app.
 */
package com.jd.evlerix.plugin.common.jsf;

public class JsfMetricTags {

    public static final String ALIAS = "ALIAS";
    public static final String JSF_FORWARD_APP = "FAPP";

}
