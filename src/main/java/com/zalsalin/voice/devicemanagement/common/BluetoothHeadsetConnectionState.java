/*
 * Holds a headset connection state change, identified either by a Bluetooth device or by a pair of
 * OS audio devices for the SCO sink and source. Each public constructor sets one of these forms
 * and leaves the other null, and parse always uses the device form. Readers must check
 * bluetoothDevice() for null before turning to the sink and source devices.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Connection state of a Bluetooth headset. It is described either by its {@link BluetoothDevice}
 * (from a {@link BluetoothHeadset#ACTION_CONNECTION_STATE_CHANGED} broadcast or the headset
 * profile) or, from API 23, by the SCO sink and source devices that the OS reports.
 */
public class BluetoothHeadsetConnectionState extends BluetoothStateChange<BluetoothHeadsetConnectionState.State> {

    public enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    /** The broadcast values of {@link State}, in its order. */
    private static final int[] CODES = {BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTING,
            BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTING};

    @Nullable
    private final BluetoothDevice mBluetoothDevice;
    @Nullable
    private final AudioDeviceInfo mSinkDevice;
    @Nullable
    private final AudioDeviceInfo mSourceDevice;

    /**
     * Used when the headset is known only from the OS device list; the Bluetooth device stays
     * null.
     */
    public BluetoothHeadsetConnectionState(@NonNull AudioDeviceInfo sinkDevice, @NonNull AudioDeviceInfo sourceDevice,
                                           @NonNull State state, @NonNull State previousState) {
        this(null, sinkDevice, sourceDevice, state, previousState);
    }

    /**
     * Used for broadcasts and the headset profile; the sink and source stay null.
     */
    public BluetoothHeadsetConnectionState(@NonNull BluetoothDevice bluetoothDevice,
                                           @NonNull State state, @NonNull State previousState) {
        this(bluetoothDevice, null, null, state, previousState);
    }

    /**
     * Being private, it is reached only through the two public constructors, which each pass nulls
     * for one form.
     */
    private BluetoothHeadsetConnectionState(@Nullable BluetoothDevice bluetoothDevice,
                                            @Nullable AudioDeviceInfo sinkDevice, @Nullable AudioDeviceInfo sourceDevice,
                                            @NonNull State state, @NonNull State previousState) {
        super(state, previousState);
        mBluetoothDevice = bluetoothDevice;
        mSinkDevice = sinkDevice;
        mSourceDevice = sourceDevice;
    }

    @NonNull
    public static BluetoothHeadsetConnectionState parse(@NonNull Intent intent) throws ParseException {
        // Same checks as the audio-state parse: the device extra is required, and a missing state
        // extra reads as -1. No connection code equals -1, so ParseException is thrown.
        return new BluetoothHeadsetConnectionState(requireDevice(intent),
                toState(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)),
                toState(intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1)));
    }

    private static State toState(int state) throws ParseException {
        return toState(state, CODES, State.values(), "Bluetooth headset connection state");
    }

    @Nullable
    public BluetoothDevice bluetoothDevice() {
        return mBluetoothDevice;
    }

    @Nullable
    public AudioDeviceInfo sinkDevice() {
        return mSinkDevice;
    }

    @Nullable
    public AudioDeviceInfo sourceDevice() {
        return mSourceDevice;
    }

    /**
     * Multi-line form for diagnostic dumps: five lines, each led by indent and separated by
     * newlines, with no newline after the last. Sink and source appear by OS id only.
     */
    public String dump(@NonNull String indent, @NonNull String deltaIndent) {
        return indent + "State: " + state() + '\n' +
                indent + "Previous State: " + previousState() + '\n' +
                indent + "Bluetooth Device: " + mBluetoothDevice + '\n' +
                indent + "Sink Device Id: " + deviceId(mSinkDevice) + '\n' +
                indent + "Source Device Id: " + deviceId(mSourceDevice);
    }

    /**
     * Prints the OS device id, or the word null for the Bluetooth-device form, so dump and details
     * share one format.
     */
    private static String deviceId(@Nullable AudioDeviceInfo device) {
        return device == null ? "null" : String.valueOf(device.getId());
    }

    @Override
    String details() {
        return ", bluetoothDevice=" + mBluetoothDevice +
                ", sinkDeviceId=" + deviceId(mSinkDevice) +
                ", sourceDeviceId=" + deviceId(mSourceDevice);
    }
}
