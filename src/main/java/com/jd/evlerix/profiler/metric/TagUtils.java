/*
 * Helpers that put tag pairs in a canonical key order, so that the same set of tags given in any
 * order yields equal lists.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.protocol.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TagUtils {

    /**
     * Compares only keys, so pairs with equal keys but different values count as equal in sort
     * order; Collections.sort is stable and keeps them in input order.
     */
    public static final Comparator<Pair<String, ?>> TAGS_COMPARATOR = new Comparator<Pair<String, ?>>() {
        @Override
        public int compare(Pair<String, ?> o1, Pair<String, ?> o2) {
            return o1.getKey().compareTo(o2.getKey());
        }
    };

    public static List<Pair<String, String>> asSortedList(Pair<String, String>... tags) {
        if (tags.length == 0) {
            // Returns the shared immutable empty list, so callers must not add to it.
            return Collections.emptyList();
        }

        // Copies into a new ArrayList, so sorting leaves the caller's array unchanged.
        ArrayList<Pair<String, String>> result = new ArrayList<Pair<String, String>>(Arrays.asList(tags));
        Collections.sort(result, TAGS_COMPARATOR);
        return result;
    }
}
