/*
 * String constants for the JSF plugins: the default and unknown alias names, the unknown app name
 * and the app-id check header key.
 */
package com.jd.evlerix.plugin.common.jsf;

public class JsfConsts {
    public static final String DEFAULT_ALIAS = "default";
    public static final String UNKNOWN_ALIAS = "unknown";
    public static final String UNKNOWN_APP_NAME = "unknown";
    public static final String JSF_APP_ID_CHECK_HEADER = "ck_appId";

}
