/*
 * Enumerates the built-in tracing components, each with a numeric id, display name, ComponentType
 * direction, async flag, span-name prefix and protocol group. When the class loads, a static block
 * copies every constant into a map keyed by id, and match uses that map to turn an id back into a
 * constant, falling back to UNKNOWN. Each constant also carries one metric tag pair, keyed "CID",
 * holding its id as text.
 */
package com.jd.evlerix.profiler.common.tracer;

import com.jd.evlerix.profiler.common.protocol.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册的Components定义
 */
public enum  BuiltInComponent implements Component {
    /**
     * Id 0; match returns this constant for any id that is not in the table.
     */
    UNKNOWN(0, "Unknown", ComponentType.UNKNOWN, false, "X", "Unknown"),

    LOCAL_SPAN(1, "Local", ComponentType.LOCAL, false, "LO","Local"),
    OVERFLOW_SPAN(2, "Overflow", ComponentType.LOCAL, false,"Overflow","Overflow"),
    /**
     * Local kinds use ids 0 to 3 and integrations start at 3000. Ids must stay unique, because a
     * duplicate id would make the map keep only the constant inserted last.
     */
    CUSTOM_SPAN(3, "Custom", ComponentType.LOCAL, false, "CU","Custom"),

    JSF_CONSUMER(3000, "JsfConsumer", ComponentType.OUT_BOUND, false, "JsfC","Jsf"),
    JSF_PROVIDER(3001, "JsfProvider", ComponentType.IN_BOUND, false, "JsfP","Jsf"),
    DUBBO_CLIENT(3002, "DubboClient", ComponentType.OUT_BOUND, false, "DubboC","Dubbo"),
    DUBBO_SERVER(3003, "DubboServer", ComponentType.IN_BOUND, false, "DubboS","Dubbo"),
    APACHE_HTTPCLIENT(3004, "ApacheHttpClient", ComponentType.OUT_BOUND, false, "AHC","Http"),
    TOMCAT(3005, "Tomcat", ComponentType.IN_BOUND, false, "Tomcat","Http"),
    SERVLET(3006, "Servlet", ComponentType.LOCAL, false,"Servlet","Http"),
    JMQ_PRODUCER(3007,"JmqProducer", ComponentType.OUT_BOUND, false,"JmqP","Jmq"),
    /**
     * The message-queue consumers and SPRING_TASK_EXECUTOR are the only constants whose async flag
     * is true.
     */
    JMQ_CONSUMER(3008,"JmqConsumer", ComponentType.IN_BOUND, true,"JmqC","Jmq"),
    KAFKA_PRODUCER(3009,"KafkaProducer",ComponentType.OUT_BOUND,false,"KafkaP","Kafka"),
    KAFKA_CONSUMER(3010,"KafkaConsumer",ComponentType.IN_BOUND,true,"KafkaC","Kafka"),
    AMQ_PRODUCER(3011,"AmqProducer",ComponentType.OUT_BOUND,false,"AmqP","Amq"),
    AMQ_CONSUMER(3012,"AmqConsumer",ComponentType.IN_BOUND,true,"AmqC","Amq"),
    JIMDB(3013, "JimDB", ComponentType.THIRD_PARTY_INVOKER, false, "JimDB","JimDB"),
    MYSQL(3014, "Mysql", ComponentType.THIRD_PARTY_INVOKER, false, "MySQL","MySQL"),
    ES(3015, "Es", ComponentType.THIRD_PARTY_INVOKER, false, "Es","Es"),

    FASTJSON(3016,"Fastjson",ComponentType.LOCAL,false,"FJ","JSON"),
    JSF_CODEC(3017,"JsfCodec",ComponentType.LOCAL,false,"JsfCodec","Codec"),

    SPRING_TASK_EXECUTOR(3018,"SpringTaskExecutor",ComponentType.LOCAL,true,"SpringTaskExecutor","SpringTaskExecutor");


    /**
     * Filled only by the static block below; the enum constants are created before it runs, so
     * values() already returns every constant.
     */
    private static final Map<Integer, Component> MATCH_MAP = new HashMap<Integer, Component>();

    static {
        for (BuiltInComponent c : values()) {
            MATCH_MAP.put(c.id(), c);
        }
    }

    private final int id;
    private final String displayName;
    private final ComponentType type;
    private final boolean async;
    private final String namePrefix;
    private final String protocolName;
    private final Pair<String ,String>[] metricTags;

    BuiltInComponent(final int id, final String displayName, final ComponentType type, final boolean async, final String namePrefix,final String protocolName) {
        this.id = id;
        this.displayName = displayName;
        this.type = type;
        this.async = async;
        // The constructor appends "@" to the prefix, so JSF_CONSUMER's prefix becomes "JsfC@".
        this.namePrefix = namePrefix +"@";
        this.protocolName = protocolName;
        // Example: DUBBO_CLIENT gets the single pair ("CID", "3002"). getMetricTags returns this
        // same array instance each time.
        this.metricTags = Pair.asArray(Pair.of("CID", String.valueOf(id)));
    }

    @Override
    public int id() {
        return id;
    }

    @Override
    public String displayName() {
        return displayName;
    }

    @Override
    public String namePrefix() {
        return namePrefix;
    }

    @Override
    public ComponentType type() {
        return type;
    }

    @Override
    public String protocol() {
        return protocolName;
    }

    @Override
    public boolean isAsync() {
        return async;
    }

    /**
     * The int id is boxed for the lookup; an unregistered id such as 42 gets UNKNOWN, never null.
     */
    public static Component match(final int id) {
        Component c = MATCH_MAP.get(id);
        return c != null ? c : UNKNOWN;
    }

    @Override
    public Pair<String, String>[] getMetricTags() {
        return metricTags;
    }
}
