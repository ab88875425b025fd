package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Audio state of a Bluetooth headset from a {@link BluetoothHeadset#ACTION_AUDIO_STATE_CHANGED}
 * broadcast.
 */
public class BluetoothHeadsetAudioState {

    public enum State {
        AUDIO_DISCONNECTED,
        AUDIO_CONNECTING,
        AUDIO_CONNECTED
    }

    @NonNull
    private final BluetoothDevice mBluetoothDevice;
    @NonNull
    private final State mState;
    @NonNull
    private final State mPreviousState;

    public BluetoothHeadsetAudioState(@NonNull BluetoothDevice bluetoothDevice, @NonNull State state, @NonNull State previousState) {
        mBluetoothDevice = bluetoothDevice;
        mState = state;
        mPreviousState = previousState;
    }

    @NonNull
    public static BluetoothHeadsetAudioState parse(@NonNull Intent intent) throws ParseException {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            throw new ParseException("Missing " + BluetoothDevice.EXTRA_DEVICE);
        }
        return new BluetoothHeadsetAudioState(device,
                toState(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)),
                toState(intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1)));
    }

    private static State toState(int state) throws ParseException {
        switch (state) {
            case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                return State.AUDIO_DISCONNECTED;
            case BluetoothHeadset.STATE_AUDIO_CONNECTING:
                return State.AUDIO_CONNECTING;
            case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                return State.AUDIO_CONNECTED;
            default:
                throw new ParseException("Unknown Bluetooth headset audio state: " + state);
        }
    }

    @NonNull
    public BluetoothDevice bluetoothDevice() {
        return mBluetoothDevice;
    }

    @NonNull
    public State state() {
        return mState;
    }

    @NonNull
    public State previousState() {
        return mPreviousState;
    }

    @Override
    public String toString() {
        return "BluetoothHeadsetAudioState{" +
                "state=" + mState +
                ", previousState=" + mPreviousState +
                ", bluetoothDevice=" + mBluetoothDevice +
                '}';
    }
}
