/*
 * Builds the static tag list from the environment. The app-group tag takes JONE_GROUP_NAME, and
 * only when that is unset or empty does it try def_jone_group_name, so the result holds zero or
 * one pair.
 */
package com.jd.evlerix.plugin.jone;

import com.jd.evlerix.profiler.common.constants.StaticTagKeys;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.util.KeyHolder;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.service.StaticTagSupplier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JoneStaticTagSupplier implements StaticTagSupplier {
    @Override
    public Collection<Pair<String, String>> getStaticTags() {
        List<Pair<String, String>> ret = new ArrayList<>();
        if (!injectEnvValueToTags("JONE_GROUP_NAME", StaticTagKeys.APP_GROUP, ret))
            injectEnvValueToTags("def_jone_group_name", StaticTagKeys.APP_GROUP, ret);
        return ret;
    }

    /**
     * Adds a pair under the key's name only for a non-empty value and reports whether it did,
     * which lets the caller chain a fallback variable.
     */
    private boolean injectEnvValueToTags(String env, KeyHolder<String> tagsKey, List<Pair<String, String>> tags) {
        String val = System.getenv(env);
        if (StringUtil.isEmpty(val))
            return false;
        tags.add(new Pair<>(tagsKey.getKey(), val));
        return true;
    }
}
