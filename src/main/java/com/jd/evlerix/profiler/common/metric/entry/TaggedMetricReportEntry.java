/*
 * Metric report entry whose value is a list of tagged report values of T.
 */
package com.jd.evlerix.profiler.common.metric.entry;

import com.jd.evlerix.profiler.common.metric.TaggedReportValue;

import java.util.List;

public class TaggedMetricReportEntry<T> extends ObjectMetricReportEntry<List<TaggedReportValue<T>>> {

}
