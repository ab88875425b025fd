package com.calvofen.sdk.utils.handlers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class Handlers {

    private Handlers() {
    }

    /**
     * @return a handler on the main looper
     */
    public static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * @return a handler on a new started thread of that name
     */
    public static Handler forThread(String threadName) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new Handler(thread.getLooper());
    }
}
