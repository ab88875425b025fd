package com.calvofen.promise.solve;

import com.calvofen.promise.Promise;

/**
 * A then step that returns nothing: the next step gets the same result.
 * <p>
 * It is a ThenPromise that chains nothing, so that a one-argument lambda whose body is a single
 * void call picks this step rather than being ambiguous.
 */
public interface ThenVoid<T> extends ThenPromise<T, Object> {

    void apply(T result) throws Throwable;

    @Override
    default Promise<Object> call(T result) throws Throwable {
        apply(result);
        return null;
    }
}
