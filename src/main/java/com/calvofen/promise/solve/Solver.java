package com.calvofen.promise.solve;

import com.calvofen.promise.Promise;

/**
 * Settles a promise. Only the first call counts; later calls are ignored.
 */
public interface Solver<T> {

    void resolve(T result);

    /**
     * Adopts the given promise: settles with its result or its error once it settles.
     */
    void resolve(Promise<T> promise);

    void reject(Throwable error);
}
