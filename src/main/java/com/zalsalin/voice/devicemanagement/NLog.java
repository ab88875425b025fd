package com.zalsalin.voice.devicemanagement;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Logger of the library. It does not write to the Android log itself: every line goes to the
 * callback with its {@link Log} priority, which may be called from any thread.
 */
public class NLog {

    /**
     * Receives every log line.
     */
    public interface Callback {
        void onLog(int priority, String tag, String message);
    }

    @NonNull
    private final Callback mCallback;

    public NLog(@NonNull Callback callback) {
        mCallback = Objects.requireNonNull(callback);
    }

    public void d(String tag, String message) {
        mCallback.onLog(Log.DEBUG, tag, message);
    }

    public void i(String tag, String message) {
        mCallback.onLog(Log.INFO, tag, message);
    }

    public void w(String tag, String message) {
        mCallback.onLog(Log.WARN, tag, message);
    }

    public void e(String tag, String message) {
        mCallback.onLog(Log.ERROR, tag, message);
    }
}
