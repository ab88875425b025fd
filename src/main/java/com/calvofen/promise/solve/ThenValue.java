package com.calvofen.promise.solve;

/**
 * A then step that settles the next promise itself, through the given solver.
 */
public interface ThenValue<T, R> {

    void call(T result, Solver<R> solver) throws Throwable;
}
