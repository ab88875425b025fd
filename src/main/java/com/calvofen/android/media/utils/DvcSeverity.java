package com.calvofen.android.media.utils;

/**
 * Severity of an alarm. The declaration order rises with the severity: a larger ordinal is worse.
 */
public enum DvcSeverity {
    UNKNOWN,
    GREEN,
    AMBER,
    RED
}
