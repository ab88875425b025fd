package com.calvofen.android.media.utils;

/**
 * Alarms reported by the native engine, keyed in the map of {@code GetAlarmsStatus}.
 */
public enum DvcAlarm {
    /**
     * The state of the network in the up-link direction.
     */
    NETWORK_UP,

    /**
     * The state of the network in the down-link direction.
     */
    NETWORK_DOWN
}
