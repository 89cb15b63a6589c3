/*
 * Configuration keys shared by the Elasticsearch interceptors, plus the standard client setting
 * name they read to label spans by cluster.
 */
package com.jd.evlerix.plugin.es.v6x.common;

import com.jd.evlerix.profiler.utils.SmartKey;

public class Const {

    public static final SmartKey<Integer> ES_COLLECT_DETAIL_LEVEL = SmartKey.ofInteger("plugin.es.detail_collect_level");

    public static final SmartKey<Boolean> ES_CLUSTER_CLASSIFY = SmartKey.ofBoolean("plugin.es.classify.cluster");

    public static final String ES_CLUSTER_NAME = "cluster.name";

}
