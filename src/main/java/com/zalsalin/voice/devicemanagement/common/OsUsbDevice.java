/*
 * Immutable snapshot of a USB audio device, as readUsbDevice builds it from the OS device list. It
 * pairs the OS input and output devices and their ids with the vendor and product ids of the USB
 * device matched by product name.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.media.AudioDeviceInfo;

import androidx.annotation.Nullable;

/**
 * A USB audio device as the OS reports it, with the vendor and product ids of the matching USB
 * device (0 when unknown).
 */
public class OsUsbDevice {

    @Nullable
    private final String mProductName;
    /**
     * An id of 0 means that direction is absent, and the matching AudioDeviceInfo is then null.
     */
    private final int mInputId;
    private final int mOutputId;
    @Nullable
    private final AudioDeviceInfo mInputDevice;
    @Nullable
    private final AudioDeviceInfo mOutputDevice;
    /**
     * 0 when no USB device with the same product name was found, or the USB service was
     * unavailable.
     */
    private final int mVendorId;
    private final int mProductId;

    public OsUsbDevice(@Nullable String productName, int inputId, int outputId,
                       @Nullable AudioDeviceInfo inputDevice, @Nullable AudioDeviceInfo outputDevice,
                       int vendorId, int productId) {
        mProductName = productName;
        mInputId = inputId;
        mOutputId = outputId;
        mInputDevice = inputDevice;
        mOutputDevice = outputDevice;
        mVendorId = vendorId;
        mProductId = productId;
    }

    @Nullable
    public String getProductName() {
        return mProductName;
    }

    public int getInputId() {
        return mInputId;
    }

    public int getOutputId() {
        return mOutputId;
    }

    @Nullable
    public AudioDeviceInfo getInputDevice() {
        return mInputDevice;
    }

    @Nullable
    public AudioDeviceInfo getOutputDevice() {
        return mOutputDevice;
    }

    public int getVendorId() {
        return mVendorId;
    }

    public int getProductId() {
        return mProductId;
    }

    /**
     * Shows the ids only; the AudioDeviceInfo objects are left out.
     */
    @Override
    public String toString() {
        return "OsUsbDevice{" +
                "productName='" + mProductName + '\'' +
                ", inputId=" + mInputId +
                ", outputId=" + mOutputId +
                ", vendorId=" + mVendorId +
                ", productId=" + mProductId +
                '}';
    }
}
