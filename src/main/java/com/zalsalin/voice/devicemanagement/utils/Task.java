package com.zalsalin.voice.devicemanagement.utils;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Names a runnable for executors and logs: the task's toString() is its name.
 */
public final class Task {

    private Task() {
    }

    @NonNull
    public static Runnable create(@NonNull String name, @NonNull Runnable runnable) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(runnable);
        return new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
