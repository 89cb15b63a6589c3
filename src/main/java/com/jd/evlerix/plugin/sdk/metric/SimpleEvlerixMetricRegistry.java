/*
 * Activity service behind the SDK metric registry, turning SDK requests into metrics in the
 * profiler's MetricRegistry. Gauges are registered directly; a duplicate registration is only
 * logged. Counters and histograms are resolved by name through a local cache backed by the
 * registry's createIfAbsent. Each newly created tagged metric tracks the configured tag-feature
 * upper limit. doInitialize must run before any other method, since it sets the registry and
 * configuration fields that every path uses.
 */
package com.jd.evlerix.plugin.sdk.metric;

import com.jd.evlerix.plugin.sdk.util.SDKTagConverts;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.util.KeyHolder;
import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.exception.DuplicateMetricException;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.AbstractKeyMetric;
import com.jd.evlerix.profiler.metric.Metric;
import com.jd.evlerix.profiler.metric.MetricFactory;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.metric.TaggedCounter;
import com.jd.evlerix.profiler.metric.TaggedHistogram;
import com.jd.evlerix.profiler.sdk.metric.Gauges;
import com.jd.evlerix.profiler.sdk.metric.MetricPlanBuilder;
import com.jd.evlerix.profiler.sdk.metric.MetricTag;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.impl.AbstractActivityService;
import com.jd.evlerix.profiler.utils.ComputingMap;
import com.jd.evlerix.profiler.utils.Converter;
import com.jd.evlerix.profiler.utils.SmartKey;
import com.jd.evlerix.profiler.utils.SmartMap;

import java.util.Collection;

public class SimpleEvlerixMetricRegistry extends AbstractActivityService implements EvlerixMetricRegistryWarpper {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleEvlerixMetricRegistry.class);

    /**
     * Empty static tag set used both for the tagged metrics' own tags and for the registry lookup.
     */
    private static final Pair[] STATIC_TAGS = new Pair[0];

    private MetricRegistry metricRegistry;
    private ConfigurationService configurationService;
    /**
     * Name-keyed cache in front of the registry, so repeated counter() or histogram() calls for
     * one name skip the registry lookup.
     */
    private final ComputingMap<String, Metric> metricCache = new SmartMap<String, Metric>();

    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {
        this.metricRegistry = profilerContext.getService(MetricRegistry.class);
        this.configurationService = profilerContext.getService(ConfigurationService.class);
        return true;
    }

    @Override
    public void gauges(final String name, Collection<MetricTag> tags, final Gauges gauges) {
        final Converter<Collection<MetricTag>, Pair<String, String>[]> converter = SDKTagConverts.metricTagsToPairs();
        // The gauge is sampled once here only to choose the metric's numeric type; the type then
        // stays fixed, and each later read narrows or widens through intValue(), longValue() and
        // the like.
        Number number = gauges.getValue();
        Metric metric;
        // Example: a gauge whose first value is Integer 7 becomes an Int metric, and a later Long
        // value is read through intValue().
        if (number instanceof Integer) {
            metric = new AbstractKeyMetric.Int(new KeyHolder<String>() {
                @Override
                public String getKey() {
                    return name;
                }
            }, (byte) 4, converter.convert(tags)) {
                @Override
                public int getValue(Object context) {
                    return gauges.getValue().intValue();
                }
            };
        } else if (number instanceof Short) {
            metric = new AbstractKeyMetric.Short(new KeyHolder<String>() {
                @Override
                public String getKey() {
                    return name;
                }
            }, (byte) 4, converter.convert(tags)) {
                @Override
                public short getValue(Object context) {
                    return gauges.getValue().shortValue();
                }
            };
        } else if (number instanceof Float) {
            metric = new AbstractKeyMetric.Float(new KeyHolder<String>() {
                @Override
                public String getKey() {
                    return name;
                }
            }, (byte) 4, converter.convert(tags)) {
                @Override
                public float getValue(Object context) {
                    return gauges.getValue().floatValue();
                }
            };
        } else if (number instanceof Long) {
            metric = new AbstractKeyMetric.Long(new KeyHolder<String>() {
                @Override
                public String getKey() {
                    return name;
                }
            }, (byte) 4, converter.convert(tags)) {
                @Override
                public long getValue(Object context) {
                    return gauges.getValue().longValue();
                }
            };
        } else {
            // Any other Number, such as Double, BigDecimal or AtomicLong, falls through to a
            // double-valued metric.
            metric = new AbstractKeyMetric.Double(new KeyHolder<String>() {
                @Override
                public String getKey() {
                    return name;
                }
            }, (byte) 4, converter.convert(tags)) {
                @Override
                public double getValue(Object context) {
                    return gauges.getValue().doubleValue();
                }
            };
        }
        try {
            metricRegistry.register(metric);
        } catch (DuplicateMetricException e) {
            LOGGER.warn("Metric's name:{} with tags: {} already register before!", name, tags);
        }
    }

    @Override
    protected void doShutdown() {
    }

    @Override
    public MetricPlanBuilder.CounterBuilder counter(final String name) {
        // The inner factory runs only when the name is absent from the local cache; the registry's
        // createIfAbsent may still return a metric already registered under that name.
        Metric metric = metricCache.createIfAbsent(name, new ComputingMap.ValueFactory<String, Metric>() {
            @Override
            public Metric create(String key) {
                return metricRegistry.createIfAbsent(name, new MetricFactory<TaggedCounter>() {
                    @Override
                    public TaggedCounter create(String metricKey) {
                        final TaggedCounter taggedCounter = new TaggedCounter(metricKey, null, STATIC_TAGS);
                        // Each newly created counter follows the multi-tag feature limit config,
                        // defaulting to 300, and is updated whenever the config changes.
                        configurationService.trackConfig(ConfigKey.MULTI_TAG_FEATURE_UPPER_LIMIT, 300, new ConfigurationService.ConfigTracker<Integer>() {
                            @Override
                            public void update(SmartKey<Integer> key, Integer value) {
                                taggedCounter.setFeatureUpperLimit(value);
                            }
                        });
                        return taggedCounter;
                    }
                }, STATIC_TAGS);
            }
        });

        // If the name is already held by a metric of a different type, such as a histogram, the
        // caller gets the NOOP builder instead of an error.
        if (metric != null && metric instanceof TaggedCounter) {
            return new SimpleCounterBuilder((TaggedCounter) metric);
        }

        return MetricPlanBuilder.CounterBuilder.NOOP;
    }

    @Override
    public MetricPlanBuilder.HistogramBuilder histogram(final String name) {
        Metric metric = metricCache.createIfAbsent(name, new ComputingMap.ValueFactory<String, Metric>() {
            @Override
            public Metric create(String key) {
                // Same two-level lookup as counter(), sharing the one cache, so a name first used
                // for a counter cannot later yield a histogram.
                return metricRegistry.createIfAbsent(name, new MetricFactory<TaggedHistogram>() {
                    @Override
                    public TaggedHistogram create(String metricKey) {
                        final TaggedHistogram taggedHistogram = new TaggedHistogram(metricKey, null, STATIC_TAGS);
                        configurationService.trackConfig(ConfigKey.MULTI_TAG_FEATURE_UPPER_LIMIT, 300, new ConfigurationService.ConfigTracker<Integer>() {
                            @Override
                            public void update(SmartKey<Integer> key, Integer value) {
                                taggedHistogram.setFeatureUpperLimit(value);
                            }
                        });

                        return taggedHistogram;
                    }
                }, STATIC_TAGS);
            }
        });

        // A non-histogram metric under this name yields the NOOP builder.
        if (metric != null && metric instanceof TaggedHistogram) {
            return new SimpleHistogramBuilder((TaggedHistogram) metric);
        }

        return MetricPlanBuilder.HistogramBuilder.NOOP;
    }

    @Override
    public int activeOrder() {
        return 50;
    }
}
