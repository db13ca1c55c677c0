/*
 * A general-purpose cache loader over a sharded Redis pool whose values are untyped Objects. Every
 * method forwards to the base loader, and evict and evictList expose single and batch deletion
 * under cache-oriented names.
 */
package com.zentaro.cache.loader;

import java.lang.reflect.Type;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.ShardedJedisPool;

public class CacheLoader<K> extends AbstractCacheLoader<K, Object> {

    private static final Logger log = LoggerFactory.getLogger(CacheLoader.class);

    public CacheLoader(ShardedJedisPool shardedJedisPool,
                       String group,
                       String prefix,
                       Integer expireSeconds,
                       CacheMissLoader<K, Object> missLoader,
                       Type type) {
        super(shardedJedisPool, group, prefix, expireSeconds, missLoader, type);
    }

    public void evict(K key) {
        del(key);
    }

    public void evictList(List<K> keys) {
        delList(keys);
    }

    /**
     * These overrides only re-expose the inherited get, set and getList with Object as the value
     * type.
     */
    @Override
    public Object get(K key) {
        return super.get(key);
    }

    @Override
    public void set(K key, Object value) {
        super.set(key, value);
    }

    @Override
    public List<Object> getList(List<K> keys) {
        return super.getList(keys);
    }
}
