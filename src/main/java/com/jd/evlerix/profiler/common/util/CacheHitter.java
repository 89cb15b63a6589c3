package com.jd.evlerix.profiler.common.util;

/**
 * 缓存命中器：判断元素是否已经出现过，并回调对应的处理
 */
public interface CacheHitter<T> {

    /**
     * Calls onHit if the element was (probably) seen before, otherwise records it and calls
     * onMiss.
     */
    void tryHit(T elem, HitHandler<T> handler);

    /**
     * Forgets every recorded element.
     */
    void clear();

    interface HitHandler<T> {

        void onHit(T elem);

        void onMiss(T elem);
    }
}
