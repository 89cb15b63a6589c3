/*
 * Central set of typed configuration keys, each a static SmartKey made from its property name by a
 * factory chosen by value type: integer, boolean, string, URI, string array or time size. Keys are
 * grouped by name prefix into application identity, tracing sampling, remote reporting, plugin and
 * service loading, log limiting and remote config retries. Two SmartKeyStore fields hold a
 * supplier that builds a key from a base name and a caller-given id, so those property names are
 * not fixed in this class.
 */
package com.jd.evlerix.profiler.consts;

import com.jd.evlerix.profiler.utils.BiSmartKeySupplier;
import com.jd.evlerix.profiler.utils.SmartKey;
import com.jd.evlerix.profiler.utils.SmartKeyStore;

import java.net.URI;
import java.util.concurrent.TimeUnit;

public class ConfigKey {

    public static final SmartKey<Integer> APPLICATION_ID = SmartKey.ofInteger("app.id");
    public static final SmartKey<Integer> INSTANCE_ID = SmartKey.ofInteger("app.instance.id");
    public static final SmartKey<Integer> CONFIG_VERSION = SmartKey.ofInteger("config.version");
    public static final SmartKey<String> HOME_PATH = SmartKey.ofString("home");


    public static final SmartKey<Boolean> INTERCEPTOR_DISABLED =
            SmartKey.ofBoolean("interceptor.disabled");

    public static final SmartKey<Boolean> METRIC_REPORTER_DISABLED =
            SmartKey.ofBoolean("metric.reporter.disabled");
    /**
     * The three window keys below reuse this key's name as their prefix, for example
     * apm.tracing.sampling.window.size.
     */
    public static final SmartKey<Integer> APM_TRACING_SAMPLING =
            SmartKey.ofInteger("apm.tracing.sampling");
    public static final SmartKey<Integer> APM_TRACING_SAMPLING_WINDOW_LOWER_LIMIT =
            SmartKey.ofInteger("apm.tracing.sampling.window.lower_limit");
    public static final SmartKey<Integer> APM_TRACING_SAMPLING_WINDOW_UPPER_LIMIT =
            SmartKey.ofInteger("apm.tracing.sampling.window.upper_limit");
    /**
     * Built with ofTimeSize and two units, seconds then milliseconds, unlike the plain integer
     * keys around it; LOG_RESTRICT_TIME_WINDOW uses the same pair.
     */
    public static final SmartKey<Integer> APM_TRACING_SAMPLING_WINDOW_SIZE =
            SmartKey.ofTimeSize("apm.tracing.sampling.window.size", TimeUnit.SECONDS, TimeUnit.MILLISECONDS);
    public static final SmartKey<Integer> APM_TRACING_NODE_MAX_SPAN =
            SmartKey.ofInteger("apm.tracing.node.max.span");
    public static final SmartKey<Integer> APM_TRACING_NODE_STACK_SIZE =
            SmartKey.ofInteger("apm.tracing.node.stack.size");


    /**
     * The only URI-typed key; every other remote.report.* key in this class is an integer.
     */
    public static final SmartKey<URI> REMOTE_REPORT_SERVER_URI =
            SmartKey.ofUri("remote.report.server.uri");
    public static final SmartKey<Integer> REMOTE_REPORT_QUEUE_SIZE =
            SmartKey.ofInteger("remote.report.queue.size");
    public static final SmartKey<Integer> REMOTE_REPORT_CLIENT_RECONNECT_DELAY =
            SmartKey.ofInteger("remote.report.client.reconnect.delay");
    public static final SmartKey<Integer> REMOTE_REPORT_CLIENT_BALL_IN_CONNECT_FAULT =
            SmartKey.ofInteger("remote.report.client.ball_in.connect.fault");

    /**
     * One batch size key per kind of reported data: tracing, metric, alarm and snapshot.
     */
    public static final SmartKey<Integer> REMOTE_REPORT_TRACING_BATCH_SIZE =
            SmartKey.ofInteger("remote.report.tracing.batch_size");
    public static final SmartKey<Integer> REMOTE_REPORT_METRIC_BATCH_SIZE =
            SmartKey.ofInteger("remote.report.metric.batch_size");
    public static final SmartKey<Integer> REMOTE_REPORT_ALARM_BATCH_SIZE =
            SmartKey.ofInteger("remote.report.alarm.batch_size");
    public static final SmartKey<Integer> REMOTE_REPORT_SNAPSHOT_BATCH_SIZE =
            SmartKey.ofInteger("remote.report.snapshot.batch_size");

    /**
     * This name has no trailing dot, so it cannot equal any per-id name from REMOTE_REPORT_PERIOD,
     * whose base string ends in a dot.
     */
    public static final SmartKey<Integer> REMOTE_REPORT_PERIOD_DEFAULT =
            SmartKey.ofInteger("remote.report.period");
    /**
     * The supplier appends the id to the base key, so base "remote.report.period." with id
     * "metric" gives the integer key "remote.report.period.metric".
     */
    public static final SmartKeyStore<String, String, Integer> REMOTE_REPORT_PERIOD =
            SmartKeyStore.of("remote.report.period.",
                    new BiSmartKeySupplier<String, String, Integer>() {
                        @Override
                        public SmartKey<Integer> get(String baseKey, String id) {
                            return SmartKey.ofInteger(baseKey + id);
                        }
                    });

    /**
     * Boolean key with a fixed name, kept apart from the per-id boolean switches built by the
     * store below.
     */
    public static final SmartKey<Boolean> REMOTE_SECONDS_REPORT_GLOBAL_SWITCH =
            SmartKey.ofBoolean("remote.seconds.report.global.switch");
    /**
     * Same pattern as REMOTE_REPORT_PERIOD but producing boolean keys, e.g. base
     * "remote.seconds.report.switch." with id "x" gives "remote.seconds.report.switch.x".
     */
    public static final SmartKeyStore<String, String, Boolean> REMOTE_SECONDS_REPORT_SWITCH =
            SmartKeyStore.of("remote.seconds.report.switch.",
                    new BiSmartKeySupplier<String, String, Boolean>() {
                        @Override
                        public SmartKey<Boolean> get(String baseKey, String id) {
                            return SmartKey.ofBoolean(baseKey + id);
                        }
                    });

    public static final SmartKey<Integer> REMOTE_REPORT_SNAPSHOT_MINUTE_POINT =
            SmartKey.ofInteger("remote.report.snapshot.minute_point");

    public static final SmartKey<Integer> TRACE_PATH_BLOOM_EXPECTED_INSERTIONS =
            SmartKey.ofInteger("snapshot.trace_path.expected_insertions");
    public static final SmartKey<Integer> REMOTE_REPORT_SNAPSHOT_PERIOD_HOUR =
            SmartKey.ofInteger("remote.report.snapshot.period_hour");
    public static final SmartKey<Integer> MULTI_TAG_FEATURE_UPPER_LIMIT =
            SmartKey.ofInteger("metric.multi_tag.feature.upper_limit");


    /**
     * Plugin include and exclude use the bare names "include" and "exclude", while the service
     * filters below carry the "service." prefix.
     */
    public static final SmartKey<String> PLUGIN_LOAD_INCLUDE =
            SmartKey.ofString("include");
    public static final SmartKey<String> PLUGIN_LOAD_EXCLUDE =
            SmartKey.ofString("exclude");
    public static final SmartKey<String> PLUGIN_ENHANCE_EXCLUDE =
            SmartKey.ofString("plugin.enhance.exclude");

    public static final SmartKey<String> SERVICE_LOAD_INCLUDE =
            SmartKey.ofString("service.include");
    public static final SmartKey<String> SERVICE_LOAD_EXCLUDE =
            SmartKey.ofString("service.exclude");

    /**
     * The second argument is a regular expression matching a semicolon together with any
     * whitespace around it, such as " ; " in "a ; b".
     */
    public static final SmartKey<String[]> ENHANCE_CLASSLOADER =
            SmartKey.ofStringArray("classloader.enhance", "\\s*;\\s*");

    public static final SmartKey<Integer> LOG_RESTRICT_LIMIT =
            SmartKey.ofInteger("log.restrict.limit");
    public static final SmartKey<Integer> LOG_RESTRICT_TIME_WINDOW =
            SmartKey.ofTimeSize("log.restrict.time_window", TimeUnit.SECONDS, TimeUnit.MILLISECONDS);


    /**
     * Both retry delays are plain integers, with the unit named in the property name, not
     * time-size keys.
     */
    public static final SmartKey<Integer> REMOTE_CONFIG_PULL_RETRY_DELAY_SECONDS =
            SmartKey.ofInteger("remote.config.pull.retry.delay.seconds");
    public static final SmartKey<Integer> GLOBAL_CONFIG_REFRESH_RETRY_DELAY_SECONDS =
            SmartKey.ofInteger("global.config.refresh.retry.delay.seconds");

    public static final SmartKey<String> MASTER_ADDRESS = SmartKey.ofString("cfg.center");

    public static final SmartKey<String> PLATFORM_NAME = SmartKey.ofString("platform");
    public static final SmartKey<String> APP_NAME = SmartKey.ofString("appName");

}
