package com.calvofen.promise.solve;

import com.calvofen.promise.Promise;

/**
 * A then step that chains a promise: the next step gets the result of the returned promise.
 */
public interface ThenPromise<T, R> {

    Promise<R> call(T result) throws Throwable;
}
