/*
 * A Spring component that turns a Redis config key into ready loaders. It looks up the sharded
 * pool for that key in the registry, fails fast when none is registered, and wraps the pool in a
 * CacheLoader, CacheToken or CacheLock. Shorter overloads fill in defaults and delegate down to
 * the full form. Lock loaders also pass through the bean factory, so their injected fields and
 * init hook run as they would for a container-managed bean.
 */
package com.zentaro.cache.loader;

import com.zentaro.cache.config.JedisPoolRegistry;
import com.zentaro.cache.constant.CacheGroup;

import java.lang.reflect.Type;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Component;

import redis.clients.jedis.ShardedJedisPool;

@Component
public class CacheLoaderFactory {

    @Resource
    private JedisPoolRegistry jedisPoolRegistry;

    @Resource
    private AutowireCapableBeanFactory beanFactory;

    /**
     * Defaults to an expiry of 0 seconds and no miss loader.
     */
    public <K> CacheLoader<K> buildCacheLoader(String configKey, String prefix, Type type) {
        return buildCacheLoader(configKey, prefix, 0, null, type);
    }

    public <K> CacheLoader<K> buildCacheLoader(String configKey, String prefix, Integer expireSeconds, Type type) {
        return buildCacheLoader(configKey, prefix, expireSeconds, null, type);
    }

    public <K> CacheLoader<K> buildCacheLoader(String configKey, String prefix, Integer expireSeconds,
                                               CacheMissLoader<K, Object> missLoader, Type type) {
        // Loaders built without an explicit group go into the CACHE group.
        return buildCacheLoader(configKey, CacheGroup.CACHE.name(), prefix, expireSeconds, missLoader, type);
    }

    public <K> CacheLoader<K> buildCacheLoader(String configKey, String group, String prefix, Integer expireSeconds,
                                               CacheMissLoader<K, Object> missLoader, Type type) {
        // Throws NullPointerException, with the config key in its message, when the registry has
        // no pool under that key.
        ShardedJedisPool pool = Objects.
                requireNonNull(jedisPoolRegistry.
                        get(configKey), "Redis config + [" + configKey + "] not found!");
        return new CacheLoader<>(pool, group, prefix, expireSeconds, missLoader, type);
    }

    public <K> CacheToken<K> buildTokenLoader(String prefix) {
        // Token and lock loaders default to the "cache" config key.
        return buildTokenLoader("cache", prefix);
    }

    public <K> CacheToken<K> buildTokenLoader(String configKey, String prefix) {
        return buildTokenLoader(configKey, prefix, 0, null);
    }

    public <K> CacheToken<K> buildTokenLoader(String configKey, String prefix, Integer expireSeconds,
                                              CacheMissLoader<K, String> missLoader) {
        ShardedJedisPool pool = Objects.
                requireNonNull(jedisPoolRegistry.
                        get(configKey), "Redis config + [" + configKey + "] not found!");
        return new CacheToken<>(pool, prefix, expireSeconds, missLoader);
    }

    public <K> CacheLock<K> buildLockLoader(String prefix) {
        return buildLockLoader("cache", prefix);
    }

    public <K> CacheLock<K> buildLockLoader(String configKey, String prefix) {
        ShardedJedisPool pool = Objects.
                requireNonNull(jedisPoolRegistry.
                        get(configKey), "Redis config + [" + configKey + "] not found!");
        CacheLock<K> lock = new CacheLock<>(pool, prefix);
        // Injects the registry and runs the init hook that builds the Redisson client, as for a
        // CacheLock bean.
        beanFactory.autowireBean(lock);
        // The prefix doubles as the bean name for initialization. confKey is never set here, so
        // the Redisson client is built from the registry's default config.
        beanFactory.initializeBean(lock, prefix);
        return lock;
    }

}
