package com.jd.evlerix.it.metric;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.metric.TaggedReportValue;
import com.jd.evlerix.profiler.common.metric.entry.TaggedMetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.metric.MetricMultiReportSupplier;
import com.jd.evlerix.profiler.metric.MetricTagFeature;
import com.jd.evlerix.profiler.metric.MultiReportMetric;
import com.jd.evlerix.profiler.metric.SimpleMetricTagPlan;
import com.jd.evlerix.profiler.metric.TaggedCounter;
import com.jd.evlerix.profiler.metric.TaggedHistogram;
import com.jd.evlerix.profiler.utils.NamedIntIdHolder;
import org.junit.Test;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;

/**
 * The tag-feature cap of the tagged metrics: past the limit, new features count under the default
 * feature; and the data type the reporters sort by is the one the entries carry.
 */
public class TaggedMetricIT {

    private static final SimpleMetricTagPlan PLAN = SimpleMetricTagPlan.create("op");
    private static final String[] FEATURES = {"a", "b", "c", "d", "other"};
    private static final String EXPECTED = "{op=a=1, op=other=4}";

    @Test
    public void counterFoldsFeaturesPastTheCapIntoTheDefault() {
        TaggedCounter counter = new TaggedCounter("it.counter", PLAN.getFeature("other"));
        assertEquals(EXPECTED, report(counter, counter::setFeatureUpperLimit, f -> counter.getSink(f).inc()));
    }

    @Test
    public void histogramFoldsFeaturesPastTheCapIntoTheDefault() {
        TaggedHistogram histogram = new TaggedHistogram("it.histogram", PLAN.getFeature("other"));
        assertEquals(EXPECTED, report(histogram, histogram::setFeatureUpperLimit,
                f -> histogram.getSink(f).push(3, TimeUnit.MILLISECONDS, false)));
    }

    /** Records one sample per feature with a cap of 1 and returns the reported count per feature. */
    private static <M extends MultiReportMetric<M>> String report(M metric, Consumer<Integer> limit, Consumer<MetricTagFeature> sample) {
        limit.accept(1);
        MetricMultiReportSupplier<M> supplier = metric.createReportSupplier(NamedIntIdHolder.of(metric.key(), 7), 1000);
        for (String feature : FEATURES) {
            sample.accept(PLAN.getFeature(feature));
        }
        Map<String, Long> counts = new TreeMap<>();
        for (MetricReportEntry entry : supplier.get(5000, 30)) {
            assertEquals(metric.dataType(), entry.getDataType());
            for (TaggedReportValue<?> value : ((TaggedMetricReportEntry<?>) entry).getValue()) {
                Pair<String, String> tag = value.getTags().get(0);
                Object v = value.getValue();
                long n = v instanceof Map ? ((Map<?, ? extends Number>) v).values().stream().mapToLong(Number::longValue).sum() : (Long) v;
                counts.put(tag.getKey() + "=" + tag.getValue(), n);
            }
        }
        return counts.toString();
    }
}
