/*
 * Records presence flags in the MARK group. A mark stores the current time in milliseconds under
 * the key, unmark deletes it, and marked reports whether any value is present. Keyless variants
 * act on a null key or the base class's keyless setter. Variants without an expiry fall back to
 * the configured expireSeconds.
 */
package com.zentaro.cache.loader;

import com.zentaro.cache.constant.CacheGroup;

import java.util.List;

import redis.clients.jedis.ShardedJedisPool;

public class CacheMark<
        K
        > extends AbstractCacheLoader<K, Long> {

    public CacheMark(ShardedJedisPool shardedJedisPool,
                     String prefix,
                     Integer expireSeconds) {
        super(shardedJedisPool, CacheGroup.MARK.name(), prefix, expireSeconds, null);
    }

    public void mark(K key, Integer expireIn) {
        set(key, System.currentTimeMillis(), expireIn);
    }

    public void mark(K key) {
        mark(key, expireSeconds);
    }

    public void mark(Integer expireIn) {
        set(System.currentTimeMillis(), expireIn);
    }

    public void mark() {
        mark(expireSeconds);
    }

    public void unmark(K key) {
        del(key);
    }

    public void unmark() {
        unmark(null);
    }

    public boolean marked(K key) {
        // True for any stored value, whatever timestamp it holds.
        return get(key) != null;
    }

    public boolean marked() {
        return marked(null);
    }

    @Override
    public Long get() {
        return get(null);
    }

    @Override
    public Long get(K key) {
        return super.get(key);
    }

    @Override
    public List<Long> getList(List<K> keys) {
        return super.getList(keys);
    }
}
