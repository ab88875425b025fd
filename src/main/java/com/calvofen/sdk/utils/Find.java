package com.calvofen.sdk.utils;

/**
 * Looks a value up by its key; null when there is none.
 */
public interface Find<K, V> {
    V find(K key);
}
