package com.calvofen.promise.solve;

/**
 * The body of a promise, given the solver that settles it.
 */
public interface PromiseSolver<T> {

    void onCall(Solver<T> solver) throws Throwable;
}
