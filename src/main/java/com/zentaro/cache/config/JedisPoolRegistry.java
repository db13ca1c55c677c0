/*
 * At startup, turns every RedisConfig bean in the Spring context into a single-shard
 * ShardedJedisPool, indexed by each config's key. It refuses to start unless one config is keyed
 * "cache", which serves as the default. Two maps are kept, one of configs and one of pools. The
 * map-style methods below read and change only the pool map, so pools added or removed through
 * them leave the configs untouched. Lookups of an unknown key return null, as plain map reads do.
 */
package com.zentaro.cache.config;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

@Component
public class JedisPoolRegistry extends ApplicationObjectSupport {

    /**
     * Pools by config key; filled once in init and afterwards changed only through the delegating
     * methods.
     */
    private Map<String, ShardedJedisPool> jedisPoolMap;
    /**
     * Configs by key; the pool-map delegates never touch it, so getConfig can return null for a
     * pool added later via put.
     */
    private Map<String, RedisConfig> configMap;

    /**
     * Runs after injection; every other method assumes both maps exist, so calls made before this
     * point fail with a NullPointerException.
     */
    @PostConstruct
    public void init() {
        Map<String, RedisConfig> beanMap = getApplicationContext().getBeansOfType(RedisConfig.class);
        Assert.notEmpty(beanMap, "No bean of RedisConfig provided");
        // Collectors.toMap throws IllegalStateException if two RedisConfig beans share a key, so
        // keys must be unique.
        configMap = beanMap.values().stream().collect(Collectors.toMap(RedisConfig::getKey, Function.identity()));
        jedisPoolMap =
                configMap.values().stream().collect(
                        Collectors.toMap(
                                RedisConfig::getKey,
                                redisConfig -> {
                                    // The shard info selects the config's database on each new
                                    // connection; the password is set separately because its
                                    // constructor takes only host, port and timeout.
                                    JedisShardInfo info = new JedisShardInfoWithDB(redisConfig);
                                    info.setPassword(redisConfig.getPassword());
                                    // Pool sizing and borrow validation come straight from the
                                    // config.
                                    JedisPoolConfig poolConfig = new JedisPoolConfig();
                                    poolConfig.setMaxIdle(redisConfig.getMaxIdle());
                                    poolConfig.setMaxTotal(redisConfig.getMaxTotal());
                                    poolConfig.setMaxWaitMillis(redisConfig.getMaxWaitMillis());
                                    poolConfig.setTestOnBorrow(redisConfig.getTestOnBorrow());
                                    // Each pool holds a one-element shard list, so every key of a
                                    // pool lands on that one server.
                                    return new ShardedJedisPool(poolConfig, Lists.newArrayList(info));
                                }));

        // The "cache" entry is mandatory because getDefaultPool and getDefaultConfig look it up by
        // that fixed key.
        Assert.state(jedisPoolMap.containsKey("cache"), String.format("RedisConfig bean with key '%s' is required", "cache"));
    }

    /**
     * Returns null only if the "cache" pool was later removed through remove or clear.
     */
    public ShardedJedisPool getDefaultPool() {
        return jedisPoolMap.get("cache");
    }

    public RedisConfig getConfig(String key) {
        return configMap.get(key);
    }

    public RedisConfig getDefaultConfig() {
        return configMap.get("cache");
    }

    public int size() {
        return jedisPoolMap.size();
    }

    public boolean isEmpty() {
        return jedisPoolMap.isEmpty();
    }

    public boolean containsKey(Object key) {
        return jedisPoolMap.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return jedisPoolMap.containsValue(value);
    }

    public ShardedJedisPool get(Object key) {
        return jedisPoolMap.get(key);
    }

    public ShardedJedisPool put(String key, ShardedJedisPool pool) {
        return jedisPoolMap.put(key, pool);
    }

    public ShardedJedisPool remove(Object key) {
        return jedisPoolMap.remove(key);
    }

    public void putAll(Map<? extends String, ? extends ShardedJedisPool> map) {
        jedisPoolMap.putAll(map);
    }

    /**
     * Clearing also drops the required "cache" pool, after which getDefaultPool returns null.
     */
    public void clear() {
        jedisPoolMap.clear();
    }

    public Set<String> keySet() {
        return jedisPoolMap.keySet();
    }

    public Collection<ShardedJedisPool> values() {
        return jedisPoolMap.values();
    }

    public Set<Map.Entry<String, ShardedJedisPool>> entrySet() {
        return jedisPoolMap.entrySet();
    }

    /**
     * defaultPool is returned only when the key has no mapping.
     */
    public ShardedJedisPool getOrDefault(Object key, ShardedJedisPool defaultPool) {
        return jedisPoolMap.getOrDefault(key, defaultPool);
    }

    public void forEach(BiConsumer<? super String, ? super ShardedJedisPool> action) {
        jedisPoolMap.forEach(action);
    }

    public void replaceAll(BiFunction<? super String, ? super ShardedJedisPool, ? extends ShardedJedisPool> function) {
        jedisPoolMap.replaceAll(function);
    }

    public ShardedJedisPool putIfAbsent(String key, ShardedJedisPool pool) {
        return jedisPoolMap.putIfAbsent(key, pool);
    }

    public boolean remove(Object key, Object value) {
        return jedisPoolMap.remove(key, value);
    }

    public boolean replace(String key, ShardedJedisPool oldValue, ShardedJedisPool newValue) {
        return jedisPoolMap.replace(key, oldValue, newValue);
    }

    public ShardedJedisPool replace(String key, ShardedJedisPool value) {
        return jedisPoolMap.replace(key, value);
    }

    public ShardedJedisPool computeIfAbsent(String key, Function<? super String, ? extends ShardedJedisPool> mappingFunction) {
        return jedisPoolMap.computeIfAbsent(key, mappingFunction);
    }

    public ShardedJedisPool computeIfPresent(String key, BiFunction<? super String, ? super ShardedJedisPool, ? extends ShardedJedisPool> remappingFunction) {
        return jedisPoolMap.computeIfPresent(key, remappingFunction);
    }

    public ShardedJedisPool compute(String key, BiFunction<? super String, ? super ShardedJedisPool, ? extends ShardedJedisPool> remappingFunction) {
        return jedisPoolMap.compute(key, remappingFunction);
    }

    public ShardedJedisPool merge(String key, ShardedJedisPool value, BiFunction<? super ShardedJedisPool, ? super ShardedJedisPool, ? extends ShardedJedisPool> remappingFunction) {
        return jedisPoolMap.merge(key, value, remappingFunction);
    }
}
