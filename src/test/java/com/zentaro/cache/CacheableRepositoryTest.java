/*
 * Tests CacheableRepository against Redis db 4. Each test gets a new ItemRepository and a wrapper
 * whose loader fills misses from it under prefix "item". The cache is flushed, and items 1 and 2
 * are inserted through the wrapper. One context serves the whole class and is closed after all
 * tests.
 */
package com.zentaro.cache;

import com.google.common.collect.ImmutableList;
import com.zentaro.cache.loader.CacheLoaderFactory;
import com.zentaro.example.CacheExample.Item;
import com.zentaro.example.CacheExample.ItemRepository;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.zentaro.cache.RedisTestSupport.config;
import static com.zentaro.cache.RedisTestSupport.startContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CacheableRepositoryTest {
    private static AnnotationConfigApplicationContext context;
    private ItemRepository items;
    private CacheableRepository<Integer, Item> repository;

    @BeforeAll
    static void start() {
        // Db 4 is used only by this class; RedisTestSupport empties it when the context is made.
        context = startContext(config("cache", 4));
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void build() {
        items = new ItemRepository();
        repository = new CacheableRepository<>(items,
                context.getBean(CacheLoaderFactory.class).buildCacheLoader("cache", "item", 60, items::load, Item.class));
        // Flushing before the insert keeps entries cached by the previous test, under the same
        // ids, from hiding this test's data.
        repository.flushCache();
        repository.insert(ImmutableList.of(new Item(1, "a"), new Item(2, "b")));
    }

    @Test
    void readsThroughTheCacheAndWritesEvict() {
        assertEquals(new Item(1, "a"), repository.findById(1));
        // Writing straight to the backing map bypasses the cache, so the next read still returns
        // the cached "a". This shows that reads are served from Redis.
        items.insert(new Item(1, "changed behind the cache"));
        assertEquals(new Item(1, "a"), repository.findById(1));
        repository.update(new Item(1, "c"));
        assertEquals(new Item(1, "c"), repository.findById(1));

        // findByIds returns items in the order the ids were requested.
        assertEquals(ImmutableList.of(new Item(1, "c"), new Item(2, "b")), repository.findByIds(ImmutableList.of(1, 2)));
        repository.updateByIds(ImmutableList.of(1, 2), new Item(null, "d"));
        assertEquals(ImmutableList.of(new Item(1, "d"), new Item(2, "d")), repository.findByIds(ImmutableList.of(1, 2)));
        repository.deleteById(1);
        // After the delete, neither Redis nor the store holds id 1, so the read gives null.
        assertNull(repository.findById(1));
        repository.deleteByIds(ImmutableList.of(2));
        // Ids found in neither place are left out of the list instead of appearing as nulls.
        assertEquals(ImmutableList.of(), repository.findByIds(ImmutableList.of(1, 2)));
    }

    @Test
    void delegatesTheRestAndRefusesConditionWrites() {
        repository.insert(new Item(3, "a"));
        assertEquals(3, repository.findAll().size());
        // findByCondition goes to ItemRepository's name match: items 1 and 3 are both named "a".
        assertEquals(ImmutableList.of(new Item(1, "a"), new Item(3, "a")), repository.findByCondition("a"));
        assertEquals(3, repository.getId(new Item(3, "a")));
        assertThrows(UnsupportedOperationException.class, () -> repository.deleteByCondition("a"));
        assertThrows(UnsupportedOperationException.class, () -> repository.updateByCondition("a", new Item()));
    }
}
