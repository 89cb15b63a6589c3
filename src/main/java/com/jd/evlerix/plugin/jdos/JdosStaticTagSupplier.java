package com.jd.evlerix.plugin.jdos;

import com.jd.evlerix.profiler.common.constants.StaticTagKeys;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.util.KeyHolder;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.service.StaticTagSupplier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Provides static tags taken from environment variables; currently only APP_GROUP, tagged under
 * StaticTagKeys.APP_GROUP. A new list is built on each call and is empty when the variable is
 * unset.
 */
public class JdosStaticTagSupplier implements StaticTagSupplier {

    @Override
    public Collection<Pair<String, String>> getStaticTags() {
        ArrayList<Pair<String, String>> tags = new ArrayList<Pair<String, String>>();
        injectEnvValueToTags("APP_GROUP", StaticTagKeys.APP_GROUP, tags);

        return tags;
    }

    /**
     * Adds one tag under the key's name only when the variable's value is non-empty, so unset or
     * blank variables produce no tag.
     */
    private void injectEnvValueToTags(String envKey, KeyHolder<String> tagsKey, List<Pair<String, String>> tags) {
        String value = System.getenv(envKey);
        if (StringUtil.isEmpty(value)) {
            return;
        }

        tags.add(new Pair<String, String>(tagsKey.getKey(), value));
    }
}
