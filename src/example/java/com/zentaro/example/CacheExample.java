/*
 * Demonstrates the cache library end to end. It registers a RedisConfig bean keyed "cache", scans
 * com.zentaro.cache and refreshes the Spring context. It then reads a string through a CacheLoader
 * whose miss loader answers "hello, " + key, and reads Items through a CacheableRepository backed
 * by the in-memory ItemRepository. The config bean has to be registered before refresh, because
 * refresh fails when no RedisConfig keyed "cache" exists. The Redis pools are closed by hand
 * before the context closes.
 */
package com.zentaro.example;

import com.zentaro.cache.CacheableRepository;
import com.zentaro.cache.config.JedisPoolRegistry;
import com.zentaro.cache.config.RedisConfig;
import com.zentaro.cache.loader.CacheLoader;
import com.zentaro.cache.loader.CacheLoaderFactory;
import com.zentaro.common.Repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.ShardedJedisPool;

/**
 * The caller's part: a RedisConfig bean keyed "cache" (host and port from -Dredis.host and
 * -Dredis.port), a scan of com.zentaro.cache, then a read-through loader and a cached repository.
 */
public class CacheExample {

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Item {
        /**
         * The id is both the ItemRepository map key and the value getId returns.
         */
        private Integer id;
        private String name;
    }

    /**
     * A small in-memory Repository, as a caller hands one in.
     */
    public static class ItemRepository implements Repository<Integer, Item> {
        /**
         * ConcurrentHashMap rejects null keys and values, so inserting an Item with a null id
         * throws NullPointerException.
         */
        private final Map<Integer, Item> items = new ConcurrentHashMap<>();

        /**
         * The miss loader of a cache over this repository.
         */
        public Map<Integer, Object> load(List<Integer> ids) {
            // Ids not in the map are dropped rather than mapped to null: for ids [1, 2] with only
            // 1 stored, the result is {1: item 1}. A duplicate id in the list makes
            // Collectors.toMap throw IllegalStateException.
            return ids.stream().filter(items::containsKey).collect(Collectors.toMap(Function.identity(), items::get));
        }

        @Override
        public void insert(Item model) {
            items.put(model.getId(), model);
        }

        @Override
        public void insert(List<Item> models) {
            models.forEach(this::insert);
        }

        @Override
        public void deleteById(Integer id) {
            items.remove(id);
        }

        @Override
        public void deleteByIds(List<Integer> ids) {
            ids.forEach(items::remove);
        }

        @Override
        public void update(Item model) {
            items.put(model.getId(), model);
        }

        @Override
        public void updateByIds(List<Integer> ids, Item model) {
            // Each id gets a new Item with that id and only the model's name, so the model's own
            // id is ignored: ids [1, 2] with name "d" store Item(1, "d") and Item(2, "d").
            ids.forEach(id -> items.put(id, new Item(id, model.getName())));
        }

        @Override
        public List<Item> findByCondition(Object condition) {
            // The condition is compared to each name with Objects.equals, so only a String can
            // match, and a null condition matches items whose name is null.
            return items.values().stream().filter(item -> Objects.equals(item.getName(), condition)).collect(Collectors.toList());
        }

        @Override
        public List<Item> findAll() {
            // Returns a copy, so later changes to the map do not show in the returned list.
            return new ArrayList<>(items.values());
        }

        @Override
        public Integer getId(Item model) {
            return model.getId();
        }
    }

    public static void main(String[] args) {
        RedisConfig config = new RedisConfig();
        config.setKey("cache");
        config.setHost(System.getProperty("redis.host", "127.0.0.1"));
        config.setPort(Integer.getInteger("redis.port", 6379));
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean("cacheRedisConfig", RedisConfig.class, () -> config);
            context.scan("com.zentaro.cache");
            context.refresh();
            CacheLoaderFactory factory = context.getBean(CacheLoaderFactory.class);

            // The arguments are the config key, the key prefix and a 60-second expiry. The miss
            // loader receives only the keys missing from Redis and returns a value for each of
            // them.
            CacheLoader<String> greetings = factory.buildCacheLoader("cache", "example:greeting", 60, keys -> {
                System.out.println("miss loader asked for " + keys);
                return keys.stream().collect(Collectors.toMap(Function.identity(), key -> "hello, " + key));
            }, String.class);
            // Evicting first forces a miss even if an earlier run left the key in Redis, so the
            // miss loader prints on the first read and not on the second.
            greetings.evict("world");
            System.out.println("first read: " + greetings.get("world"));
            System.out.println("second read, from Redis: " + greetings.get("world"));

            ItemRepository items = new ItemRepository();
            items.insert(new Item(1, "apple"));
            CacheableRepository<Integer, Item> repository = new CacheableRepository<>(items,
                    factory.buildCacheLoader("cache", "example:item", 60, items::load, Item.class));
            repository.evictCache(1);
            System.out.println("item read: " + repository.findById(1));
            System.out.println("item read again, from Redis: " + repository.findById(1));
            // The update goes through the wrapper, so the next findById returns "pear" rather than
            // the cached "apple".
            repository.update(new Item(1, "pear"));
            System.out.println("item read after update: " + repository.findById(1));
            // The registry leaves its pools open when the context closes; closing them lets the JVM end.
            context.getBean(JedisPoolRegistry.class).values().forEach(ShardedJedisPool::close);
        }
    }
}
