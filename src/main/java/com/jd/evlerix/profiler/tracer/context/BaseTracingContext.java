/*
 * Keeps tracing state as nested stacks: a stack of tracing nodes whose top is the current node,
 * and inside each node a stack of spans whose top is the active span, plus a separate stack of
 * interceptor contexts. createSpan opens a node when none exists, either from a carrier or as a
 * new sampled trace, then pushes a span onto it. finish pops one span and runs the processors and
 * lifecycle handler of the top interceptor. When the last span of a node is popped, finish pops
 * the node and hands it to the reporter if its report flag is set. inject and snapshot export the
 * current trace, node, span, operation id and byte path for cross-process or async hand-off, and
 * extract and resume import them. Each span pushed by createSpan or resume must be popped by one
 * finish, finishButNoReport or dropCurrentSpan.
 */
package com.jd.evlerix.profiler.tracer.context;

import com.jd.evlerix.profiler.common.protocol.CarrierPath;
import com.jd.evlerix.profiler.common.protocol.CarrierPaths;
import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.common.protocol.ID;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.common.tracer.ComponentType;
import com.jd.evlerix.profiler.common.util.ByteUtils;
import com.jd.evlerix.profiler.common.util.SystemClock;
import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.load.InterceptorClassLoader;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.reporter.TracingReporter;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.IdGenerateService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.SpanLifeCycleHandler;
import com.jd.evlerix.profiler.tracer.plugin.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.SnapshotProcessor;
import com.jd.evlerix.profiler.tracer.sampling.SamplingPolicy;
import com.jd.evlerix.profiler.tracer.sampling.SamplingPolicyService;
import com.jd.evlerix.profiler.utils.ArrayStack;
import com.jd.evlerix.profiler.utils.CollectionUtils;
import com.jd.evlerix.profiler.utils.IntIdHolder;
import com.jd.evlerix.profiler.utils.SmartKey;

import java.util.List;

/**
 * 追踪上下文，用于创建、结束和上报Span
 */
public class BaseTracingContext implements TracingContext{
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseTracingContext.class);

    /**
     * Defaults used until the configuration trackers below replace them; a changed span limit only
     * reaches nodes created afterwards, because it is passed into each new TracingNodeContext.
     */
    public static final int DEFAULT_MAX_SPAN_PER_NODE = 1000;//一个trace node最大span数
    public static final int DEFAULT_NODE_STACK_SIZE = 100;//tracing node栈的最大深度
    //生成TraceId、OperationId以及NodeId的服务
    private final IdGenerateService idGenerateService;
    //上报数据服务
    private final TracingReporter tracingReporter;
    //采样策略服务
    private final SamplingPolicyService samplingPolicyService;

    /**
     * 拦截器栈：用于储存拦截器上下文对象 {@link InterceptorContext}
     */
    private final ArrayStack<InterceptorContext<?>> interceptorStack = new ArrayStack<>();

    /**
     * {@link TracingSpan}
     *
     * 当前调用链上的每一次调用都属于span节点，可以理解为请求树上的一条边
     *
     * 每一个span中，都存储有一般元数据，如该span归属的组件，操作ID（见{@link IdGenerateService#operationId(String)}），以及父节点、本身以及上层节点的span ID等一系列信息。
     */
    //tracing node栈，栈顶为当前的tracing node
    private ArrayStack<TracingNodeContext> tracingNodeStack = new ArrayStack<>();

    private final int appId;
    /**
     * Four-byte form of appId, computed once; it prefixes every path element built by inject and
     * snapshot.
     */
    private final byte[] appIdBytes;

    // config
    private int maxSpanPerNode = DEFAULT_MAX_SPAN_PER_NODE;
    private int maxNodeStackSize = DEFAULT_NODE_STACK_SIZE;

    /**
     * Creates the context and tracks the node size configuration.
     *
     * @param profilerContext current profiler context
     * @param idGenerateService service generating ids
     */
    public BaseTracingContext(final ProfilerContext profilerContext,
                              final IdGenerateService idGenerateService) {
        this.idGenerateService = idGenerateService;
        this.tracingReporter = profilerContext.getService(TracingReporter.class);
        this.samplingPolicyService = profilerContext.getService(SamplingPolicyService.class);
        this.appId = idGenerateService.applicationId();
        this.appIdBytes = ByteUtils.intToBytes(this.appId);
        ConfigurationService configurationService = profilerContext.getService(ConfigurationService.class);
        // The tracker callbacks overwrite the plain fields, so later calls to initTracingNode and
        // resume read the newest value.
        configurationService.trackConfig(ConfigKey.APM_TRACING_NODE_MAX_SPAN, DEFAULT_MAX_SPAN_PER_NODE, new ConfigurationService.ConfigTracker<Integer>() {
            @Override
            public void update(SmartKey<Integer> key, Integer value) {
                maxSpanPerNode = value;
            }
        });
        configurationService.trackConfig(ConfigKey.APM_TRACING_NODE_STACK_SIZE, DEFAULT_NODE_STACK_SIZE, new ConfigurationService.ConfigTracker<Integer>() {
            @Override
            public void update(SmartKey<Integer> key, Integer value) {
                maxNodeStackSize = value;
            }
        });
    }

    /**
     * Fills the carrier with the current span's context so it can cross the process.
     *
     * @param carrier to carry the context for crossing process. The carrier should not be null.
     * @return true if inject success.
     */
    @Override
    public boolean inject(ContextCarrier carrier) {
        // Returns false, leaving the carrier untouched, when there is no node, the node has no
        // spans, or the active span is the no-op span, for example after an unresolved operation
        // name.
        TracingNodeContext tracingNode = currentTracingNode();
        if (tracingNode == null) {
            return false;
        }
        ArrayStack<TracingSpanContext> spanStack = tracingNode.getSpanStack();
        int size = spanStack.size();
        if (size == 0) {
            return false;
        }

        //当前活跃span，此处为栈顶的span节点
        TracingSpanContext currentSpan = activeSpanContext();
        if (!currentSpan.isAvailable()) {
            return false;
        }

        // With one span the bottom span is the active span already checked; with several, a no-op
        // entry span also blocks propagation.
        if (size > 1) {
            //栈底的头节点span也必须可用
            if (!firstSpanContext().isAvailable()) {
                return false;
            }
        }

        carrier.setSpanId(currentSpan.getSpanId())
                .setTraceId(tracingNode.getTraceId())
                .setTraceNodeId(tracingNode.getNodeId())
                .setAppId(appId)
                //当前span的操作id，见{@link IdGenerateService#operationId(String)}
                .setOpId(currentSpan.getOperationId())
                .setReport(tracingNode.isCarrierReport());

        ContextCarrier upstreamCarrier = tracingNode.getUpstreamCarrier();
        // A node started as a trace entry or adopted through extract has no upstream carrier, so
        // its path starts empty.
        CarrierPath upstreamPath = upstreamCarrier == null ? CarrierPaths.EMPTY : upstreamCarrier.getPath();
        // last span path
        byte[] currentSpanPathBytes = ByteUtils.concatBytes(appIdBytes, ByteUtils.intToBytes(currentSpan.getOperationId()));
        byte[] headSpanPathBytes = null;
        // With a single span the head is the current span, so it is not added twice; otherwise
        // only an inbound head span joins the path ahead of the current span.
        if (spanStack.size() > 1) {
            //头节点（和上文中头节点同指同一个span节点）
            TracingSpanContext headSpan = spanStack.get(0);
            //只有入站组件的头节点才加入path
            if (headSpan.getComponent().type() == ComponentType.IN_BOUND) {
                headSpanPathBytes = ByteUtils.concatBytes(appIdBytes, ByteUtils.intToBytes(headSpan.getOperationId()));
            }
        }
        carrier.setPath(CarrierPaths.create(upstreamPath, headSpanPathBytes, currentSpanPathBytes));
        return true;
    }

    //使用快照中的上下文填充carrier
    @Override
    public boolean inject(ContextCarrier carrier, ContextSnapshot snapshot) {
        // The path element below is built from the operation id, so only a snapshot that carries
        // one can be injected; snapshot(String, Component) sets it when the name resolves.
        if (snapshot == null || snapshot == ContextSnapshot.NOOP || snapshot.getOperationId() == null) {
            return false;
        }
        carrier.setSpanId(snapshot.getSpanId())
                .setTraceId(snapshot.getTraceId())
                //快照对应的异步节点id
                .setTraceNodeId(snapshot.getAsyncNodeId())
                .setAppId(appId)
                .setReport(snapshot.isReport())
                .setOpId(snapshot.getOperationId());
        CarrierPath upstreamPath = snapshot.getUpstreamPath();
        //appId和快照的操作ID组成当前节点的path
        byte[] currentSpanPathBytes = ByteUtils.concatBytes(appIdBytes, ByteUtils.intToBytes(snapshot.getOperationId()));
        carrier.setPath(CarrierPaths.create(upstreamPath, new byte[][]{currentSpanPathBytes}));
        return true;
    }

    //仅当当前node只有一个span时生效，从carrier中拷贝上游属性给该节点
    @Override
    public void extract(ContextCarrier carrier) {
        TracingNodeContext tracingNode = currentTracingNode();
        // The size check limits adoption to a node whose only span is its entry span; once nested
        // spans exist the carrier is ignored.
        if (carrier == null || tracingNode == null || tracingNode.getSpanStack().size() != 1) {
            return;
        }
        TracingSpanContext currentSpan = activeSpanContext();
        if (!currentSpan.isAvailable()) {
            return;
        }
        //记录父节点spanID
        currentSpan.setFatherSpanId(carrier.getSpanId());
        //父节点id、traceId以及上报开关
        tracingNode.setFatherNodeId(carrier.getTraceNodeId())
                .setTraceId(carrier.getTraceId())
                .setReport(carrier.isReport());
    }

    @Override
    public TracingSpan activeSpan() {
        return activeSpanContext();
    }

    /**
     * Returns the shared no-op span instead of null, so callers can test isAvailable or read
     * attributes without null checks.
     */
    private TracingSpanContext activeSpanContext() {
        TracingNodeContext tracingNode = currentTracingNode();
        TracingSpanContext spanContext = tracingNode == null ? null : tracingNode.getSpanStack().peekTop();
        return spanContext == null ? TracingSpanContext.noopInstance() : spanContext;
    }

    /**
     * The bottom of the span stack is the node's first span, which was pushed when the node was
     * opened.
     */
    private TracingSpanContext firstSpanContext(){
        TracingNodeContext tracingNode = currentTracingNode();
        TracingSpanContext spanContext = tracingNode == null ? null : tracingNode.getSpanStack().peekBottom();
        return spanContext == null ? TracingSpanContext.noopInstance() : spanContext;
    }

    @Override
    public TracingSpan createSpan(String operationName, Component component) {
        return createSpan(operationName, component, null);
    }

    @Override
    public TracingSpan createSpan(String operationName, Component component, ContextCarrier carrier) {
        //获取操作名对应的操作id
        IntIdHolder operationIdHolder = idGenerateService.operationId(operationName);
        // Operation ids come from idGenerateService; an unavailable id yields the no-op span for
        // this whole subtree.
        if (!operationIdHolder.isAvailable()) {
            // An open node still gets the no-op span pushed, so the caller's finish pops it
            // rather than the span below, and a resumed node is popped again.
            TracingNodeContext tracingNode = currentTracingNode();
            if (tracingNode != null) {
                tracingNode.getSpanStack().push(TracingSpanContext.noopInstance());
            }
            return TracingSpanContext.noopInstance();
        }
        // For the first span of a node there is no active span yet, so upperSpanId stays unset;
        // nested spans record the span that was active when they started.
        TracingSpanContext upperSpan = activeSpanContext();
        // True only when a brand-new trace was opened without a carrier; a node opened from a
        // carrier keeps the carrier's report flag and skips sampling.
        boolean isFirstNodeOfTrace = initTracingNode(carrier);
        TracingNodeContext tracingNode = currentTracingNode();
        //创建TracingSpanContext、以及唯一标识ID（每个node由1开始递增）
        TracingSpanContext span = new TracingSpanContext(component, operationName, operationIdHolder.getId(), tracingNode.nextSpanId());
        // The carrier still sets the father span id even when a node already exists and the
        // carrier did not open it.
        if (carrier != null) {
            span.setFatherSpanId(carrier.getSpanId());
        }
        if (upperSpan.isAvailable()) {
            span.setUpperSpanId(upperSpan.getSpanId());
        }

        // Sampling runs once per trace at its entry node; if no policy is found the node keeps its
        // default report flag.
        if (isFirstNodeOfTrace) {
            SamplingPolicy samplingPolicy = samplingPolicyService.getSamplingPolicy(component, operationName);
            if (samplingPolicy != null) {
                tracingNode.setReport(samplingPolicy.doSample());
            }
        }
        // The handler comes from the class loader of the top interceptor context; with no
        // interceptor pushed, it is null and the call is skipped. Handler failures are logged so
        // they do not break the traced call.
        SpanLifeCycleHandler spanLifeCycleHandler = getLocalService(SpanLifeCycleHandler.class);
        if (spanLifeCycleHandler != null) {
            try {
                spanLifeCycleHandler.onSpanStarted(tracingNode, span);
            } catch (Exception e) {
                LOGGER.warn("invoke SpanLifeCycleHandler error", e);
            }
        }

        //启动创建的TracingSpanContext
        span.start();
        //总span容器添加当前span
        tracingNode.addSpan(span);
        //将该tracingSpan添加至栈
        tracingNode.getSpanStack().push(span);
        return span;
    }

    //将拦截器上下文对象加入拦截器栈
    @Override
    public void pushInterceptor(InterceptorContext<?> interceptorContext) {
        // The top interceptor supplies the class loader, metric processor and snapshot processors,
        // so finish must run before the matching popInterceptor for them to apply.
        interceptorStack.push(interceptorContext);
    }

    //将拦截器上下文对象从拦截器栈中取出
    @Override
    public InterceptorContext<?> popInterceptor() {
        return interceptorStack.pop();
    }

    @Override
    public TracingNodeContext currentTracingNode() {
        return tracingNodeStack.peekTop();
    }

    private <T> T getLocalService(Class<T> clazz){
        InterceptorClassLoader environment = currentEnvironment();
        if(environment!=null){
            return environment.getLoaclService(clazz);
        }
        return null;
    }

    private MetricProcessor metricProcessor(){
        InterceptorContext<?> interceptorContext = currentInterceptor();
        return interceptorContext!=null?interceptorContext.getMetricProcessor():null;
    }

    private List<SnapshotProcessor> snapshotProcessors(){
        InterceptorContext<?> interceptorContext = currentInterceptor();
        return interceptorContext!=null?interceptorContext.getSnapshotProcessors():null;
    }

    private InterceptorClassLoader currentEnvironment(){
        InterceptorContext<?> interceptorContext = currentInterceptor();
        if(interceptorContext!=null){
            return interceptorContext.getClassLoader();
        }
        return null;
    }

    private InterceptorContext<?> currentInterceptor(){
        return interceptorStack.peekTop();
    }

    //当前没有tracing node时初始化tracingNodeContext，它是TracingContext最重要的承载数据
    private boolean initTracingNode(ContextCarrier carrier) {
        // Returns false and creates nothing when a node is already open.
        if (currentTracingNode() != null) {
            return false;
        }
        // Wall-clock start time for reporting, plus a nanosecond benchmark that the node keeps for
        // its timing.
        long currentMillis = SystemClock.millisTime();
        long benchmarkNano = SystemClock.nanoTime();
        //来自上游节点的透传，沿用上游的traceId和上报开关
        if (carrier != null) {
            // The carrier's trace id and report flag are reused and a fresh node id is generated,
            // with the carrier's node id becoming the father.
            tracingNodeStack.add(new TracingNodeContext(carrier.getTraceId(), idGenerateService.traceNodeId(), maxSpanPerNode)
                    .setFatherNodeId(carrier.getTraceNodeId())
                    .setUpstreamCarrier(carrier)
                    .setStartMillis(currentMillis)
                    .setBenchmarkNano(benchmarkNano)
                    .setReport(carrier.isReport()));
            return false;
        }
        //是调用链入口时，则生成一个唯一标识作为traceId和nodeId
        ID id = idGenerateService.traceId();
        // At a trace entry the same generated ID serves as both the trace id and the node id.
        tracingNodeStack.add(new TracingNodeContext(id, id, maxSpanPerNode)
                .setStartMillis(currentMillis)
                .setBenchmarkNano(benchmarkNano));
        //返回true表示这是trace的首个节点
        return true;
    }


    @Override
    public void finish() {
        // doFinish returns a node only when its last span was popped, so a nested finish reports
        // nothing.
        report(doFinish());
    }

    @Override
    public void dropCurrentSpan() {
        // Pops without finishing the span or running any processor; if the node empties it is
        // popped and dropped without a report.
        TracingNodeContext tracingNode = currentTracingNode();
        if (tracingNode != null) {
            ArrayStack<TracingSpanContext> spanStack = tracingNode.getSpanStack();
            spanStack.pop();
            if (spanStack.isEmpty()) {
                tracingNodeStack.pop();
            }
        }
    }

    //结束当前的span节点，但不上报
    @Override
    public TracingNodeContext finishButNoReport() {
        // The returned node, when it is non-null, can be passed to report later.
        return doFinish();
    }

    @Override
    public void report(TracingNodeContext finishedTracingNode) {
        // Null means the node is still open; nodes not chosen for reporting are discarded here.
        if (finishedTracingNode != null && finishedTracingNode.isReport()) {
            tracingReporter.report(finishedTracingNode.exportReport());
        }
    }

    private TracingNodeContext doFinish() {
        TracingNodeContext tracingNode = currentTracingNode();
        if (tracingNode == null) {
            return null;
        }
        ArrayStack<TracingSpanContext> spanStack = tracingNode.getSpanStack();
        if (spanStack.isEmpty()) {
            return null;
        }
        //每结束一次弹出栈顶的span
        TracingSpanContext span = spanStack.pop();
        // A no-op span is popped like any other but is never finished, processed or handed to the
        // handler.
        if (span.isAvailable()) {
            span.finish();
            //通知node该span已结束
            tracingNode.onSpanFinish(span);
            // One failed span marks its whole node as failed.
            if (span.isHasError()) {
                tracingNode.setHasError(true);
            }
            MetricProcessor metricProcessor = metricProcessor();
            if (metricProcessor != null){
                metricProcessor.processMetric(this,span);
            }

            List<SnapshotProcessor> snapshotProcessors = snapshotProcessors();
            if (!CollectionUtils.isEmpty(snapshotProcessors)){
                for(SnapshotProcessor snapshotProcessor:snapshotProcessors){
                    snapshotProcessor.processSnapshot(this,span);
                }
            }

            SpanLifeCycleHandler spanLifeCycleHandler = getLocalService(SpanLifeCycleHandler.class);
            if (spanLifeCycleHandler != null) {
                try {
                    // After the pop, activeSpan() is the parent span that is now on top, or the
                    // no-op span if this was the last one.
                    spanLifeCycleHandler.onSpanStopped(tracingNode, span, activeSpan());
                } catch (Exception e) {
                    LOGGER.warn("invoke SpanLifeCycleHandler error", e);
                }
            }
        }
        // Popping the node here is what makes the next createSpan open a fresh node.
        if (spanStack.isEmpty()) {
            tracingNodeStack.pop();
            return tracingNode;
        }
        //node尚未结束，不返回
        return null;
    }


    /*
    异步场景下，调用端需要进行Snapshot，将上下文信息绑定到新的ContextSnapshot当中，异步回调时提取这个ContextSnapshot继续追踪
     */
    @Override
    public ContextSnapshot snapshot(){
        TracingSpanContext currentSpanContext = activeSpanContext();
        // Returns null when there is no active span, so callers must check before resuming.
        if (!currentSpanContext.isAvailable()) {
            return null;
        }
        ContextSnapshot snapshot = new ContextSnapshot();
        TracingNodeContext tracingNode = currentTracingNode();
        ContextCarrier upstreamCarrier = tracingNode.getUpstreamCarrier();
        CarrierPath upstreamPath = upstreamCarrier == null ? CarrierPaths.EMPTY : upstreamCarrier.getPath();
        //头节点为入站组件时，将其加入path
        byte[] headSpanPathBytes = null;
        // The active span is available, so the stack is non-empty and index 0 is the node's first
        // span.
        TracingSpanContext headSpan = tracingNode.getSpanStack().get(0);
        if (headSpan.getComponent().type() == ComponentType.IN_BOUND) {
            headSpanPathBytes = ByteUtils.concatBytes(appIdBytes, ByteUtils.intToBytes(headSpan.getOperationId()));
        }
        // A fresh async node id is generated for the resumed side, while the current node and
        // active span become its father node and father span.
        snapshot.setTraceId(tracingNode.getTraceId())
                .setFatherSpanId(currentSpanContext.getSpanId())
                .setFatherNodeId(tracingNode.getNodeId())
                .setAsyncNodeId(idGenerateService.traceNodeId())
                .setReport(tracingNode.isCarrierReport())
                .setBenchmarkNano(tracingNode.getBenchmarkNano())
                .setNodeStartMillis(tracingNode.getStartMillis())
                .setComponent(currentSpanContext.getComponent())
                //上游path加上头节点path
                .setUpstreamPath(CarrierPaths.create(upstreamPath, new byte[][]{headSpanPathBytes}));
        return snapshot;
    }

    @Override
    public ContextSnapshot snapshot(String operationName, Component component) {
        ContextSnapshot snapshot = new ContextSnapshot();
        TracingSpanContext currentSpanContext = activeSpanContext();
        // Resolved up front because both branches below use it.
        IntIdHolder operationIdHolder = idGenerateService.operationId(operationName);
        if(currentSpanContext.isAvailable()){

            // Replaces the empty snapshot from the first line; it cannot be null here because the
            // active span was checked.
            snapshot = snapshot();
            if (operationName == null || component == null){
                return snapshot;
            }
            if (!operationIdHolder.isAvailable()){
                return snapshot;
            }
            // Span id 1 is later taken by resume as the first span of the async node, and the
            // node's span counter then continues from 2.
            snapshot.setComponent(component)
                    .setOperationId(operationIdHolder.getId())
                    .setOperationName(operationName)
                    .setSpanId(1);
        }else if (operationName != null && component != null){
            if (!operationIdHolder.isAvailable()){
                return null;
            }
            ID id = idGenerateService.traceId();
            snapshot.setTraceId(id)
                    .setFatherSpanId(0)
                    .setAsyncNodeId(id)
                    .setSpanId(1)
                    .setReport(false)
                    .setBenchmarkNano(SystemClock.nanoTime())
                    .setNodeStartMillis(SystemClock.millisTime())
                    .setComponent(component)
                    .setOperationId(operationIdHolder.getId())
                    .setOperationName(operationName);
            SamplingPolicy samplingPolicy = samplingPolicyService.getSamplingPolicy(component, operationName);
            if (samplingPolicy != null) {
                snapshot.setReport(samplingPolicy.doSample());
            }
        }else {
            return null;
        }
        return snapshot;
    }

    @Override
    public TracingSpan resume(ContextSnapshot contextSnapshot, Component component, String operationName) {
        //HEADER快照直接创建新的span
        if (contextSnapshot == ContextSnapshot.HEADER) {
            return createSpan(operationName, component);
        }
        //将snapshot中存储的信息恢复到当前的{@link TracingContext}中
        if (!resume(contextSnapshot)){
            TracingNodeContext tracingNode = currentTracingNode();
            if (tracingNode != null) {
                tracingNode.getSpanStack().push(TracingSpanContext.noopInstance());
            }
            return TracingSpanContext.noopInstance();
        }

        if (component == null){
            // Falls back to the snapshot's component, then to UNKNOWN.
            component = contextSnapshot.getComponent() == null? BuiltInComponent.UNKNOWN:contextSnapshot.getComponent();
        }
        //在恢复的tracing node中创建一个新的关联span
        TracingSpan span = createSpan(operationName, component, null).setFatherSpanId(contextSnapshot.getFatherSpanId());
        // A snapshot span id replaces the generated one; for id 1 the counter becomes 2, so the
        // next span in this node gets a different id.
        if (contextSnapshot.getSpanId()!=null){
            span.setSpanId(contextSnapshot.getSpanId());
            currentTracingNode().setSpanIdCounter(contextSnapshot.getSpanId()+1);
        }
        currentTracingNode().setUpstreamCarrier(new ContextCarrier().setPath(contextSnapshot.getUpstreamPath()));
        return span;
    }

    @Override
    public TracingSpan resume(ContextSnapshot contextSnapshot, String operationName) {
        return resume(contextSnapshot,null,operationName);
    }

    @Override
    public boolean resume(ContextSnapshot contextSnapshot) {
        // Refuses once the stack holds more than maxNodeStackSize nodes; with the default 100, a
        // stack of 100 can still grow to 101 and then further resumes fail.
        if (contextSnapshot == null || tracingNodeStack.size() > maxNodeStackSize){
            return false;
        }
        // Pushes a node with an empty span stack; until a span is created, inject and extract
        // return early, and finish returns null without popping the node.
        ID currentAsyncNodeId = contextSnapshot.getAsyncNodeId()==null? idGenerateService.traceNodeId(): contextSnapshot.getAsyncNodeId();
        //用快照中的信息初始化一个异步的tracing node
        tracingNodeStack.add(new TracingNodeContext(contextSnapshot.getTraceId(), currentAsyncNodeId, maxSpanPerNode)
                .setFatherNodeId(contextSnapshot.getFatherNodeId())
                .setStartMillis(contextSnapshot.getNodeStartMillis())
                .setReport(contextSnapshot.isReport())
                .setBenchmarkNano(contextSnapshot.getBenchmarkNano())
                .setAsync(true)
                .setUpstreamCarrier(new ContextCarrier().setPath(contextSnapshot.getUpstreamPath())));
        return true;
    }

    @Override
    public boolean isCollectDetail() {
        TracingNodeContext tracingNode = currentTracingNode();
        // False when no node is open.
        return tracingNode !=null && tracingNode.isCarrierReport();
    }

    @Override
    public boolean isTracing() {
        return currentTracingNode()!=null;
    }

    @Override
    public Component activeSpanComponent() {
        return activeSpanContext().getComponent();
    }

    @Override
    public ContextCarrier getUpstreamCarrier() {
        TracingNodeContext tracingNode = currentTracingNode();
        if (tracingNode == null){
            return null;
        }
        return tracingNode.getUpstreamCarrier();
    }

    @Override
    public void setActiveSpanAttribute(Object attribute) {
        activeSpanContext().setAttribute(attribute);
    }

    @Override
    public <T> T getActiveSpanAttribute() {
        return activeSpanContext().getAttribute();
    }


    //获取当前调用链的traceId
    @Override
    public ID traceId() {
        TracingNodeContext tracingNode = currentTracingNode();
        // Returns ID.NOOP rather than null when nothing is being traced.
        return tracingNode != null ? tracingNode.getTraceId() : ID.NOOP;
    }
}
