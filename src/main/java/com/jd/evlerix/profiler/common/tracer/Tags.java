/*
 * Defines the string keys used for span tags and a few placeholder tokens. Several keys are
 * abbreviated, for example "un" for user name, "dn" for database name and "tn" for thread name.
 * Each value is a plain constant, so stored tags are matched by these exact strings.
 */
package com.jd.evlerix.profiler.common.tracer;

public class Tags {
    public static final String USER_NAME = "un";
    public static final String DB_NAME = "dn";
    public static final String URL = "url";
    public static final String PATH = "path";
    public static final String METHOD = "method";
    public static final String HOST = "host";
    public static final String SQL = "sql";
    public static final String TYPE = "type";
    public static final String REQUEST = "request";


    // for es
    public static final String CLUSTER_NAME = "cn";
    /**
     * "cn" and "an" are abbreviations; "indices" is written in full.
     */
    public static final String ACTION_NAME = "an";
    public static final String INDICES = "indices";


    public static final String CODE = "code";
    public static final String VERSION = "version";
    public static final String CONFIG = "config";
    public static final String THREAD_NAME ="tn";
    public static final String OVERFLOW_SPANS = "overflow_spans";

    /**
     * These two keys start with "@", which sets them apart from the plain keys above.
     */
    public static final String FQON = "@FQON";
    public static final String IP = "@IP";


    /**
     * Literal tokens in angle brackets rather than tag keys.
     */
    public static final String OPERATION_NAME_PLACEHOLDER = "<ON>";
    public static final String IP_PLACEHOLDER = "<IP>";

}
