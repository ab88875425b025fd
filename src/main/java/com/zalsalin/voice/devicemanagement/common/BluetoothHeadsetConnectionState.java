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
public class BluetoothHeadsetConnectionState {

    public enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    @Nullable
    private final BluetoothDevice mBluetoothDevice;
    @Nullable
    private final AudioDeviceInfo mSinkDevice;
    @Nullable
    private final AudioDeviceInfo mSourceDevice;
    @NonNull
    private final State mState;
    @NonNull
    private final State mPreviousState;

    public BluetoothHeadsetConnectionState(@NonNull AudioDeviceInfo sinkDevice, @NonNull AudioDeviceInfo sourceDevice,
                                           @NonNull State state, @NonNull State previousState) {
        mBluetoothDevice = null;
        mSinkDevice = sinkDevice;
        mSourceDevice = sourceDevice;
        mState = state;
        mPreviousState = previousState;
    }

    public BluetoothHeadsetConnectionState(@NonNull BluetoothDevice bluetoothDevice,
                                           @NonNull State state, @NonNull State previousState) {
        mBluetoothDevice = bluetoothDevice;
        mSinkDevice = null;
        mSourceDevice = null;
        mState = state;
        mPreviousState = previousState;
    }

    @NonNull
    public static BluetoothHeadsetConnectionState parse(@NonNull Intent intent) throws ParseException {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            throw new ParseException("Missing " + BluetoothDevice.EXTRA_DEVICE);
        }
        return new BluetoothHeadsetConnectionState(device,
                toState(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)),
                toState(intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1)));
    }

    private static State toState(int state) throws ParseException {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return State.DISCONNECTED;
            case BluetoothProfile.STATE_CONNECTING:
                return State.CONNECTING;
            case BluetoothProfile.STATE_CONNECTED:
                return State.CONNECTED;
            case BluetoothProfile.STATE_DISCONNECTING:
                return State.DISCONNECTING;
            default:
                throw new ParseException("Unknown Bluetooth headset connection state: " + state);
        }
    }

    @NonNull
    public State state() {
        return mState;
    }

    @NonNull
    public State previousState() {
        return mPreviousState;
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

    public String dump(@NonNull String indent, @NonNull String deltaIndent) {
        return indent + "State: " + mState + '\n' +
                indent + "Previous State: " + mPreviousState + '\n' +
                indent + "Bluetooth Device: " + mBluetoothDevice + '\n' +
                indent + "Sink Device Id: " + (mSinkDevice == null ? "null" : mSinkDevice.getId()) + '\n' +
                indent + "Source Device Id: " + (mSourceDevice == null ? "null" : mSourceDevice.getId());
    }

    @Override
    public String toString() {
        return "BluetoothHeadsetConnectionState{" +
                "state=" + mState +
                ", previousState=" + mPreviousState +
                ", bluetoothDevice=" + mBluetoothDevice +
                ", sinkDeviceId=" + (mSinkDevice == null ? "null" : mSinkDevice.getId()) +
                ", sourceDeviceId=" + (mSourceDevice == null ? "null" : mSourceDevice.getId()) +
                '}';
    }
}
