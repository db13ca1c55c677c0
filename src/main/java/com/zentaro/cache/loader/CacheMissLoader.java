/*
 * Callback that fetches values for keys the cache missed, as a key-to-value map.
 */
package com.zentaro.cache.loader;

import java.util.List;
import java.util.Map;

@FunctionalInterface
public interface CacheMissLoader<
        K,
        T
        > {

    Map<K, T> load(List<K> missedKeys);

}
