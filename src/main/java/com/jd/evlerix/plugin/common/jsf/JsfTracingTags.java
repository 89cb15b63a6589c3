/*
 * Tag key under which the JSF alias is recorded on tracing spans.
 */
package com.jd.evlerix.plugin.common.jsf;

public class JsfTracingTags {

    public static final String ALIAS = "ALIAS";

}
