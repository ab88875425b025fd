/*
 * Decouples event delivery: onEvent returns at once after queuing a Task that calls the wrapped
 * observer with the same event on the executor, so ordering and threading follow that executor.
 */
package com.zalsalin.voice.devicemanagement.common;

import androidx.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Observer that hands each event on to another observer on the given executor.
 */
public class AsyncObserver<T> implements Observer<T> {

    @NonNull
    private final String mName;
    @NonNull
    private final Observer<T> mCallback;
    @NonNull
    private final Executor mExecutor;

    /**
     * Any null argument throws NullPointerException here.
     */
    public AsyncObserver(@NonNull String name, @NonNull Observer<T> callback, @NonNull Executor executor) {
        mName = Objects.requireNonNull(name);
        mCallback = Objects.requireNonNull(callback);
        mExecutor = Objects.requireNonNull(executor);
    }

    @Override
    public void onEvent(T event) {
        mExecutor.execute(Task.create(mName, () -> mCallback.onEvent(event)));
    }
}
