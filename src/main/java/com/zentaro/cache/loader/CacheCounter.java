/*
 * Keeps numeric counters in Redis under the COUNTER group, incremented with INCRBY and read back
 * as Long through the base loader.
 */
package com.zentaro.cache.loader;

import com.zentaro.cache.constant.CacheGroup;

import java.io.UnsupportedEncodingException;

import lombok.extern.slf4j.Slf4j;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

@Slf4j
public class CacheCounter<K> extends AbstractCacheLoader<K, Long> {

    /**
     * 缓存计数器
     * @param shardedJedisPool redis连接池
     * @param prefix           key标识前缀
     * @param expireSeconds    缓存时间（0=永久）
     */
    public CacheCounter(ShardedJedisPool shardedJedisPool, String prefix, Integer expireSeconds) {
        // No miss loader is passed, so reading a counter that was never incremented gives null
        // rather than 0.
        super(shardedJedisPool, CacheGroup.COUNTER.name(), prefix, expireSeconds, null);
    }

    public Long incrBy(Integer inc) {
        return incrBy((long) inc);
    }

    public Long incrBy(Long inc) {
        return incrBy(null, inc);
    }

    public Long incrBy(K key, Integer inc) {
        return incrBy(key, (long) inc);
    }

    public Long incrBy(K key, Long inc) {
        ShardedJedis shardedJedis = shardedJedisPool.getResource();
        try {
            // Existence is checked first so the expiry is set only when this increment creates the
            // key, or finds it without one, not reset on each call.
            boolean exists = shardedJedis.exists(cacheKey(key));
            Long newCount = shardedJedis.incrBy(cacheKey(key).getBytes("utf-8"), inc);
            // With expireSeconds 60, the first call creates the key and sets 60 s, and later calls
            // skip expire while the TTL is positive; the key vanishes 60 s after creation and the
            // next increment starts again from inc.
            if (expireSeconds > 0 && (!exists || shardedJedis.ttl(cacheKey(key)) < 0)) {
                shardedJedis.expire(cacheKey(key).getBytes("utf-8"), expireSeconds);
            }
            return newCount;
        } catch (UnsupportedEncodingException e) {
            // Only encoding failures are caught and mapped to 0; Redis errors propagate after the
            // connection is returned.
            log.error("increase counter {} by {} failed: ", cacheKey(key), inc, e);
            return 0L;
        } finally {
            if (shardedJedis != null) {
                shardedJedisPool.returnResource(shardedJedis);
            }
        }
    }

    /**
     * These overrides only widen access to public; INCRBY stores decimal text, which parses as
     * JSON into the Long type resolved from the superclass.
     */
    @Override
    public Long get(K key) {
        return super.get(key);
    }

    @Override
    public Long get() {
        return super.get();
    }
}
