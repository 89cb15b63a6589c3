/*
 * Turns tag declarations into the forms that metric and tracing code consume: "key=value" strings
 * become Pair arrays, MetricTag lists or separate key and value arrays, and MetricTag collections
 * become Pair arrays. Each factory returns a new stateless Converter. The string-based converters
 * split each entry at its first equals sign, trim both sides and drop entries with no equals sign.
 * Every converter passes the surviving pairs through filterMetricTagKeyValue, so all outputs obey
 * the same key pattern and length limits and keep input order.
 */
package com.jd.evlerix.plugin.sdk.util;

import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.sdk.metric.MetricTag;
import com.jd.evlerix.profiler.utils.CollectionUtils;
import com.jd.evlerix.profiler.utils.Converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class SDKTagConverts {
    /**
     * A key must start with a lowercase ASCII letter followed by lowercase letters, digits or
     * underscores; "http_code" passes, while "Http", "1a" and "a-b" fail.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-z][a-z\\d_]*$");

    public static Converter<String[], Pair<String, String>[]> annoToPairs() {
        return new Converter<String[], Pair<String, String>[]>() {
            @Override
            public Pair<String, String>[] convert(String[] target) {
                ArrayList<Pair<String, String>> tags = new ArrayList<>();
                if (target.length == 0) {
                    return new Pair[]{};
                }
                for (String originTag : target) {
                    String[] originTagPair = originTag.split("=", 2); // 以 = 作为分割, 2 表示只处理第一个等号
                    // An entry without '=' splits into one element and is skipped here; "k="
                    // splits into "k" and an empty value, which the filter then rejects.
                    if (originTagPair.length != 2) {
                        continue;
                    }
                    String key = originTagPair[0].trim();
                    String value = originTagPair[1].trim();
                    if (filterMetricTagKeyValue(key, value)) {
                        tags.add(Pair.of(key, value));
                    }
                }
                return tags.toArray(new Pair[0]);
            }
        };
    }

    public static Converter<String[], Collection<MetricTag>> annoToMetricTags() {
        return new Converter<String[], Collection<MetricTag>>() {
            @Override
            public Collection<MetricTag> convert(String[] target) {
                List<MetricTag> tags = new ArrayList<>();
                if (target.length == 0) {
                    return tags;
                }
                for (String originTag : target) {
                    String[] originTagPair = originTag.split("=", 2); // 以 = 作为分割, 2 表示只处理第一个等号
                    if (originTagPair.length != 2) {
                        continue;
                    }
                    String key = originTagPair[0].trim();
                    String value = originTagPair[1].trim();
                    if (filterMetricTagKeyValue(key, value)) {
                        tags.add(new MetricTag(key, value));
                    }
                }
                return tags;
            }
        };
    }

    public static Converter<Collection<MetricTag>, Pair<String, String>[]> metricTagsToPairs() {
        return new Converter<Collection<MetricTag>, Pair<String, String>[]>() {
            @Override
            public Pair<String, String>[] convert(Collection<MetricTag> metricTags) {
                List<Pair<String, String>> pairList = new ArrayList<>();
                if (!CollectionUtils.isEmpty(metricTags)) {
                    for (MetricTag tag : metricTags) {
                        if (filterMetricTagKeyValue(tag.getKey(), tag.getValue())) {
                            pairList.add(Pair.of(tag.getKey(), tag.getValue()));
                        }
                    }
                }
                return pairList.toArray(new Pair[0]);
            }
        };
    }

    public static Converter<String[], String[]> annoToTagKeys() {
        return new Converter<String[], String[]>() {
            @Override
            public String[] convert(String[] target) {
                ArrayList<String> list = new ArrayList<>();
                if (target == null || target.length == 0) {
                    return new String[]{};
                }
                for (String originTag : target) {
                    String[] originTagPair = originTag.split("=", 2); // 以 = 作为分割, 2 表示只处理第一个等号
                    if (originTagPair.length != 2) {
                        continue;
                    }
                    String key = originTagPair[0].trim();
                    String value = originTagPair[1].trim();
                    if (filterMetricTagKeyValue(key, value)) {
                        list.add(key);
                    }
                }
                return list.toArray(new String[0]);
            }
        };
    }

    public static Converter<String[], String[]> annoToTagValues() {
        return new Converter<String[], String[]>() {
            @Override
            public String[] convert(String[] target) {
                ArrayList<String> list = new ArrayList<>();
                if (target == null || target.length == 0) {
                    return new String[]{};
                }
                for (String originTag : target) {
                    String[] originTagPair = originTag.split("=", 2); // 以 = 作为分割, 2 表示只处理第一个等号
                    if (originTagPair.length != 2) {
                        continue;
                    }
                    String key = originTagPair[0].trim();
                    String value = originTagPair[1].trim();
                    if (filterMetricTagKeyValue(key, value)) {
                        list.add(value);
                    }
                }
                return list.toArray(new String[0]);
            }
        };
    }

    /**
     * A pair passes only if both parts are non-empty as StringUtil.isEmpty judges, the key matches
     * KEY_PATTERN, and neither part is longer than 128 characters; a 128-character value passes, a
     * 129-character one is rejected.
     */
    private static boolean filterMetricTagKeyValue(String key, String value) {
        if (StringUtil.isEmpty(key) || StringUtil.isEmpty(value)) { // key 与 value 均不能为空
            return false;
        }
        // tag 的格式与长度限制
        if (!KEY_PATTERN.matcher(key).matches() ||
                key.length() > 128 ||
                value.length() > 128) {
            return false;
        }
        return true;
    }
}
