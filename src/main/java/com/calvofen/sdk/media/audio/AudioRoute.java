package com.calvofen.sdk.media.audio;

/**
 * Legacy audio routes.
 *
 * @deprecated Use {@link com.calvofen.audio2.devices.MediaDevice}.
 */
@Deprecated
public enum AudioRoute {
    /** The built-in earpiece. */
    ROUTE_PHONE,
    /** The built-in loudspeaker. */
    ROUTE_SPEAKER,
    /** A wired headset. */
    ROUTE_HEADSET,
    /** A Bluetooth headset. */
    ROUTE_BLUETOOTH
}
