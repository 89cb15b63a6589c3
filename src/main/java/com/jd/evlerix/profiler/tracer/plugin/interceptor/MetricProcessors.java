/*
 * Turns finished tracing spans into latency histograms held in a MetricRegistry. NOOP discards
 * spans, DefaultMetricProcessor keeps one histogram per operation name, and the abstract
 * dynamic-tag processor keys a TaggedHistogram by an id holder and then picks a sink inside it
 * from a tag feature built for each span. Histograms are created lazily: a per-processor SmartMap
 * is asked for the key and handed a factory that creates or fetches the metric in the registry
 * with the static tags. Subclasses of the dynamic-tag processor supply the id holder, the tag plan
 * and the per-span feature, and a null from either per-span hook drops the span.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

import com.jd.evlerix.profiler.common.metric.MetricTagResource;
import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.metric.Histogram;
import com.jd.evlerix.profiler.metric.HistogramSink;
import com.jd.evlerix.profiler.metric.MetricFactory;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.metric.MetricTagFeature;
import com.jd.evlerix.profiler.metric.SimpleMetricTagPlan;
import com.jd.evlerix.profiler.metric.TaggedHistogram;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.IdGenerateService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.ThirdPartActionContext;
import com.jd.evlerix.profiler.tracer.context.TracingContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpanContext;
import com.jd.evlerix.profiler.utils.ComputingMap;
import com.jd.evlerix.profiler.utils.IntIdHolder;
import com.jd.evlerix.profiler.utils.SmartKey;
import com.jd.evlerix.profiler.utils.SmartMap;

import java.util.concurrent.TimeUnit;

public class MetricProcessors {

    /**
     * Shared processor that ignores every span, for when no metrics should be recorded.
     */
    public static final MetricProcessor NOOP = new MetricProcessor() {
        @Override
        public void processMetric(TracingContext tracingContext, TracingSpanContext spanContext) {

        }
    };

    /**
     * Records each span's elapsed time and error flag under a histogram named by the span's
     * operation name.
     */
    public static class DefaultMetricProcessor implements MetricProcessor {
        /**
         * Per-processor cache from operation name to histogram, filled through the factory below
         * so the registry is consulted only when a name is absent here.
         */
        private final ComputingMap<String, Histogram> taggedHistogramMap;
        private final ComputingMap.ValueFactory<String, Histogram> taggedHistogramValueFactory;


        public DefaultMetricProcessor(final MetricRegistry metricRegistry, final MetricTagResource staticTagResource) {
            taggedHistogramMap = new SmartMap<String, Histogram>();
            // Asks the registry for the histogram under this key, creating it with
            // Histogram.FACTORY and the static tags if the registry lacks it.
            taggedHistogramValueFactory = new ComputingMap.ValueFactory<String, Histogram>() {
                @Override
                public Histogram create(String key) {
                    return metricRegistry.createIfAbsent(key, Histogram.FACTORY, staticTagResource.getMetricTags());
                }
            };
        }

        @Override
        public void processMetric(TracingContext tracingContext, TracingSpanContext spanContext) {
            // An operation name seen before reuses its histogram; a new one goes through the
            // factory, and a null result means the span is not recorded.
            Histogram histogram = taggedHistogramMap.createIfAbsent(spanContext.getOperationName(), taggedHistogramValueFactory);
            if (histogram != null) {
                // The elapsed time is read as nanoseconds and the span's error flag is recorded
                // alongside it.
                histogram.push(spanContext.getElapsedTime(), TimeUnit.NANOSECONDS, spanContext.isHasError());
            }
        }
    }

    /**
     * Template for processors that split one histogram into sinks by span-dependent tag values.
     * The constructor asks the subclass for its tag plan, builds a default feature of "0" values
     * from it, and prepares a factory that creates each TaggedHistogram in the registry.
     */
    public static abstract class AbstractDynamicTagMetricProcessor implements MetricProcessor {
        private final ComputingMap<IntIdHolder, TaggedHistogram> taggedHistogramMap;
        private final ComputingMap.ValueFactory<IntIdHolder, TaggedHistogram> taggedHistogramFactory;
        private final SimpleMetricTagPlan dynamicTagPlan;
        private final MetricTagFeature defaultTagFeature;


        public AbstractDynamicTagMetricProcessor(final MetricRegistry metricRegistry, final ProfilerContext profilerContext, final MetricTagResource staticTagResource) {
            final ConfigurationService configurationService = profilerContext.getService(ConfigurationService.class);
            taggedHistogramMap = new SmartMap<IntIdHolder, TaggedHistogram>();
            // initDynamicTagPlan is called from this constructor, so an override runs before the
            // subclass's own constructor body and must not read subclass fields;
            // UpstreamTagMetricProcessor sets idGenerateService only after super returns.
            this.dynamicTagPlan = initDynamicTagPlan();
            // Must follow the tag plan assignment, because initDefaultFeature sizes its value
            // array from dynamicTagPlan.
            this.defaultTagFeature = initDefaultFeature();
            // Builds one TaggedHistogram per metric id holder through the registry; the default
            // tag feature and the static tags go to each new histogram.
            taggedHistogramFactory = new ComputingMap.ValueFactory<IntIdHolder, TaggedHistogram>() {
                @Override
                public TaggedHistogram create(IntIdHolder metricIdHolder) {
                    return metricRegistry.createIfAbsent(metricIdHolder, new MetricFactory<TaggedHistogram>() {
                        @Override
                        public TaggedHistogram create(String metricKey) {
                            final TaggedHistogram taggedHistogram = new TaggedHistogram(metricKey, defaultTagFeature);
                            // Each new histogram registers its own tracker for the multi-tag
                            // feature upper limit, with 300 as the default passed, and the
                            // callback copies an updated value into that histogram's limit.
                            configurationService.trackConfig(ConfigKey.MULTI_TAG_FEATURE_UPPER_LIMIT, 300, new ConfigurationService.ConfigTracker<Integer>() {
                                @Override
                                public void update(SmartKey<Integer> key, Integer elem) {
                                    taggedHistogram.setFeatureUpperLimit(elem);
                                }
                            });
                            return taggedHistogram;
                        }
                    }, staticTagResource.getMetricTags());
                }
            };

        }


        @Override
        public void processMetric(TracingContext tracingContext, TracingSpanContext spanContext) {

            // Each of the three lookups below ends the call quietly on null, so a span without a
            // metric id, a tag feature or a histogram is not recorded; the id is resolved before
            // the feature.
            final IntIdHolder histogramIdHolder = getMetricIdHolder(tracingContext, spanContext);
            if (histogramIdHolder == null) {
                return;
            }

            final MetricTagFeature tagFeature = getDynamicTagFeature(tracingContext, spanContext);
            if (tagFeature == null) {
                return;
            }

            final TaggedHistogram taggedHistogram = taggedHistogramMap.createIfAbsent(histogramIdHolder, taggedHistogramFactory);
            if (taggedHistogram == null) {
                return;
            }

            // The sink is chosen by the per-span feature within the histogram, so spans with equal
            // tag values share one sink; elapsed time is recorded in nanoseconds with the error
            // flag.
            HistogramSink sink = taggedHistogram.getSink(tagFeature);
            sink.push(spanContext.getElapsedTime(), TimeUnit.NANOSECONDS, spanContext.isHasError());
        }


        /**
         * Returns the key of the histogram for this span, or null to skip the span.
         */
        protected abstract IntIdHolder getMetricIdHolder(TracingContext tracingContext, TracingSpanContext spanContext);

        /**
         * Called once from the base constructor; its size fixes how many tag values a feature
         * built from it takes.
         */
        protected abstract SimpleMetricTagPlan initDynamicTagPlan();

        /**
         * Returns the tag feature that selects the sink for this span, or null to skip the span.
         */
        protected abstract MetricTagFeature getDynamicTagFeature(TracingContext tracingContext, TracingSpanContext spanContext);


        protected SimpleMetricTagPlan getDynamicTagPlan() {
            return dynamicTagPlan;
        }

        protected MetricTagFeature getDefaultTagFeature() {
            return defaultTagFeature;
        }

        /**
         * Fills one "0" per plan key, so a two-key plan yields the feature for ["0", "0"] and a
         * one-key plan the feature for ["0"].
         */
        protected MetricTagFeature initDefaultFeature() {
            final String[] values = new String[dynamicTagPlan.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = "0";
            }
            return dynamicTagPlan.getFeature(values);
        }
    }


    /**
     * Tags each operation's histogram with the calling application and operation taken from the
     * upstream carrier; subclasses may add tags by extending initDynamicTagKeys and filling the
     * extra slots in fillTagValues.
     */
    public static class UpstreamTagMetricProcessor extends AbstractDynamicTagMetricProcessor {

        private final IdGenerateService idGenerateService;

        public UpstreamTagMetricProcessor(MetricRegistry metricRegistry, ProfilerContext profilerContext, MetricTagResource staticTagResource) {
            super(metricRegistry, profilerContext, staticTagResource);
            this.idGenerateService = profilerContext.getService(IdGenerateService.class);
        }

        @Override
        protected MetricTagFeature getDynamicTagFeature(TracingContext tracingContext, TracingSpanContext spanContext) {
            SimpleMetricTagPlan dynamicTagPlan = getDynamicTagPlan();
            // The array is sized by the plan, so the first two slots hold the upstream app and op
            // ids and any further keys are left to fillTagValues from index 2.
            String[] tagValues = new String[dynamicTagPlan.size()];
            int next = 0;

            // With a carrier of appId 12 and opId 7 the values begin ["12", "7"]; without one they
            // begin ["0", "0"], matching the default feature for a two-key plan.
            final ContextCarrier carrier = tracingContext.getUpstreamCarrier();
            if (carrier != null) {
                tagValues[next++] = String.valueOf(carrier.getAppId());
                tagValues[next++] = String.valueOf(carrier.getOpId());
                fillTagValues(tagValues, next, tracingContext, spanContext);
                return dynamicTagPlan.getFeature(tagValues);
            }
            tagValues[next++] = "0";
            tagValues[next++] = "0";
            fillTagValues(tagValues, next, tracingContext, spanContext);

            return dynamicTagPlan.getFeature(tagValues);
        }

        /**
         * Hook for subclasses with extra tag keys, where next is the first free index, 2 here;
         * this version does nothing, so any slot past index 1 stays null unless an override fills
         * it.
         */
        protected void fillTagValues(String[] tagValues, int next, TracingContext tracingContext, TracingSpanContext spanContext) {

        }


        @Override
        protected IntIdHolder getMetricIdHolder(TracingContext tracingContext, TracingSpanContext spanContext) {
            // Spans with an empty operation name are skipped; others map to an id holder from the
            // id service.
            final String operationName = spanContext.getOperationName();
            if (StringUtil.isEmpty(operationName)) {
                return null;
            }
            return idGenerateService.operationId(operationName);
        }

        @Override
        protected SimpleMetricTagPlan initDynamicTagPlan() {
            return SimpleMetricTagPlan.create(initDynamicTagKeys());
        }

        /**
         * Overridable list of tag keys; their order must match the order in which
         * getDynamicTagFeature fills values.
         */
        protected String[] initDynamicTagKeys() {
            return new String[]{"USAPP", "USOP"};
        }
    }


    /**
     * Keys histograms by the third-party cluster name id and tags them with the action id, both
     * read from the span's ThirdPartActionContext attribute.
     */
    public static class ThirdPartTagMetricProcessor extends AbstractDynamicTagMetricProcessor {

        public ThirdPartTagMetricProcessor(MetricRegistry metricRegistry, ProfilerContext profilerContext, MetricTagResource staticTagResource) {
            super(metricRegistry, profilerContext, staticTagResource);
        }

        @Override
        protected MetricTagFeature getDynamicTagFeature(TracingContext tracingContext, TracingSpanContext spanContext) {

            // The attribute is cast without a type check, so this processor expects spans whose
            // attribute is a ThirdPartActionContext or null.
            final ThirdPartActionContext thirdPartActionContext = (ThirdPartActionContext) spanContext.getAttribute();
            if (thirdPartActionContext == null) {
                return null;
            }

            final IntIdHolder actionIdHolder = thirdPartActionContext.getActionIdHolder();
            // A span whose action id is not yet available is skipped rather than tagged with a
            // default.
            if (!actionIdHolder.isAvailable()) {
                return null;
            }

            // One value for the single "TPOP" key, so action id 42 gives the feature for ["42"].
            return getDynamicTagPlan().getFeature(new String[]{String.valueOf(actionIdHolder.getId())});
        }

        @Override
        protected IntIdHolder getMetricIdHolder(TracingContext tracingContext, TracingSpanContext spanContext) {

            final ThirdPartActionContext thirdPartActionContext = (ThirdPartActionContext) spanContext.getAttribute();
            if (thirdPartActionContext == null) {
                return null;
            }
            return thirdPartActionContext.getClusterNameIdHolder();
        }

        @Override
        protected SimpleMetricTagPlan initDynamicTagPlan() {
            return SimpleMetricTagPlan.create("TPOP");
        }
    }


}
