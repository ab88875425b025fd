package com.calvofen.sdk.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers. A null list is handled as an empty one; results are new mutable lists.
 */
public class Map {

    private Map() {
    }

    public static <A, B> List<B> map(List<A> list, Transform<? super A, ? extends B> transform) {
        List<B> result = new ArrayList<>();
        if (null == list) return result;
        for (A item : list) result.add(transform.apply(item));
        return result;
    }

    public static <T> List<T> filter(List<T> list, Filter<? super T> filter) {
        List<T> result = new ArrayList<>();
        if (null == list) return result;
        for (T item : list) {
            if (filter.apply(item)) result.add(item);
        }
        return result;
    }

    /**
     * @return the first item that matches, or null
     */
    public static <T> T find(List<T> list, Filter<? super T> filter) {
        if (null == list) return null;
        for (T item : list) {
            if (filter.apply(item)) return item;
        }
        return null;
    }

    public interface Transform<A, B> {
        B apply(A item);
    }

    public interface Filter<T> {
        boolean apply(T item);
    }
}
