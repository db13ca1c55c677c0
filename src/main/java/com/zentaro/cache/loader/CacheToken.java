/*
 * A String-valued loader in the TOKEN group, with an optional miss loader handed to the base
 * class. Its overrides only expose the inherited get, set and del as public methods.
 */
package com.zentaro.cache.loader;

import com.zentaro.cache.constant.CacheGroup;

import redis.clients.jedis.ShardedJedisPool;

public class CacheToken<
        K
        > extends AbstractCacheLoader<K, String> {

    public CacheToken(ShardedJedisPool shardedJedisPool,
                      String prefix,
                      Integer expireSeconds,
                      CacheMissLoader<K, String> missLoader) {
        super(shardedJedisPool, CacheGroup.TOKEN.name(), prefix, expireSeconds, missLoader);
    }

    @Override
    public void del(K key) {
        super.del(key);
    }

    @Override
    public String get(K key) {
        return super.get(key);
    }

    /**
     * The keyless get and set forward to the base class's keyless forms.
     */
    @Override
    public String get() {
        return super.get();
    }

    @Override
    public void set(String value) {
        super.set(value);
    }

    @Override
    public void set(K key, String value) {
        super.set(key, value);
    }

}
