/*
 * Decorates a Repository so that id-based reads come from a CacheLoader, and id-based deletes and
 * updates clear that loader's entries around the delegated call. Inserts, condition reads,
 * full-table reads and getId pass straight through to the wrapped repository. Both collaborators
 * are fixed at construction.
 */
package com.zentaro.cache;

import com.zentaro.cache.loader.CacheLoader;
import com.zentaro.common.Repository;

import java.util.List;

/**
 * Reads by id go through the cache loader, writes go to the wrapped repository. Every write path
 * that touches known ids evicts them before and after the write, so later reads reload from the
 * wrapped repository.
 */
public class CacheableRepository<I, T> implements Repository<I, T> {
    private Repository<I, T> innerService;
    private CacheLoader<I> inServiceCacheLoader;

    public CacheableRepository(Repository<I, T> innerService, CacheLoader<I> inServiceCacheLoader) {
        this.innerService = innerService;
        this.inServiceCacheLoader = inServiceCacheLoader;
    }

    @Override
    public void insert(T model) {
        innerService.insert(model);
    }

    @Override
    public void insert(List<T> models) {
        innerService.insert(models);
    }

    /**
     * Evicting before the write keeps readers off the old entry while the write runs; evicting
     * again afterwards drops any entry that a concurrent read cached before the write finished.
     */
    @Override
    public void deleteById(I id) {
        inServiceCacheLoader.evict(id);
        innerService.deleteById(id);
        inServiceCacheLoader.evict(id);
    }

    @Override
    public void deleteByIds(List<I> ids) {
        inServiceCacheLoader.evictList(ids);
        innerService.deleteByIds(ids);
        inServiceCacheLoader.evictList(ids);
    }

    /**
     * Condition-based writes are refused because the affected ids are not known here, so their
     * cache entries could not be evicted.
     */
    public void deleteByCondition(Object condition) {
        throw new UnsupportedOperationException("delete by condition is not allowed for cacheable service");
    }

    @Override
    public void update(T model) {
        // If getId returns null, both evictions are skipped but the update still runs.
        I id = innerService.getId(model);
        if (id != null) {
            inServiceCacheLoader.evict(id);
        }
        innerService.update(model);
        if (id != null) {
            inServiceCacheLoader.evict(id);
        }
    }

    @Override
    public void updateByIds(List<I> ids, T model) {
        inServiceCacheLoader.evictList(ids);
        innerService.updateByIds(ids, model);
        inServiceCacheLoader.evictList(ids);
    }

    public void updateByCondition(Object condition, T model) {
        throw new UnsupportedOperationException("update by condition is not allowed for cacheable service");
    }

    /**
     * The cast is unchecked, so a loader holding another value type fails only where the caller
     * uses the result.
     */
    public T findById(I id) {
        return (T) inServiceCacheLoader.get(id);
    }

    public List<T> findByIds(List<I> ids) {
        return (List<T>) inServiceCacheLoader.getList(ids);
    }

    /**
     * Condition reads and full reads bypass the cache entirely.
     */
    @Override
    public List<T> findByCondition(Object condition) {
        return innerService.findByCondition(condition);
    }

    @Override
    public List<T> findAll() {
        return innerService.findAll();
    }

    @Override
    public I getId(T model) {
        return innerService.getId(model);
    }

    /**
     * Lets callers evict entries after writes made outside this wrapper.
     */
    public void evictCache(I id) {
        inServiceCacheLoader.evict(id);
    }

    public void evictCacheList(List<I> ids) {
        inServiceCacheLoader.evictList(ids);
    }

    public void flushCache() {
        inServiceCacheLoader.flushAll();
    }
}
