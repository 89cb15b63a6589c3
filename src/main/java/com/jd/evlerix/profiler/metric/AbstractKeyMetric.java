/*
 * Base for metrics that report one value per interval under a string key, a type byte and a tag
 * list. Six nested kinds fix the dataType code and value type: Short 0, Int 1, Long 2, Float 3,
 * Double 4, Percentage 5. createReportSupplier builds a supplier through the subclass's
 * doCreateReportSupplier and records it in reportSuppliers, and the supplier's destroy removes it
 * again. Each supplier holds its own context from createSupplierContext and passes it to getValue
 * on every report.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.DoubleMetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.FloatMetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.IntMetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.LongMetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.PercentageMetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.ShortMetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.util.KeyHolder;
import com.jd.evlerix.profiler.utils.IntIdHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the concrete metric type itself, so suppliers and metric() are typed to that subclass
 * instead of the base class.
 */
public abstract class AbstractKeyMetric<C, T extends AbstractKeyMetric<C, T>> implements SingleReportMetric<T> {

  /**
   * ArrayList is not thread-safe, so every add and remove synchronizes on the list itself.
   */
  private final List<MetricReportSupplier<T>> reportSuppliers = new ArrayList<MetricReportSupplier<T>>();
  private final String key;
  private final byte type;
  /**
   * Not final because tags(...) swaps in a whole new list; suppliers read it at report time, not
   * at creation.
   */
  private List<Pair<String, String>> tags;

  public AbstractKeyMetric(KeyHolder<String> keyHolder, byte type, Pair<String, String>... tags) {
    // The key is copied once here; a later change inside the KeyHolder does not reach this metric.
    this(keyHolder.getKey(), type, tags);
  }

  public AbstractKeyMetric(String key, byte type, Pair<String, String>... tags) {
    this.key = key;
    this.type = type;
    this.tags = TagUtils.asSortedList(tags);
  }

  @Override
  public String key() {
    return key;
  }

  @Override
  public byte type() {
    return type;
  }

  @Override
  public List<Pair<String, String>> tags() {
    return tags;
  }

  @Override
  public void tags(Pair<String, String>... tags) {
    this.tags = TagUtils.asSortedList(tags);
  }

  /**
   * Called from a supplier's destroy; removes the first equal entry, and does nothing if the
   * supplier was never registered.
   */
  protected void removeReportSupplier(MetricReportSupplier<T> supplier) {
    synchronized (reportSuppliers) {
      reportSuppliers.remove(supplier);
    }
  }

  @Override
  public MetricSingleReportSupplier<T> createReportSupplier(IntIdHolder idHolder, long intervalMillis) {
    // The supplier is built outside the lock; only its registration is serialized.
    MetricSingleReportSupplier<T> reportSupplier = doCreateReportSupplier(idHolder, intervalMillis);
    synchronized (reportSuppliers) {
      reportSuppliers.add(reportSupplier);
    }
    return reportSupplier;
  }

  /**
   * Package-private, so only classes in this package, such as the nested kinds, can implement it.
   */
  abstract MetricSingleReportSupplier<T> doCreateReportSupplier(IntIdHolder idHolder, long intervalMillis);

  /**
   * Runs once per supplier when it is constructed; the default null is what getValue receives
   * unless a subclass overrides this.
   */
  protected C createSupplierContext() {
    return null;
  }

  @Override
  public String toString() {
    return "AbstractKeyMetric{" +
        "key='" + key + '\'' +
        ", type=" + type +
        ", tags=" + tags +
        '}';
  }

  public static abstract class Int<C> extends AbstractKeyMetric<C, Int<C>> {

    /**
     * Passes an empty tags array, giving a metric with no tags.
     */
    public Int(KeyHolder<String> keyHolder, byte type) {
      super(keyHolder, type);
    }

    public Int(KeyHolder<String> keyHolder, byte type, Pair<String, String>... tags) {
      super(keyHolder, type, tags);
    }

    @Override
    public byte dataType() {
      return 1;
    }

    @Override
    MetricSingleReportSupplier<Int<C>> doCreateReportSupplier(IntIdHolder idHolder, long intervalMillis) {
      return new AbstractTypedSupplier<Int<C>>(intervalMillis, idHolder, key(), this) {

        // This initializer runs during supplier construction, after the AbstractTypedSupplier
        // constructor, and calls the enclosing metric's hook.
        private C context = createSupplierContext();

        @Override
        protected MetricReportEntry createReportEntry() {
          // Until an id is assigned no entry is produced, and AbstractSingleReportSupplier.get
          // hands this null back to its caller.
          if (!idHolder.isAvailable()) {
            return null;
          }

          IntMetricReportEntry reportEntry = new IntMetricReportEntry();
          reportEntry.setId(idHolder.getId());
          reportEntry.setType(metric().type());
          // getValue is called fresh on every report with this supplier's context, so the metric
          // decides whether values are snapshots or accumulate.
          reportEntry.setValue(getValue(context));
          // Read from the metric at report time, so a tags(...) call shows up in the next entry of
          // every existing supplier.
          reportEntry.setTags(tags());
          reportEntry.setIntervalSec(intervalSec());
          return reportEntry;
        }
      };
    }

    public abstract int getValue(C context);
  }

  public static abstract class Long<C> extends AbstractKeyMetric<C, Long<C>> {

    public Long(KeyHolder<String> keyHolder, byte type, Pair<String, String>... tags) {
      super(keyHolder, type, tags);
    }

    @Override
    public byte dataType() {
      // Same pattern as Int but carries a long value under data type code 2.
      return 2;
    }

    @Override
    MetricSingleReportSupplier<Long<C>> doCreateReportSupplier(IntIdHolder idHolder, long intervalMillis) {
      return new AbstractTypedSupplier<Long<C>>(intervalMillis, idHolder, key(), this) {

        private C context = createSupplierContext();

        @Override
        protected MetricReportEntry createReportEntry() {
          if (!idHolder.isAvailable()) {
            return null;
          }

          LongMetricReportEntry reportEntry = new LongMetricReportEntry();
          reportEntry.setId(idHolder.getId());
          reportEntry.setType(metric().type());
          reportEntry.setValue(getValue(context));
          reportEntry.setTags(tags());
          reportEntry.setIntervalSec(intervalSec());
          return reportEntry;
        }
      };
    }

    public abstract long getValue(C context);
  }

  public static abstract class Float<C> extends AbstractKeyMetric<C, Float<C>> {

    public Float(KeyHolder<String> keyHolder, byte type, Pair<String, String>... tags) {
      super(keyHolder, type, tags);
    }

    @Override
    public byte dataType() {
      // Same pattern with a float value under code 3.
      return 3;
    }

    @Override
    MetricSingleReportSupplier<Float<C>> doCreateReportSupplier(IntIdHolder idHolder, long intervalMillis) {
      return new AbstractTypedSupplier<Float<C>>(intervalMillis, idHolder, key(), this) {

        private C context = createSupplierContext();

        @Override
        protected MetricReportEntry createReportEntry() {
          if (!idHolder.isAvailable()) {
            return null;
          }

          FloatMetricReportEntry reportEntry = new FloatMetricReportEntry();
          reportEntry.setId(idHolder.getId());
          reportEntry.setType(metric().type());
          reportEntry.setValue(getValue(context));
          reportEntry.setTags(tags());
          reportEntry.setIntervalSec(intervalSec());
          return reportEntry;
        }
      };
    }

    public abstract float getValue(C context);
  }

  /**
   * Uses a float value like Float but marks it with its own code 5 and a distinct entry class.
   */
  public static abstract class Percentage<C> extends AbstractKeyMetric<C, Percentage<C>> {

    public Percentage(KeyHolder<String> keyHolder, byte type, Pair<String, String>... tags) {
      super(keyHolder, type, tags);
    }

    @Override
    public byte dataType() {
      return 5;
    }

    @Override
    MetricSingleReportSupplier<Percentage<C>> doCreateReportSupplier(IntIdHolder idHolder, long intervalMillis) {
      return new AbstractTypedSupplier<Percentage<C>>(intervalMillis, idHolder, key(), this) {

        private C context = createSupplierContext();

        @Override
        protected MetricReportEntry createReportEntry() {
          if (!idHolder.isAvailable()) {
            return null;
          }

          PercentageMetricReportEntry  reportEntry = new PercentageMetricReportEntry ();
          reportEntry.setId(idHolder.getId());
          reportEntry.setType(metric().type());
          reportEntry.setValue(getValue(context));
          reportEntry.setTags(tags());
          reportEntry.setIntervalSec(intervalSec());
          return reportEntry;
        }
      };
    }

    public abstract float getValue(C context);
  }

  public static abstract class Double<C> extends AbstractKeyMetric<C, Double<C>> {

    public Double(KeyHolder<String> keyHolder, byte type, Pair<String, String>... tags) {
      super(keyHolder, type, tags);
    }

    @Override
    public byte dataType() {
      // Same pattern with a double value under code 4.
      return 4;
    }

    @Override
    MetricSingleReportSupplier<Double<C>> doCreateReportSupplier(IntIdHolder idHolder, long intervalMillis) {
      return new AbstractTypedSupplier<Double<C>>(intervalMillis, idHolder, key(), this) {

        private C context = createSupplierContext();

        @Override
        protected MetricReportEntry createReportEntry() {
          if (!idHolder.isAvailable()) {
            return null;
          }

          DoubleMetricReportEntry reportEntry = new DoubleMetricReportEntry();
          reportEntry.setId(idHolder.getId());
          reportEntry.setType(metric().type());
          reportEntry.setValue(getValue(context));
          reportEntry.setTags(tags());
          reportEntry.setIntervalSec(intervalSec());
          return reportEntry;
        }
      };
    }

    public abstract double getValue(C context);
  }

  public static abstract class Short<C> extends AbstractKeyMetric<C, Short<C>> {

    public Short(KeyHolder<String> keyHolder, byte type, Pair<String, String>... tags) {
      super(keyHolder, type, tags);
    }

    @Override
    public byte dataType() {
      // Same pattern with a short value under code 0.
      return 0;
    }

    @Override
    MetricSingleReportSupplier<Short<C>> doCreateReportSupplier(IntIdHolder idHolder, long intervalMillis) {
      return new AbstractTypedSupplier<Short<C>>(intervalMillis, idHolder, key(), this) {

        private C context = createSupplierContext();

        @Override
        protected MetricReportEntry createReportEntry() {
          if (!idHolder.isAvailable()) {
            return null;
          }

          ShortMetricReportEntry reportEntry = new ShortMetricReportEntry();
          reportEntry.setId(idHolder.getId());
          reportEntry.setType(metric().type());
          reportEntry.setValue(getValue(context));
          reportEntry.setTags(tags());
          reportEntry.setIntervalSec(intervalSec());
          return reportEntry;
        }
      };
    }

    public abstract short getValue(C context);
  }

  /**
   * Shared supplier base for the six kinds: it ties the time-window logic to a metric id holder
   * and unregisters itself from its metric on destroy.
   */
  private static abstract class AbstractTypedSupplier<T extends AbstractKeyMetric<?, T>> extends AbstractSingleReportSupplier<T> {

    protected final IntIdHolder idHolder;
    protected final String key;

    protected AbstractTypedSupplier(long intervalMillis, IntIdHolder idHolder, String key, T metric) {
      super(intervalMillis, metric);
      this.idHolder = idHolder;
      this.key = key;
    }

    @Override
    public int metricId() {
      // Reads the holder on every call, so an id assigned after construction is picked up.
      return idHolder.getId();
    }

    @Override
    public void destroy() {
      // After this the metric no longer references the supplier, and createReportSupplier must be
      // called again to resume reporting.
      metric().removeReportSupplier(this);
    }

    @Override
    public String toString() {
      return "MetricReportSupplier[id=" + idHolder +
          " key=" + metric().key() +
          " intervalMillis=" + intervalMillis() +
          "]";
    }
  }

}
