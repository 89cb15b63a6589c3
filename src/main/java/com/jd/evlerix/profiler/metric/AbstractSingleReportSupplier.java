/*
 * Single-entry counterpart: get returns null outside the reporting window and otherwise builds one
 * entry through createReportEntry.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;

public abstract class AbstractSingleReportSupplier<T extends SingleReportMetric<T>> extends AbstractTimeWindowReportSupplier<T> implements MetricSingleReportSupplier<T> {

  protected AbstractSingleReportSupplier(long intervalMillis, T metric) {
    super(intervalMillis, metric);
  }

  @Override
  public MetricReportEntry get(long time) {
    if (!shouldReport(time)) {
      return null;
    }

    return createReportEntry();
  }

  /**
   * May itself return null, for example when the metric id is not yet available.
   */
  protected abstract MetricReportEntry createReportEntry();
}
