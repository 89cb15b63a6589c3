/*
 * Matches Addon objects against glob text: parse turns one pattern into an extractor that pulls a
 * string from an addon plus a GlobPattern, and match succeeds when that string fully matches the
 * glob. A pattern with no colon tests the addon name. A "name:" or "class:" prefix picks the name
 * or the class name. Any other prefix is read as a raw tag key. MatchPattern splits a
 * comma-separated list into matchers and accepts an addon when any one of them matches.
 */
package com.jd.evlerix.profiler.utils;

import com.jd.evlerix.profiler.load.Addon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddonMatcher {

    public static AddonMatcher parse(String originPattern) {
        // Null or blank input yields NOOP, which rejects every addon.
        if (originPattern == null) {
            return NOOP;
        }
        originPattern = originPattern.trim();

        if (originPattern.isEmpty()) {
            return NOOP;
        }
        // Splits only at the first colon and drops the spaces around it, so "class : com.x.*"
        // gives feature "class" and glob "com.x.*", while "env:a:b" gives tag "env" and glob
        // "a:b".
        String[] parts = originPattern.split("\\s*:\\s*", 2);
        if (parts.length == 1) {
            return new AddonMatcher(NAME_EXTRACTOR, GlobPattern.parse(originPattern));
        }

        // features
        String feature = parts[0];
        String matchPattern = parts[1];
        // Feature keys are compared ignoring case, but a tag key is passed to the tag extractor
        // exactly as written.
        if (FEATURE_KEY_NAME.equalsIgnoreCase(feature)) {
            return new AddonMatcher(NAME_EXTRACTOR, GlobPattern.parse(matchPattern));
        }
        if (FEATURE_KEY_CLASS.equalsIgnoreCase(feature)) {
            return new AddonMatcher(CLASS_NAME_EXTRACTOR, GlobPattern.parse(matchPattern));
        }
        return new AddonMatcher(getTagExtractor(feature), GlobPattern.parse(matchPattern));
    }

    private static final String FEATURE_KEY_NAME = "name";
    private static final String FEATURE_KEY_CLASS = "class";

    /**
     * Extractor and pattern are null here, so match is overridden and never reaches the base
     * implementation.
     */
    private static final AddonMatcher NOOP = new AddonMatcher(null, null) {
        @Override
        public boolean match(Addon addon) {
            return false;
        }
    };

    private final AddonFeatureExtractor extractor;
    private final GlobPattern globPattern;

    public AddonMatcher(AddonFeatureExtractor extractor, GlobPattern globPattern) {
        this.extractor = extractor;
        this.globPattern = globPattern;
    }

    public boolean match(Addon addon) {
        String feature = extractor.extract(addon);
        // A null feature counts as no match and never reaches the glob.
        if (feature == null) {
            return false;
        }
        return globPattern.match(feature);
    }

    interface AddonFeatureExtractor {
        String extract(Addon addon);
    }

    private static final AddonFeatureExtractor NAME_EXTRACTOR = new AddonFeatureExtractor() {
        @Override
        public String extract(Addon addon) {
            return addon.getName();
        }
    };

    private static final AddonFeatureExtractor CLASS_NAME_EXTRACTOR = new AddonFeatureExtractor() {
        @Override
        public String extract(Addon addon) {
            return addon.getClassName();
        }
    };

    private static final Map<String, AddonFeatureExtractor> TAG_EXTRACTOR_CACHE = new HashMap<String, AddonFeatureExtractor>();

    public static MatchPattern matchPattern(String originPatternStr) {
        return new MatchPattern(originPatternStr);
    }

    public static class MatchPattern {

        private static final String PATTERN_SPLITTER = ",";

        private final List<AddonMatcher> patterns = new ArrayList<AddonMatcher>();

        MatchPattern(String originPatternStr) {
            // The string must be non-null. An empty string leaves the list empty, so match always
            // returns false. Blank pieces, as in "a,,b", become NOOP.
            if (originPatternStr.isEmpty()) {
                return;
            }
            for (String patternStr : originPatternStr.split(PATTERN_SPLITTER)) {
                patterns.add(AddonMatcher.parse(patternStr));
            }
        }

        /**
         * Returns true at the first matcher, in list order, that accepts the addon.
         */
        public boolean match(Addon pluginAddon) {
            for (AddonMatcher pattern : patterns) {
                if (pattern.match(pluginAddon)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Static and synchronized, so every read and write of the HashMap cache happens under the
     * class lock. Repeated calls with the same tag name return the same extractor instance.
     */
    public static synchronized AddonFeatureExtractor getTagExtractor(final String tagName) {
        AddonFeatureExtractor tagExtractor = TAG_EXTRACTOR_CACHE.get(tagName);
        if (tagExtractor == null) {
            tagExtractor = new AddonFeatureExtractor() {
                @Override
                public String extract(Addon addon) {
                    return addon.getRawTag(tagName, null);
                }
            };
            TAG_EXTRACTOR_CACHE.put(tagName, tagExtractor);
        }
        return tagExtractor;
    }
}
