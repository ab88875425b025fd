package com.calvofen.promise;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calvofen.promise.solve.ErrorPromise;
import com.calvofen.promise.solve.PromiseExec;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.Solver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenValue;
import com.calvofen.promise.solve.ThenVoid;

import java.util.ArrayList;
import java.util.List;

/**
 * A promise whose body runs once, when the promise is first subscribed (then or error), on the
 * subscribing thread. It is never run when the promise is only built.
 * <p>
 * Callbacks (then steps and error handlers) always run on the main looper. An exception thrown in
 * the body or in a then step rejects, and so reaches the error handler at the end of the chain.
 */
public class Promise<T> {

    private static final String TAG = "Promise";

    private static Handler mainHandler;

    private final PromiseSolver<T> body;
    private final List<Subscriber<T>> subscribers = new ArrayList<>();
    private boolean started;
    private boolean settled;
    private T result;
    private Throwable error;

    public Promise(PromiseSolver<T> body) {
        this.body = body;
    }

    public Promise(PromiseExec<T> exec) {
        this(solver -> exec.onCall(solver::resolve, solver::reject));
    }

    public static <T> Promise<T> resolve(T result) {
        return new Promise<T>(solver -> solver.resolve(result));
    }

    public static <T> Promise<T> reject(Throwable error) {
        return new Promise<T>(solver -> solver.reject(error));
    }

    public static <T> void reject(Solver<T> solver, Throwable error) {
        solver.reject(error);
    }

    /**
     * The next step gets the same result once the callback ran.
     */
    public Promise<T> then(ThenVoid<T> then) {
        return chain((result, solver) -> {
            then.apply(result);
            solver.resolve(result);
        });
    }

    /**
     * The next step gets the result of the promise the callback returns (null resolves null).
     */
    public <R> Promise<R> then(ThenPromise<T, R> then) {
        return chain((result, solver) -> solver.resolve(then.call(result)));
    }

    /**
     * The callback settles the next step through the solver it is given.
     */
    public <R> Promise<R> then(ThenValue<T, R> then) {
        return chain(then);
    }

    public void error(ErrorPromise onError) {
        subscribe(new Subscriber<>(null, onError));
    }

    private <R> Promise<R> chain(ThenValue<T, R> then) {
        Promise<R> next = new Promise<R>(solver -> subscribe(new Subscriber<>(result -> {
            try {
                then.call(result, solver);
            } catch (Throwable e) {
                solver.reject(e);
            }
        }, solver::reject)));
        next.start();
        return next;
    }

    private void subscribe(Subscriber<T> subscriber) {
        boolean notify;
        synchronized (this) {
            notify = settled;
            if (!settled) subscribers.add(subscriber);
        }
        if (notify) post(subscriber);
        start();
    }

    private void start() {
        synchronized (this) {
            if (started) return;
            started = true;
        }
        Solver<T> solver = new PromiseSolverImpl();
        try {
            body.onCall(solver);
        } catch (Throwable e) {
            solver.reject(e);
        }
    }

    private void settle(T result, Throwable error) {
        List<Subscriber<T>> toNotify;
        synchronized (this) {
            if (settled) return;
            settled = true;
            this.result = result;
            this.error = error;
            toNotify = new ArrayList<>(subscribers);
            subscribers.clear();
        }
        for (Subscriber<T> subscriber : toNotify) post(subscriber);
    }

    private void post(Subscriber<T> subscriber) {
        main().post(() -> {
            try {
                if (null != error) {
                    if (null != subscriber.onError) subscriber.onError.onError(error);
                } else if (null != subscriber.onResult) {
                    subscriber.onResult.apply(result);
                }
            } catch (Throwable e) {
                Log.e(TAG, "uncaught exception in an error handler", e);
            }
        });
    }

    private static synchronized Handler main() {
        if (null == mainHandler) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    private static class Subscriber<T> {
        private final ThenVoid<T> onResult;
        private final ErrorPromise onError;

        private Subscriber(ThenVoid<T> onResult, ErrorPromise onError) {
            this.onResult = onResult;
            this.onError = onError;
        }
    }

    private class PromiseSolverImpl implements Solver<T> {

        @Override
        public void resolve(T result) {
            settle(result, null);
        }

        @Override
        public void resolve(Promise<T> promise) {
            if (null == promise) {
                settle(null, null);
                return;
            }
            promise.subscribe(new Subscriber<>(this::resolve, this::reject));
        }

        @Override
        public void reject(Throwable error) {
            settle(null, null != error ? error : new IllegalStateException("rejected without error"));
        }
    }
}
