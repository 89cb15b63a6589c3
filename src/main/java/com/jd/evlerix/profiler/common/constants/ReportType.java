/*
 * Short codes naming each category of reported data, from traces through second-level metrics.
 */
package com.jd.evlerix.profiler.common.constants;

/**
 * 监控上报数据的类型。
 * 
 */
public class ReportType {

	public static final short TRACE = 1;
	public static final short METRIC = 2;
	public static final short ALARM = 3;
	public static final short APP_RUNTIME_INFO = 4;
	public static final short SNAPSHOT = 5;
	public static final short SECONDS_METRIC = 6;
}
