/*
 * Fixed tag names for metrics, each constant mapping a descriptive Java name to the short
 * upper-case code used as the tag string.
 */
package com.jd.evlerix.profiler.common.constants;

public class MetricTags {
	
	public static final String METRIC_ID = "MID";
	public static final String METRIC_TYPE = "MT";
	public static final String METRIC_DATA_TYPE = "MDT";
	public static final String APP_ID = "APP";
	public static final String INSTANCE_ID = "INST";
	
	public static final String GROUP_BY = "GBY";
	public static final String UPSTREAM_APP = "USAPP";
	public static final String UPSTREAM_OPERATION = "USOP";
	public static final String THIRD_PART_OPERATION = "TPOP";
	
	public static final String DB_URL = "DBURL";
	public static final String INTERVAL_SEC = "IVS";
	
	public static final String RESOURCE = "RES";
	public static final String SUB_KEY = "SUB";
	public static final String COMPONENT_ID = "CID";
}
