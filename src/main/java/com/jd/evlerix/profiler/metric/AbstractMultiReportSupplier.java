/*
 * Base for suppliers that emit many entries per report. get returns an empty list when the time
 * window says not to report yet. Otherwise it delegates to createReportEntry with the caller's
 * limit.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;

import java.util.Collection;
import java.util.Collections;

public abstract class AbstractMultiReportSupplier<T extends MultiReportMetric<T>> extends AbstractTimeWindowReportSupplier<T>
    implements MetricMultiReportSupplier<T> {

  protected AbstractMultiReportSupplier(long intervalMillis, T metric) {
    super(intervalMillis, metric);
  }

  @Override
  public Collection<MetricReportEntry> get(long time, int limit) {
    if (!shouldReport(time)) {
      return Collections.emptyList();
    }

    return createReportEntry(limit);
  }

  /**
   * Subclasses must respect limit as the cap on how many entries a single report returns.
   */
  protected abstract Collection<MetricReportEntry> createReportEntry(int limit);
}
