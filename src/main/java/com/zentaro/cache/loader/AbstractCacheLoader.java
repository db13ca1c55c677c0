/*
 * Caches values in sharded Redis as fastjson bytes under keys of the form group:prefix:key, or
 * group:prefix for a single key-less entry, and fills misses from an optional CacheMissLoader.
 * getList is the one read path: it fetches hits, collects missed keys, asks the miss loader for
 * them, writes what comes back through store with the default expiry, and returns hits plus loaded
 * values. get builds on getList and set on store. Each method that talks to Redis on its own
 * borrows a ShardedJedis from the pool and returns it in finally, while store works on the
 * connection its caller passes in.
 */
package com.zentaro.cache.loader;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.zentaro.cache.config.CacheKeyGenerator;
import com.zentaro.common.utils.MapUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPipeline;
import redis.clients.jedis.ShardedJedisPool;

@Slf4j
public class AbstractCacheLoader<K, V> {
    /**
     * Shared with subclasses so they can issue their own commands, as CacheCounter does.
     */
    protected final ShardedJedisPool shardedJedisPool;
    private final String group;
    private final String prefix;
    protected final CacheKeyGenerator cacheKeyGenerator;

    /**
     * Default expiry in seconds for store and set; a positive value sets a TTL, while zero or less
     * stores the entry without one.
     */
    protected Integer expireSeconds;

    /**
     * Target type for JSON parsing of every cached value, usually the resolved V.
     */
    private final Type type;

    /**
     * May be null; then misses stay absent from the result and nothing is written back.
     */
    protected final CacheMissLoader<K, V> missLoader;

    /**
     * A null key leaves out the key segment: with group CACHE and prefix user, key 42 gives
     * CACHE:user:42, null gives CACHE:user, and suffix v appends :v.
     */
    protected String cacheKey(K key, String suffix) {
        if (key == null) {
            return cacheKeyGenerator.generateCacheKey(group, prefix, suffix);
        } else {
            return cacheKeyGenerator.generateCacheKey(group, prefix, suffix, key);
        }
    }

    protected String cacheKey(K key) {
        return cacheKey(key, null);
    }

    protected String cacheKey() {
        return cacheKey(null);
    }

    protected AbstractCacheLoader(ShardedJedisPool shardedJedisPool, String group, String prefix, Integer expireSeconds, CacheMissLoader<K, V> missLoader, Type type, CacheKeyGenerator cacheKeyGenerator) {
        this.group = group;
        this.prefix = prefix;
        this.shardedJedisPool = shardedJedisPool;
        this.cacheKeyGenerator = cacheKeyGenerator;
        this.expireSeconds = expireSeconds;
        this.missLoader = missLoader;
        if (type == null) {
            // resolve the value type from the generic superclass of the direct subclass
            Class subClass = getClass();
            while (subClass.getSuperclass() != AbstractCacheLoader.class) {
                subClass = subClass.getSuperclass();
            }
            // Example: for UserLoader extends AbstractCacheLoader<Long, User>, argument [1] is
            // User, also when a subclass of UserLoader is the runtime class.
            this.type = ((ParameterizedType) subClass.getGenericSuperclass()).getActualTypeArguments()[1];
        } else {
            this.type = type;
        }
    }

    protected AbstractCacheLoader(ShardedJedisPool shardedJedisPool, String group, String prefix, Integer expireSeconds, CacheMissLoader<K, V> missLoader, Type type) {
        // The anonymous generator overrides nothing, so keys come from generateCacheKey's default.
        this(shardedJedisPool, group, prefix, expireSeconds, missLoader, type, new CacheKeyGenerator() {
        });
    }

    protected AbstractCacheLoader(ShardedJedisPool shardedJedisPool, String group, String prefix, Integer expireSeconds, CacheMissLoader<K, V> missLoader) {
        this(shardedJedisPool, group, prefix, expireSeconds, missLoader, null);
    }


    protected void del(K key) {
        // A null key addresses the key-less entry, as in cacheKey.
        delList(Lists.newArrayList(key));
    }

    /**
     * Deletes one key per DEL round trip; a null or empty list returns before borrowing, and Redis
     * errors are logged rather than thrown.
     */
    protected void delList(List<K> keys) {
        ShardedJedis shardedJedis = null;
        if (CollectionUtils.isEmpty(keys)) {
            return;
        }
        try {
            shardedJedis = shardedJedisPool.getResource();
            for (K key : keys) {
                shardedJedis.del(cacheKey(key).getBytes("utf-8"));
            }
        } catch (Exception e) {
            log.error("delete redis cache failed: ", e);
        } finally {
            shardedJedisPool.returnResource(shardedJedis);
        }
    }

    /**
     * Removes the key-less entry at group:prefix.
     */
    protected void del() {
        ShardedJedis shardedJedis = shardedJedisPool.getResource();
        try {
            shardedJedis.del(cacheKey().getBytes("utf-8"));
        } catch (Exception e) {
            log.error("delete redis cache failed: ", e);
        } finally {
            shardedJedisPool.returnResource(shardedJedis);
        }
    }

    /**
     * Reads the key-less entry, loading it through the miss loader when it is absent.
     */
    protected V get() {
        List<V> resultList = getList(ImmutableList.of());
        return CollectionUtils.isEmpty(resultList) ? null : resultList.get(0);
    }

    protected V get(K key) {
        // A null key reads the key-less entry.
        List<V> resultList = getList(key == null ? ImmutableList.of() : ImmutableList.of(key));
        return CollectionUtils.isEmpty(resultList) ? null : resultList.get(0);
    }

    /**
     * Hits are added in key order, then loaded misses in the map's iteration order, so result
     * positions do not match key positions once anything misses; absent keys that the loader does
     * not return are simply left out.
     */
    protected List<V> getList(List<K> keys) {
        List<V> result = Lists.newArrayList();
        List<byte[]> byteRes = Lists.newArrayList();
        ShardedJedis shardedJedis = shardedJedisPool.getResource();

        try {
            // Key-less mode: a single plain GET whose hit is parsed straight into result; the loop
            // below runs over no keys.
            if (CollectionUtils.isEmpty(keys)) {
                String valueString = shardedJedis.get(cacheKey());
                if (StringUtils.isNotBlank(valueString)) {
                    byteRes.add(valueString.getBytes("utf-8"));
                    result.add(JSON.parseObject(byteRes.get(0), type, Feature.DisableCircularReferenceDetect));
                }
            } else {
                // All GETs go into one pipeline; syncAndReturnAll yields one reply per key in the
                // keys' order, which the index loop below depends on.
                ShardedJedisPipeline shardedJedisPipeline = shardedJedis.pipelined();
                for (K key : keys) {
                    shardedJedisPipeline.get(cacheKey(key).getBytes("utf-8"));
                }
                for (Object data : shardedJedisPipeline.syncAndReturnAll()) {
                    byteRes.add((byte[]) data);
                }
            }

            List<K> missKeys = Lists.newArrayList();
            for (int i = 0; i < keys.size(); i++) {
                // A null reply for an absent key and an empty value both count as misses.
                if (ArrayUtils.isEmpty(byteRes.get(i))) {
                    missKeys.add(keys.get(i));
                } else {
                    result.add(JSON.parseObject(byteRes.get(i), type, Feature.DisableCircularReferenceDetect));
                }
            }

            if (missLoader != null) {
                if (!CollectionUtils.isEmpty(missKeys)) {
                    log.info("cache missed on : {}-{}", cacheKey(), missKeys);
                    // The loader gets only the missed keys; its map is written back with the
                    // default expiry before its values join the result.
                    Map<K, V> missMap = missLoader.load(missKeys);
                    if (!MapUtils.isEmpty(missMap)) {
                        store(missMap, shardedJedis);
                        result.addAll(missMap.values());
                    }
                } else if (CollectionUtils.isEmpty(keys) && CollectionUtils.isEmpty(result)) {
                    // Key-less miss: the loader is called with an empty list, and only the first
                    // loaded value is stored under group:prefix, though all values are returned
                    // and get uses the first.
                    log.info("cache missed on : {}", cacheKey());
                    List<V> missValues = new ArrayList<>(missLoader.load(ImmutableList.of()).values());
                    if (!CollectionUtils.isEmpty(missValues)) {
                        store(missValues.get(0), shardedJedis);
                        result.addAll(missValues);
                    }
                }
            }
        } catch (Exception e) {
            // Unlike the delete methods, read failures propagate, wrapped in
            // IllegalStateException.
            log.error("redis cache load failed: ", e);
            throw new IllegalStateException("redis cache load failed", e);
        } finally {
            shardedJedisPool.returnResource(shardedJedis);
        }
        return result;
    }

    /**
     * Writes the key-less entry group:prefix; a null value trips the assert only when assertions
     * are enabled.
     */
    protected void store(V missValue, Integer expireIn, ShardedJedis shardedJedis) throws UnsupportedEncodingException {
        assert missValue != null;
        shardedJedis.set(cacheKey().getBytes("utf-8"), JSON.toJSONBytes(missValue, SerializerFeature.DisableCircularReferenceDetect));
        if (expireIn > 0) {
            shardedJedis.expire(cacheKey().getBytes("utf-8"), expireIn);
        }
    }

    protected void store(V missValue, ShardedJedis shardedJedis) throws UnsupportedEncodingException {
        store(missValue, expireSeconds, shardedJedis);
    }

    protected void store(Map<K, V> missMap, Integer expireIn, ShardedJedis shardedJedis) throws UnsupportedEncodingException {
        if (MapUtils.isEmpty(missMap)) {
            return;
        }
        // One entry is written with direct commands; more entries go through a pipeline flushed by
        // one sync, saving a round trip per key.
        if (missMap.size() == 1) {
            for (Map.Entry<K, V> entry : missMap.entrySet()) {
                shardedJedis.set(cacheKey(entry.getKey()).getBytes("utf-8"),
                        JSON.toJSONBytes(entry.getValue(), SerializerFeature.DisableCircularReferenceDetect));
                if (expireIn > 0) {
                    shardedJedis.expire(cacheKey(entry.getKey()).getBytes("utf-8"), expireIn);
                }
            }
        } else {
            ShardedJedisPipeline shardedJedisPipeline = shardedJedis.pipelined();
            for (Map.Entry<K, V> entry : missMap.entrySet()) {
                shardedJedisPipeline.set(cacheKey(entry.getKey()).getBytes("utf-8"),
                        JSON.toJSONBytes(entry.getValue(), SerializerFeature.DisableCircularReferenceDetect));
                if (expireIn > 0) {
                    shardedJedisPipeline.expire(cacheKey(entry.getKey()).getBytes("utf-8"), expireIn);
                }
            }
            shardedJedisPipeline.sync();
        }
    }

    protected void store(Map<K, V> missMap, ShardedJedis shardedJedis) throws UnsupportedEncodingException {
        store(missMap, expireSeconds, shardedJedis);
    }

    /**
     * Writes key and value through store with the given expiry, without any read; an encoding
     * failure is printed, not thrown.
     */
    protected void set(K key, V value, Integer expireTime) {
        ShardedJedis shardedJedis = shardedJedisPool.getResource();
        try {
            store(MapUtil.builder().with(key, value).build(), expireTime, shardedJedis);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            if (shardedJedis != null) {
                shardedJedisPool.returnResource(shardedJedis);
            }
        }
    }

    protected void set(K key, V value) {
        set(key, value, expireSeconds);
    }

    /**
     * Same as above, for the key-less entry.
     */
    protected void set(V value, Integer expireTime) {
        ShardedJedis shardedJedis = shardedJedisPool.getResource();
        try {
            store(value, expireTime, shardedJedis);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            if (shardedJedis != null) {
                shardedJedisPool.returnResource(shardedJedis);
            }
        }
    }

    protected void set(V value) {
        set(value, expireSeconds);
    }

    public Set<String> listRedisKeys() {
        return listRedisKeys("*", false);
    }

    /**
     * Runs KEYS with group:prefix:pattern on every shard and unions the results; with onlyKeys the
     * group:prefix: part is cut off, so CACHE:user:42 under prefix user becomes 42.
     */
    public Set<String> listRedisKeys(String pattern, boolean onlyKeys) {
        ShardedJedis shardedJedis = shardedJedisPool.getResource();
        try {
            Collection<Jedis> allJedis = shardedJedis.getAllShards();
            Set<String> rawSet
                    = allJedis.stream().map(j -> j.keys(cacheKey() + ":" + pattern)).reduce(Sets.newHashSet(), Sets::union);
            if (onlyKeys) {
                return rawSet.stream().map(x -> x.substring(cacheKey().length() + 1)).collect(Collectors.toSet());
            } else {
                return rawSet;
            }
        } finally {
            if (shardedJedis != null) {
                shardedJedisPool.returnResource(shardedJedis);
            }
        }
    }

    /**
     * Deletes every key listRedisKeys finds, one DEL each; the key-less entry group:prefix lacks
     * the trailing colon segment, so the pattern does not match it and it stays. Errors are
     * logged, not thrown.
     */
    public void flushAll() {
        ShardedJedis shardedJedis = null;
        Set<String> toDelList = listRedisKeys("*", false);
        try {
            shardedJedis = shardedJedisPool.getResource();
            for (String toDel : toDelList) {
                shardedJedis.del(toDel.getBytes("utf-8"));
            }
        } catch (Exception e) {
            log.error("delete redis cache failed: ", e);
        } finally {
            shardedJedisPool.returnResource(shardedJedis);
        }
    }

    /**
     * A null key addresses the key-less entry.
     */
    public Long ttl() {
        return ttl(null);
    }

    /**
     * Returns the Redis TTL in seconds, where -1 means no expiry and -2 a missing key; encoding or
     * runtime failures give 0 instead.
     */
    public Long ttl(K key) {
        ShardedJedis shardedJedis = shardedJedisPool.getResource();
        try {
            return shardedJedis.ttl(cacheKey(key).getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // redis failures fall back to 0
        } finally {
            if (shardedJedis != null) {
                shardedJedisPool.returnResource(shardedJedis);
            }
        }
        return 0L;
    }
}
