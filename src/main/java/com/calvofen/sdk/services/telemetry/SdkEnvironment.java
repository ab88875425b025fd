package com.calvofen.sdk.services.telemetry;

/**
 * A component of the SDK whose version is reported in the device information.
 */
public enum SdkEnvironment {
    SDK,
    MEDIA
}
