package com.calvofen.android.media.utils;

import android.os.Handler;
import android.os.Looper;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs promise-based tasks one at a time, in enqueue order, on the main looper. The head of the
 * queue is the task that is running. Both the private enqueue and next() run from handler posts,
 * so size checks and removals happen in order on one thread.
 */
public class PromiseQueue {

    private final Handler handler;
    private final ConcurrentLinkedQueue<Runnable> queue;

    public PromiseQueue() {
        handler = new Handler(Looper.getMainLooper());
        queue = new ConcurrentLinkedQueue<>();
    }

    public <TYPE> Promise<TYPE> enqueue(RunnableNext<TYPE> runnable) {
        // Each task must resolve or reject its solver; otherwise next() is never posted and every
        // later task waits forever.
        return new Promise<TYPE>(solver -> {
            Runnable local_run = () ->
                    new Promise<TYPE>(solver2 -> runnable.run(solver2))
                            .then(o -> {
                                //done
                                solver.resolve(o);
                                handler.post(() -> PromiseQueue.this.next());
                            })
                            .error(e -> {
                                solver.reject(e);
                                handler.post(() -> PromiseQueue.this.next());
                            });

            handler.post(() -> {
                enqueue(local_run);
            });
        });
    }

    public interface RunnableNext<TYPE> {
        void run(Solver<TYPE> solver);
    }

    private void enqueue(Runnable runnable) {
        queue.add(runnable);
        // start right away only when nothing else is running
        if (1 == queue.size()) {
            // Example: while A runs, adding B makes the size 2, so B waits until A settles; then
            // next() removes A and posts B.
            handler.post(runnable);
        }
    }

    private void next() {
        try {
            if (!queue.isEmpty()) queue.remove();
        } catch (NoSuchElementException e) {
            // noop
        }

        Runnable nextTask = queue.peek();
        if (null != nextTask) {
            handler.post(nextTask);
        }
    }
}
