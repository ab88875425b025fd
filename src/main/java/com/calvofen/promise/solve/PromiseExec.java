package com.calvofen.promise.solve;

/**
 * The body of a promise, given separate resolve and reject callbacks.
 */
public interface PromiseExec<T> {

    void onCall(Resolve<T> resolve, Reject reject) throws Throwable;

    interface Resolve<T> {
        void call(T result);
    }

    interface Reject {
        void call(Throwable error);
    }
}
