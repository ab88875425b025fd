package com.zalsalin.voice.devicemanagement.common;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Registry of observers keyed by token. Adding with a token already present replaces its
 * observer.
 * <p>
 * Thread-safe. The registry has its own lock, never this object's monitor, and observers are
 * called outside it, on the notifying thread; their exceptions reach the caller of
 * {@link #notifyOnEvent(Object)}.
 */
public class Observable<T> {

    private final Object mObserversLock = new Object();
    private final Map<Object, Observer<T>> mObservers = new LinkedHashMap<>();

    public void addObserver(@NonNull Object token, @NonNull Observer<T> observer) {
        Objects.requireNonNull(token);
        Objects.requireNonNull(observer);
        synchronized (mObserversLock) {
            mObservers.put(token, observer);
        }
    }

    public void removeObserver(@NonNull Object token) {
        synchronized (mObserversLock) {
            mObservers.remove(token);
        }
    }

    protected void removeAllObservers() {
        synchronized (mObserversLock) {
            mObservers.clear();
        }
    }

    protected void notifyOnEvent(T event) {
        final List<Observer<T>> observers;
        synchronized (mObserversLock) {
            observers = new ArrayList<>(mObservers.values());
        }
        for (Observer<T> observer : observers) {
            observer.onEvent(event);
        }
    }
}
