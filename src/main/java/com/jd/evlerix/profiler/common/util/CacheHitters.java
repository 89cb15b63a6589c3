package com.jd.evlerix.profiler.common.util;

import evlerix.shade.com.google.common.hash.BloomFilter;
import evlerix.shade.com.google.common.hash.Funnel;

/**
 * {@link CacheHitter}的工厂
 */
public class CacheHitters {

    /**
     * A bloom filter backed hitter: a hit may be a false positive, a miss never is. Thread-safe.
     */
    public static <T> CacheHitter<T> bloomFilter(Funnel<? super T> funnel, int expectedInsertions) {
        return new BloomFilterCacheHitter<T>(funnel, expectedInsertions);
    }

    private static final class BloomFilterCacheHitter<T> implements CacheHitter<T> {
        private final Funnel<? super T> funnel;
        private final int expectedInsertions;
        private BloomFilter<T> bloomFilter;

        private BloomFilterCacheHitter(Funnel<? super T> funnel, int expectedInsertions) {
            this.funnel = funnel;
            this.expectedInsertions = expectedInsertions;
            this.bloomFilter = BloomFilter.create(funnel, expectedInsertions);
        }

        @Override
        public void tryHit(T elem, HitHandler<T> handler) {
            boolean miss;
            // Guava's BloomFilter is not thread-safe. put returns true only when the bits changed,
            // i.e. the element was certainly not recorded before.
            synchronized (this) {
                miss = bloomFilter.put(elem);
            }
            if (miss) {
                handler.onMiss(elem);
            } else {
                handler.onHit(elem);
            }
        }

        @Override
        public synchronized void clear() {
            // BloomFilter has no clear, so an empty one takes its place.
            bloomFilter = BloomFilter.create(funnel, expectedInsertions);
        }
    }
}
