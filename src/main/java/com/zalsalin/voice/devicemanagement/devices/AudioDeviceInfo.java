/*
 * A mutable record describing one device, built through chained setters that each return this and
 * read through accessors, dump and toString. The nested ChannelLayout is an immutable pair kept
 * per direction. equals and hashCode cover every field, including both OS devices and both channel
 * layouts, and the copy constructor carries all of them over.
 */
package com.zalsalin.voice.devicemanagement.devices;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * An audio device of the library, as sent to native code: type code, name, input and output ids,
 * active flag, channel layouts, the OS devices and, for USB, the vendor and product ids.
 * <p>
 * Type codes: 1 built-in earpiece, 2 built-in speaker, 3 wired headset, 4 wired headphones,
 * 7 Bluetooth headset, 11 USB device. Equality is by value, the active flag included.
 */
public class AudioDeviceInfo {

    public static final int TYPE_BUILTIN_EARPIECE = 1;
    public static final int TYPE_BUILTIN_SPEAKER = 2;
    /**
     * Only these three codes have named constants and type tests here.
     */
    public static final int TYPE_BLUETOOTH_SCO = 7;

    /**
     * Channel count and Android channel mask of one direction.
     */
    public static class ChannelLayout {
        /**
         * Channel count matching the mask, such as 1 with a mono mask or 2 with a stereo mask, as
         * the shared manager builds them.
         */
        private final int mChannelCount;
        private final int mChannelMask;

        public ChannelLayout(int channelCount, int channelMask) {
            mChannelCount = channelCount;
            mChannelMask = channelMask;
        }

        /**
         * Two layouts match only when both the count and the mask match, so the same count with a
         * different mask is a different layout.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ChannelLayout that = (ChannelLayout) o;
            return mChannelCount == that.mChannelCount && mChannelMask == that.mChannelMask;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields equals compares, so equal layouts hash alike.
            return Objects.hash(mChannelCount, mChannelMask);
        }

        @Override
        public String toString() {
            return "ChannelLayout{" +
                    "channelCount=" + mChannelCount +
                    ", channelMask=" + mChannelMask +
                    '}';
        }
    }

    /**
     * Every field starts as null, 0 or false; the no-argument constructor sets nothing, so unset
     * fields keep those defaults.
     */
    private String mName;
    private int mType;
    private int mInputId;
    private int mOutputId;
    private boolean mIsActive;
    /**
     * Platform device records, written with the full package name because this class has the same
     * simple name.
     */
    private android.media.AudioDeviceInfo mInputDevice;
    private android.media.AudioDeviceInfo mOutputDevice;
    private ChannelLayout mInputChannelLayout;
    private ChannelLayout mOutputChannelLayout;
    /**
     * Vendor and product stay 0 unless set, and both take part in equality.
     */
    private int mVendorId;
    private int mProductId;

    public AudioDeviceInfo() {
    }

    /**
     * Copy constructor. The channel layouts are immutable and the OS devices are OS records, so
     * they are shared.
     */
    public AudioDeviceInfo(@NonNull AudioDeviceInfo other) {
        // A null other throws NullPointerException at this first field read.
        mName = other.mName;
        mType = other.mType;
        mInputId = other.mInputId;
        mOutputId = other.mOutputId;
        mIsActive = other.mIsActive;
        mInputDevice = other.mInputDevice;
        mOutputDevice = other.mOutputDevice;
        mInputChannelLayout = other.mInputChannelLayout;
        mOutputChannelLayout = other.mOutputChannelLayout;
        mVendorId = other.mVendorId;
        mProductId = other.mProductId;
    }

    /**
     * Setters return this so a device can be built in one chain, as builtInDevice does in the
     * shared manager.
     */
    public AudioDeviceInfo setName(String name) {
        mName = name;
        return this;
    }

    public AudioDeviceInfo setType(int type) {
        mType = type;
        return this;
    }

    public AudioDeviceInfo setInputId(int inputId) {
        mInputId = inputId;
        return this;
    }

    public AudioDeviceInfo setOutputId(int outputId) {
        mOutputId = outputId;
        return this;
    }

    /**
     * The flag is part of equals and hashCode, so changing it on a record used as a hash key
     * breaks lookups of that key.
     */
    public AudioDeviceInfo setIsActive(boolean isActive) {
        mIsActive = isActive;
        return this;
    }

    public AudioDeviceInfo setInputDevice(@Nullable android.media.AudioDeviceInfo inputDevice) {
        mInputDevice = inputDevice;
        return this;
    }

    public AudioDeviceInfo setOutputDevice(@Nullable android.media.AudioDeviceInfo outputDevice) {
        mOutputDevice = outputDevice;
        return this;
    }

    public AudioDeviceInfo setInputChannelLayout(ChannelLayout inputChannelLayout) {
        mInputChannelLayout = inputChannelLayout;
        return this;
    }

    public AudioDeviceInfo setOutputChannelLayout(ChannelLayout outputChannelLayout) {
        mOutputChannelLayout = outputChannelLayout;
        return this;
    }

    public AudioDeviceInfo setVendorId(int vendorId) {
        mVendorId = vendorId;
        return this;
    }

    public AudioDeviceInfo setProductId(int productId) {
        mProductId = productId;
        return this;
    }

    public String name() {
        return mName;
    }

    public int type() {
        return mType;
    }

    public int inputId() {
        return mInputId;
    }

    public int outputId() {
        return mOutputId;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public boolean isTypeBuiltinEarpiece() {
        return mType == TYPE_BUILTIN_EARPIECE;
    }

    public boolean isTypeBuiltinSpeaker() {
        return mType == TYPE_BUILTIN_SPEAKER;
    }

    public boolean isTypeBluetoothSco() {
        return mType == TYPE_BLUETOOTH_SCO;
    }

    /**
     * Channel layouts print through ChannelLayout.toString, or as null when unset; the OS devices
     * are left out.
     */
    public String dump(@NonNull String indent, @NonNull String unit) {
        return indent + "Name: " + mName + '\n' +
                indent + "Type: " + mType + '\n' +
                indent + "Input Id: " + mInputId + '\n' +
                indent + "Output Id: " + mOutputId + '\n' +
                indent + "Is Active: " + mIsActive + '\n' +
                indent + "Input Channel Layout: " + mInputChannelLayout + '\n' +
                indent + "Output Channel Layout: " + mOutputChannelLayout + '\n' +
                indent + "Vendor Id: " + mVendorId + '\n' +
                indent + "Product Id: " + mProductId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AudioDeviceInfo that = (AudioDeviceInfo) o;
        // Primitive fields are compared first, then the nullable ones through Objects.equals, so
        // two nulls match.
        return mType == that.mType &&
                mInputId == that.mInputId &&
                mOutputId == that.mOutputId &&
                mIsActive == that.mIsActive &&
                mVendorId == that.mVendorId &&
                mProductId == that.mProductId &&
                Objects.equals(mName, that.mName) &&
                Objects.equals(mInputDevice, that.mInputDevice) &&
                Objects.equals(mOutputDevice, that.mOutputDevice) &&
                Objects.equals(mInputChannelLayout, that.mInputChannelLayout) &&
                Objects.equals(mOutputChannelLayout, that.mOutputChannelLayout);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields equals compares, so equal records hash alike.
        return Objects.hash(mName, mType, mInputId, mOutputId, mIsActive, mInputDevice, mOutputDevice,
                mInputChannelLayout, mOutputChannelLayout, mVendorId, mProductId);
    }

    @Override
    public String toString() {
        // The OS devices are left out, so two records printing the same text can still be unequal.
        return "AudioDeviceInfo{" +
                "name='" + mName + '\'' +
                ", type=" + mType +
                ", inputId=" + mInputId +
                ", outputId=" + mOutputId +
                ", isActive=" + mIsActive +
                ", inputChannelLayout=" + mInputChannelLayout +
                ", outputChannelLayout=" + mOutputChannelLayout +
                ", vendorId=" + mVendorId +
                ", productId=" + mProductId +
                '}';
    }
}
