/*
 * Offers two locking schemes. The first is a SETNX lock on a prefixed key in the sharded pool:
 * ifLocked tries to claim the key and, only on success, runs the caller's consumer and deletes the
 * key afterwards. The second is a Redisson read-write lock whose client is built in the init hook.
 * initRedissonClient must therefore run, as the factory arranges, before getLock or releaseLock.
 */
package com.zentaro.cache.loader;

import com.zentaro.cache.config.JedisPoolRegistry;
import com.zentaro.cache.config.RedisConfig;
import com.zentaro.cache.constant.CacheGroup;
import com.zentaro.common.model.Result;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RReadWriteLock;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

public class CacheLock<
        K
        > extends AbstractCacheLoader<K, Long> {

    private static final Logger log = LoggerFactory.getLogger(CacheLock.class);

    @Resource
    private JedisPoolRegistry registry;

    private String confKey;

    private RedissonClient redissonClient;

    /**
     * Uses the config named by confKey when it has text, else the registry default, and points
     * Redisson at that single host and port with its password.
     */
    @PostConstruct
    public void initRedissonClient() {
        RedisConfig config = StringUtils.hasText(confKey)
                ? registry.getConfig(confKey)
                : registry.getDefaultConfig();
        Config redConfig = new Config();
        String uri = "redis://" + config.getHost() + ":" + config.getPort();
        redConfig.useSingleServer().setAddress(uri).setPassword(config.getPassword());
        this.redissonClient = Redisson.create(redConfig);
    }

    public CacheLock(ShardedJedisPool shardedJedisPool, String prefix) {
        super(shardedJedisPool, CacheGroup.LOCK.name(), prefix, 0, null);
    }

    private Result<Long, Object> tryLock(ShardedJedis shardedJedis, K key) {
        return tryLock(shardedJedis, key, null);
    }

    /**
     * SETNX stores the value only if the key is absent, so success returns the lock value and any
     * existing key yields an error result of 0.
     */
    private Result<Long, Object> tryLock(ShardedJedis shardedJedis, K key, Long lockValue) {
        return shardedJedis.setnx(cacheKey(key), String.valueOf(lockValue)) > 0
                ? Result.of(lockValue)
                : Result.error(0);
    }

    private Long checkLock(ShardedJedis shardedJedis, K key) {
        String lockStr = shardedJedis.get(cacheKey(key));
        // A missing key reads as 0.
        return lockStr == null ? 0 : Long.valueOf(lockStr);
    }

    private Result<Long, Object> tryLock(K key) {
        ShardedJedis shardedJedis = shardedJedisPool.getResource();
        try {
            Long lockVal = checkLock(shardedJedis, key);
            // The stored value is 1001 ms beyond the later of the current lock value and now; with
            // no lock and now at 1000000 it is 1001001.
            Long nextLock = Math.max(lockVal, System.currentTimeMillis()) + 1001;
            return tryLock(shardedJedis, key, nextLock);
        } finally {
            shardedJedisPool.returnResource(shardedJedis);
        }
    }

    public Result.OtherwiseResult ifLocked(Consumer<Long> lockConsumer) {
        return ifLocked(null, lockConsumer);
    }

    public Result.OtherwiseResult ifLocked(K key, Consumer<Long> lockConsumer) {
        return tryLock(key)
                .onSuccess(val -> {
                    try {
                        // Deletion sits in finally, so the key is released even when the consumer
                        // throws; a null consumer also throws here and the key is still deleted.
                        Objects.requireNonNull(lockConsumer).accept(val);
                    } finally {
                        del(key);
                    }
                });
    }

    public void getLock(String key){
        RReadWriteLock mylock = redissonClient.getReadWriteLock(key);
        RLock rlock = mylock.writeLock();
        // Blocks until the write lock is held, with a 10-second lease after which Redisson
        // releases it on its own.
        rlock.lock(10, TimeUnit.SECONDS);
    }

    public void releaseLock(String key){
        redissonClient.getReadWriteLock(key).writeLock().unlock();
    }

    public void setConfKey(String confKey) {
        this.confKey = confKey;
    }
}
