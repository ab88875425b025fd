package com.calvofen.sdk.utils;

/**
 * A null-safe chain: each step runs only while the value is not null.
 */
public class Opt<T> {

    private final T value;

    private Opt(T value) {
        this.value = value;
    }

    public static <T> Opt<T> of(T value) {
        return new Opt<>(value);
    }

    public <R> Opt<R> then(Then<? super T, ? extends R> then) {
        if (null == value) return new Opt<>(null);
        return new Opt<>(then.apply(value));
    }

    public T or(T otherwise) {
        return null != value ? value : otherwise;
    }

    public T orNull() {
        return value;
    }

    public interface Then<A, B> {
        B apply(A value);
    }
}
