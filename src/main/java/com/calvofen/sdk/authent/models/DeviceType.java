package com.calvofen.sdk.authent.models;

/**
 * Kind of client device that joins a conference.
 */
public enum DeviceType {
    ANDROID
}
