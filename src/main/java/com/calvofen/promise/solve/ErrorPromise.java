package com.calvofen.promise.solve;

/**
 * Receives the error of a chain.
 */
public interface ErrorPromise {

    void onError(Throwable error);
}
