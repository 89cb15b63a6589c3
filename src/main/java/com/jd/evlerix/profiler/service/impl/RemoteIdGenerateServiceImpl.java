/*
 * Obtains the application id and instance id from the master service over HTTP, then builds trace
 * ids locally from those ids, the clock and a counter. doInitialize asks for the application id
 * first and for the instance id only after that succeeds. If either fails, it still returns true
 * and leaves a delayed task that repeats the attempt. Operation ids are looked up per name and
 * cached in holders that may start empty; a background task fills them once the master answers.
 * Both ids are also served as configuration keys, and the registered listener is told when one
 * becomes available.
 */
package com.jd.evlerix.profiler.service.impl;

import com.jd.evlerix.profiler.common.protocol.ID;
import com.jd.evlerix.profiler.common.util.HttpClient;
import com.jd.evlerix.profiler.common.util.Retry;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.common.util.SystemClock;
import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.ConfigurationResource;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.IdGenerateService;
import com.jd.evlerix.profiler.service.OperationSystemService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.ScheduledService;
import com.jd.evlerix.profiler.utils.AtomicUtils;
import com.jd.evlerix.profiler.utils.ComputingMap;
import com.jd.evlerix.profiler.utils.DelayedTask;
import com.jd.evlerix.profiler.utils.IntIdHolder;
import com.jd.evlerix.profiler.utils.NamedIntIdHolder;
import com.jd.evlerix.profiler.utils.ObjectUtils;
import com.jd.evlerix.profiler.utils.SmartMap;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @Description 远端 id 生成服务
 */
public class RemoteIdGenerateServiceImpl extends AbstractActivityService implements IdGenerateService, ConfigurationResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteIdGenerateServiceImpl.class);

    private static final String OPERATION_ID_CACHE_FILE = "operation_id_cache";

    /**
     * Holds one holder per operation name, created through operationIdLoader on the first request
     * and kept even while it has no id.
     */
    private final ComputingMap<String, NamedIntIdHolder> operationIdCache = new SmartMap<String, NamedIntIdHolder>();

    private OperationSystemService operationSystemService;

    private String masterUrl;
    /**
     * 标记 operation 对应的 id，创建后如果 id 不存在，之后还会再次触发远端调取
     * */
    private final ComputingMap.ValueFactory<String, NamedIntIdHolder> operationIdLoader = new ComputingMap.ValueFactory<String, NamedIntIdHolder>() {
        // The lookup uses applicationId as it is at call time, so before the application id is
        // known the request returns 0 and the holder comes back empty.
        @Override
        public NamedIntIdHolder create(String operationName) {
            NamedIntIdHolder idHolder = new NamedIntIdHolder(operationName);
            int operationId = requestOperationId(applicationId, operationName);
            if (operationId > 0) {
                idHolder.setup(operationId);
                LOGGER.debug("operation id initialize success. {}", idHolder);
            } else {
                // The retry task starts 3 seconds out, and the scheduler re-queues it until it
                // obtains a positive id.
                scheduledService.addDelayedTask(new OperationIdRequestTask(idHolder, TimeUnit.SECONDS.toMillis(3)));
            }
            return idHolder;
        }
    };
    /**
     * -1 means not yet obtained; getConfig and the naming requests treat any value that is not
     * above 0 as absent.
     */
    private int applicationId = -1;
    private int instanceId = -1;
    /**
     * A per-process counter that separates trace ids created within the same millisecond.
     */
    private AtomicInteger suffix = new AtomicInteger(0); //用于生成唯一的traceId

    private ScheduledService scheduledService;
    private ConfigUpdateListener updateListener;

    @Override
    public ID traceId() {
        // Trace ids and node ids come from the same generator, so they share one counter.
        return traceNodeId();
    }

    @Override
    public ID traceNodeId() {
        int suffixNum = AtomicUtils.getAndIncrement(suffix, 9999);
        // The third part is millis * 10000 + suffix; at 1,700 ms with suffix 42 it is 17,000,042.
        // While the suffix stays under 10000, each millisecond has its own range. Before
        // initialization, both other parts are -1.
        return new ID(instanceId, applicationId, SystemClock.millisTime() * 10000 + suffixNum);
    }

    @Override
    public int instanceId() {
        return this.instanceId;
    }

    @Override
    public int applicationId() {
        return this.applicationId;
    }

    /**
     * @return operationId or {@link IntIdHolder#NOOP}
     */
    @Override
    public IntIdHolder operationId(String operationName) {
        // Empty names get the shared NOOP holder and never reach the cache or the master.
        if (StringUtil.isEmpty(operationName)) {
            LOGGER.warn("operation name is empty.");
            return IntIdHolder.NOOP;
        }
        return operationIdCache.createIfAbsent(operationName, operationIdLoader);
    }

    @Override
    public int activeOrder() {
        return -300;
    }

    /**
     * 保证 id 的生成的服务加载顺序最靠前 : 先获取 application id，然后获取 instance id
     * */
    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {

        // Both services are kept in fields because the retry tasks and operationIdLoader use them
        // after this method returns.
        scheduledService = profilerContext.getService(ScheduledService.class);
        operationSystemService = profilerContext.getService(OperationSystemService.class);

        masterUrl = profilerContext.getService(ConfigurationService.class).get(ConfigKey.MASTER_ADDRESS, "http://master.example");
        // This only warns; with no app name, initializeAppId fails and the retry task keeps
        // trying.
        if (StringUtil.isEmpty(operationSystemService.getAppName())) {
            LOGGER.warn("Evlerix daemon can't get your application name! Please set jvm properties with -Devlerix.appName= "
                    + "or set your env with EVLERIX_APPNAME= and then restart your program!");
        }
        boolean initializeSuccess = tryInitialize();
        if (!initializeSuccess) {
            int retryDelaySeconds = 30;
            LOGGER.warn("RemoteIdGenerateService initialize fault. will retry later. delay={}s", retryDelaySeconds);
            scheduledService.addDelayedTask(new ReinitializeDelayedTask(retryDelaySeconds));
        }
        // Reports success even when ids are missing, so startup continues; the queued
        // ReinitializeDelayedTask is re-queued by the scheduler until tryInitialize returns true.
        return true;
    }

    @Override
    public void doShutdown() {
        // do nothing
    }

    private boolean tryInitialize() {
        // The && short-circuits because the instance request needs a positive application id. Each
        // step returns true at once when its id is already set, so a retry only redoes what is
        // still missing.
        return initializeAppId() && initializeInstanceId();
    }

    private boolean initializeInstanceId() {
        if (instanceId > 0) {
            return true;
        }
        if (applicationId <= 0) {
            return false;
        }
        try {
            // Retry.execute receives 3 and the request; if it throws, the assignment is skipped,
            // instanceId keeps its old value, and the catch returns false.
            instanceId = Retry.execute(3, new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // The instance is identified by host IP and process UUID, both URL-encoded as
                    // UTF-8, plus the application id.
                    String url = masterUrl + "/naming/ins?ip=" + URLEncoder.encode(operationSystemService.getIp(), "UTF-8")
                            + "&path=" + URLEncoder.encode(operationSystemService.getUUID(), "UTF-8") + "&appId="
                            + applicationId;
                    String body = HttpClient.doGet(url);
                    // An empty body throws, so it counts as a failed attempt; a non-numeric body
                    // makes Integer.valueOf throw as well.
                    if (StringUtil.isEmpty(body)) {
                        throw new Exception("EvleRix can't get instanceId for your jvm process!");
                    }
                    return Integer.valueOf(body);
                }
            });
            // A zero or negative reply is stored but counts as a failure, so the next retry asks
            // again.
            if (instanceId > 0) {
                LOGGER.info("EvleRix Instance Id initialized. instanceId={}", instanceId);
                // Tells config consumers that INSTANCE_ID now has a value in getConfig.
                if (updateListener != null) {
                    updateListener.onConfigUpdate(Collections.singletonList(ConfigKey.INSTANCE_ID.key()));
                }
                return true;
            } else {
                LOGGER.warn("Can't get valid Instance Id. appId={}", applicationId);
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("EvleRix get instanceId failed.", e);
            return false;
        }
    }

    private boolean initializeAppId() {
        if (applicationId > 0) {
            return true;
        }
        try {
            final String appName = operationSystemService.getAppName();
            // Both app name and platform name are required; without either, no request is sent.
            if (StringUtil.isEmpty(appName)) {
                LOGGER.warn("miss AppName setting. can't initialize AppId.");
                return false;
            }
            final String platformName = operationSystemService.getPlatformName();
            if (StringUtil.isEmpty(platformName)) {
                LOGGER.warn("miss PlatformName setting. can't initialize AppId.");
                return false;
            }
            // As with the instance id, an exception from Retry.execute leaves applicationId
            // unchanged and ends in the catch.
            applicationId = Retry.execute(3, new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    String body = HttpClient.doGet(masterUrl + "/naming/app/id?" + "platformName="
                            + URLEncoder.encode(platformName, "UTF-8") + "&appName=" + URLEncoder.encode(appName, "UTF-8"));
                    if (StringUtil.isEmpty(body)) {
                        throw new Exception("EvleRix can't get appId. appName=" + appName + "platform=" + platformName);
                    }
                    return Integer.valueOf(body);
                }
            });
            if (applicationId > 0) {
                LOGGER.info("Application Id initialized. appId={}", applicationId);
                if (updateListener != null) {
                    updateListener.onConfigUpdate(Collections.singletonList(ConfigKey.APPLICATION_ID.key()));
                }
                return true;
            } else {
                LOGGER.warn("Can't get valid Application Id. appId={} appName={}", applicationId, appName);
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("EvleRix get appId failed.", e);
            return false;
        }
    }

    /**
     * Returns the master's positive id. It returns 0 when the application id is not positive, the
     * body is empty, the reply is not above 0, or the request or parse throws; callers treat 0 as
     * "try again later".
     */
    private int requestOperationId(int applicationId, String operationName) {
        LOGGER.debug("request operation id. applicationId={} operationName={}", applicationId, operationName);
        if (applicationId > 0) {
            try {
                String body = HttpClient.doGet(
                        masterUrl + "/naming/op?op=" + URLEncoder.encode(operationName, "UTF-8") + "&appId=" + applicationId);
                if (StringUtil.isEmpty(body)) {
                    return 0;
                }
                int ret = Integer.valueOf(body);
                if (ret <= 0) {
                    return 0;
                }
                return ret;
            } catch (Exception e) {
                LOGGER.warn("get operationId error. applicationId={} operationName={}", applicationId, operationName, e);
            }
        }
        return 0;
    }

    @Override
    public List<String> keys() {
        // Both keys are always listed, even before their ids exist; getConfig returns null for a
        // key until its id is positive.
        return Arrays.asList(ConfigKey.APPLICATION_ID.key(), ConfigKey.INSTANCE_ID.key());
    }

    @Override
    public String getConfig(String key) {
        // Example: with applicationId 5 and instanceId -1, APPLICATION_ID yields "5" and
        // INSTANCE_ID yields null.
        if (ObjectUtils.equals(key, ConfigKey.APPLICATION_ID.key()) && applicationId > 0) {
            return String.valueOf(applicationId);
        }
        if (ObjectUtils.equals(key, ConfigKey.INSTANCE_ID.key()) && instanceId > 0) {
            return String.valueOf(instanceId);
        }
        return null;
    }

    @Override
    public int configOrder() {
        return 100;
    }

    @Override
    public void addUpdateListener(ConfigUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    @Override
    public boolean refresh(long version) {
        // There is nothing to pull, because the ids change only in the initialize methods, which
        // notify the listener themselves.
        return true;
    }

    /**
     * A retry task for one empty holder. It reads the current applicationId on each run, so it can
     * succeed once the application id is known.
     */
    private class OperationIdRequestTask extends DelayedTask.AbstractDelayedTask {

        private final NamedIntIdHolder idHolder;

        private OperationIdRequestTask(NamedIntIdHolder idHolder, long delayMillis) {
            super(delayMillis);
            this.idHolder = idHolder;
        }

        @Override
        public boolean process() {
            int operationId = requestOperationId(applicationId, idHolder.getName());
            if (operationId > 0) {
                idHolder.setup(operationId);
                LOGGER.debug("operation id initialize success. {}", idHolder);
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "OperationIdRequestTask{" + "idHolder=" + idHolder + "} " + super.toString();
        }
    }

    /**
     * Re-runs tryInitialize until both ids are set; retryCount only feeds the warning log.
     */
    private class ReinitializeDelayedTask extends DelayedTask.AbstractDelayedTask {

        private final AtomicInteger retryCount;
        private final int retryDelaySeconds;

        public ReinitializeDelayedTask(int retryDelaySeconds) {
            super(TimeUnit.SECONDS.toMillis(retryDelaySeconds));
            this.retryDelaySeconds = retryDelaySeconds;
            this.retryCount = new AtomicInteger();
        }

        @Override
        public boolean process() {
            retryCount.incrementAndGet();
            if (tryInitialize()) {
                return true;
            }
            LOGGER.warn("RemoteIdGenerateService initialize fault. will retry later. delay={}s times={}", retryDelaySeconds,
                    retryCount);
            return false;
        }
    }
}
