/*
 * Reports a sampled number rather than an accumulated one: each report calls the ValueExtractor
 * and sends whatever it returns at that moment. The constructor maps the boxed class T to a
 * dataType code and a matching entry factory, and classes outside the five handled ones are
 * reported as double. Suppliers keep no value of their own, so any number of them can sample the
 * same gauge. A null value, an unavailable id or an exception from the extractor produces no
 * entry.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.DoubleMetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.FloatMetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.IntMetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.LongMetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.ShortMetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.utils.IntIdHolder;

import java.util.List;

public class Gauges<T extends Number> implements SingleReportMetric<Gauges<T>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Gauges.class);

    /**
     * Called once for each report of each supplier, on the reporting thread.
     */
    private final ValueExtractor<T> valueExtractor;
    private final ReportEntryFactory reportEntryFactory;

    public Gauges(Class<T> type, ValueExtractor<T> valueExtractor, String key) {
        this.valueExtractor = valueExtractor;
        this.key = key;
        // The class decides the wire form. For example, Integer.class sets dataType 1 and builds
        // an IntMetricReportEntry from value.intValue().
        if (type.equals(Short.class)) {
            dataType = 0;
            reportEntryFactory = ShortReportEntryFactory.INSTANCE;
        } else if (type.equals(Integer.class)) {
            dataType = 1;
            reportEntryFactory = IntegerReportEntryFactory.INSTANCE;
        } else if (type.equals(Long.class)) {
            dataType = 2;
            reportEntryFactory = LongReportEntryFactory.INSTANCE;
        } else if (type.equals(Float.class)) {
            dataType = 3;
            reportEntryFactory = FloatReportEntryFactory.INSTANCE;
        } else if (type.equals(Double.class)) {
            dataType = 4;
            reportEntryFactory = DoubleReportEntryFactory.INSTANCE;
        } else {
            // Any other Number subclass, such as BigDecimal, gets dataType 4 and is sent through
            // doubleValue(), which can lose precision for large or exact values.
            dataType = 4;
            reportEntryFactory = DoubleReportEntryFactory.INSTANCE;
        }
    }

    @Override
    public byte type() {
        return 4;
    }

    private final String key;
    /**
     * Suppliers read this field each time they report, so unlike Counter, a later tags(...) call
     * applies to suppliers that already exist.
     */
    private List<Pair<String, String>> tags;
    /**
     * Set only in the constructor, and always in step with reportEntryFactory.
     */
    private byte dataType;

    @Override
    public List<Pair<String, String>> tags() {
        return tags;
    }

    @Override
    public void tags(Pair<String, String>... tags) {
        this.tags = TagUtils.asSortedList(tags);
    }

    @Override
    public byte dataType() {
        return dataType;
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public String toString() {
        return "Gauges{" +
                "key='" + key + '\'' +
                ", tags=" + tags +
                ", dataType=" + dataType +
                '}';
    }

    @Override
    public MetricSingleReportSupplier<Gauges<T>> createReportSupplier(final IntIdHolder idHolder, long intervalMillis) {
        // The supplier holds only the id holder, and destroy has nothing to unregister because the
        // gauge keeps no list of suppliers.
        return new AbstractSingleReportSupplier<Gauges<T>>(intervalMillis, this) {
            @Override
            protected MetricReportEntry createReportEntry() {
                if (!idHolder.isAvailable()) {
                    return null;
                }
                try {
                    T value = Gauges.this.valueExtractor.getValue();
                    // An extractor can return null to skip a report; nothing is sent for that
                    // window.
                    if (value == null) {
                        return null;
                    }
                    // The factory sets the id, type 4 and the value converted to the chosen
                    // primitive; tags and interval are added here.
                    MetricReportEntry reportEntry = Gauges.this.reportEntryFactory.create(idHolder.getId(), value);
                    reportEntry.setTags(Gauges.this.tags);
                    reportEntry.setIntervalSec(intervalSec());
                    return reportEntry;

                } catch (Exception e) {
                    LOGGER.warn("report Gauges value error.", e);
                    return null;
                }
            }

            @Override
            public int metricId() {
                return idHolder.getId();
            }

            @Override
            public void destroy() {

            }

            @Override
            public String toString() {
                return "GaugesSupplier[" +
                        "id=" + idHolder +
                        " key=" + Gauges.this.key +
                        " tags=" + Gauges.this.tags +
                        " intervalMillis=" + intervalMillis() +
                        ']';
            }
        };
    }

    /**
     * Supplies the current value; it is called for each report of each supplier, so it should
     * return quickly.
     */
    public static interface ValueExtractor<T extends Number> {
        T getValue();
    }

    /**
     * Builds a typed report entry from the id and a Number; each implementation converts with the
     * matching xxxValue() and stamps type 4.
     */
    static interface ReportEntryFactory {
        MetricReportEntry create(int id, Number value);
    }

    private static class ShortReportEntryFactory implements ReportEntryFactory {
        private static final ShortReportEntryFactory INSTANCE = new ShortReportEntryFactory();

        @Override
        public MetricReportEntry create(int id, Number value) {
            ShortMetricReportEntry entry = new ShortMetricReportEntry();
            entry.setId(id);
            entry.setType((byte) 4);
            // shortValue narrows; because the constructor picks this factory only for Short, the
            // value is already a Short here and nothing is lost.
            entry.setValue(value.shortValue());
            return entry;
        }
    }

    private static class IntegerReportEntryFactory implements ReportEntryFactory {
        private static final IntegerReportEntryFactory INSTANCE = new IntegerReportEntryFactory();

        @Override
        public MetricReportEntry create(int id, Number value) {
            IntMetricReportEntry entry = new IntMetricReportEntry();
            entry.setId(id);
            entry.setType((byte) 4);
            entry.setValue(value.intValue());
            return entry;
        }
    }

    private static class LongReportEntryFactory implements ReportEntryFactory {
        private static final LongReportEntryFactory INSTANCE = new LongReportEntryFactory();

        @Override
        public MetricReportEntry create(int id, Number value) {
            LongMetricReportEntry entry = new LongMetricReportEntry();
            entry.setId(id);
            entry.setType((byte) 4);
            entry.setValue(value.longValue());
            return entry;
        }
    }

    private static class FloatReportEntryFactory implements ReportEntryFactory {
        private static final FloatReportEntryFactory INSTANCE = new FloatReportEntryFactory();

        @Override
        public MetricReportEntry create(int id, Number value) {
            FloatMetricReportEntry entry = new FloatMetricReportEntry();
            entry.setId(id);
            entry.setType((byte) 4);
            entry.setValue(value.floatValue());
            return entry;
        }
    }

    private static class DoubleReportEntryFactory implements ReportEntryFactory {
        private static final DoubleReportEntryFactory INSTANCE = new DoubleReportEntryFactory();

        @Override
        public MetricReportEntry create(int id, Number value) {
            DoubleMetricReportEntry entry = new DoubleMetricReportEntry();
            entry.setId(id);
            entry.setType((byte) 4);
            entry.setValue(value.doubleValue());
            return entry;
        }
    }
}
