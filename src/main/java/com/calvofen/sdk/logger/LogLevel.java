package com.calvofen.sdk.logger;

/**
 * The lowest priority that {@link CalvofenLogger} writes; NONE writes nothing.
 */
public enum LogLevel {
    DEBUG,
    WARNING,
    ERROR,
    NONE
}
