package com.fenbelio.adwell.util;

/** A {@link android.util.LruCache} whose capacity can grow after it is made. */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }

    /** Grows the cache to hold at least minCapacity; it never shrinks. */
    public void ensureCapacity(int minCapacity) {
        if (minCapacity > maxSize()) {
            resize(minCapacity);
        }
    }
}
