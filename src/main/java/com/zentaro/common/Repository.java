package com.zentaro.common;

import java.util.List;

/**
 * Data access of models of type T by ids of type I; the caller provides the implementation.
 */
public interface Repository<I, T> {

    void insert(T model);

    void insert(List<T> models);

    void deleteById(I id);

    void deleteByIds(List<I> ids);

    void update(T model);

    void updateByIds(List<I> ids, T model);

    List<T> findByCondition(Object condition);

    List<T> findAll();

    /**
     * Lets a wrapper such as a cache find the id of a model it is handed.
     */
    I getId(T model);
}
