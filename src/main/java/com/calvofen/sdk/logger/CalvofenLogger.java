package com.calvofen.sdk.logger;

import android.util.Log;

/**
 * Writes to android.util.Log under its tag. The level is shared by every logger of the SDK.
 */
public class CalvofenLogger {

    private static volatile LogLevel logLevel = LogLevel.DEBUG;

    private final String tag;

    public CalvofenLogger(String tag) {
        this.tag = tag;
    }

    /**
     * Sets the level of every logger of the SDK.
     */
    public void setLogLevel(LogLevel level) {
        logLevel = null != level ? level : LogLevel.DEBUG;
    }

    public void d(String message) {
        if (isLoggable(LogLevel.DEBUG)) Log.d(tag, String.valueOf(message));
    }

    public void w(String message) {
        if (isLoggable(LogLevel.WARNING)) Log.w(tag, String.valueOf(message));
    }

    public void e(String message) {
        if (isLoggable(LogLevel.ERROR)) Log.e(tag, String.valueOf(message));
    }

    public void e(String message, Throwable throwable) {
        if (isLoggable(LogLevel.ERROR)) Log.e(tag, String.valueOf(message), throwable);
    }

    private static boolean isLoggable(LogLevel level) {
        return level.ordinal() >= logLevel.ordinal();
    }
}
