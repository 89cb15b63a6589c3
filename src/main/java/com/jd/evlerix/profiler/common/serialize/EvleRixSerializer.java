package com.jd.evlerix.profiler.common.serialize;

public interface EvleRixSerializer {

    byte[] serialize(Object target) throws Exception;

    /**
     * 反序列化对象
     *
     * @param clz   bo 类型
     * @param bytes 反序列化字节
     * @param <T>   类型
     * @return 反序列化后的值
     */
    <T> T deserialize(Class<T> clz, byte[] bytes) throws Exception;
}
