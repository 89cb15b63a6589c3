/*
 * Builds static tags from the EVLERIX_TAGS environment variable and the evlerix.tags system
 * property, which share one text format. Environment entries come first, and duplicates are kept.
 * A missing or empty source adds nothing.
 */
package com.jd.evlerix.profiler.service.impl;

import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.service.StaticTagSupplier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The type Env static tag supplier.
 */
public class EnvStaticTagSupplierImpl implements StaticTagSupplier {

    @Override
    public Collection<Pair<String, String>> getStaticTags() {
        ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();

        pairs.addAll(loadCustomEnvTags());
        pairs.addAll(loadSystemPropertyTags());

        return pairs;
    }

    private Collection<Pair<String, String>> loadSystemPropertyTags() {
        return splitTagsStr(System.getProperty("evlerix.tags"));
    }

    private Collection<Pair<String, String>> loadCustomEnvTags() {
        return splitTagsStr(System.getenv("EVLERIX_TAGS"));
    }

    private Collection<Pair<String, String>> splitTagsStr(String tagsStr) {
        if (StringUtil.isEmpty(tagsStr)) {
            return Collections.emptyList();
        }

        ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();

        // tags look like "k1:v1;k2:v2" or "k1:v1,k2:v2"
        for(String aTag : tagsStr.trim().split("\\s*[;,]\\s*")) {
            String[] tagParts = aTag.split("\\s*:\\s*", 2);
            // Entries without a colon are skipped, and the limit of 2 keeps later colons in the
            // value, e.g. "k:a:b" gives value "a:b".
            if (tagParts.length == 2) {
                pairs.add(new Pair<String, String>(tagParts[0], tagParts[1]));
            }
        }

        return pairs;
    }
}
