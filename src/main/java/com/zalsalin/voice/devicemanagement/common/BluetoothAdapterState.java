package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Bluetooth adapter state from a {@link BluetoothAdapter#ACTION_STATE_CHANGED} broadcast.
 */
public class BluetoothAdapterState {

    public enum State {
        OFF,
        TURNING_ON,
        ON,
        TURNING_OFF
    }

    @NonNull
    private final State mState;
    @NonNull
    private final State mPreviousState;

    public BluetoothAdapterState(@NonNull State state, @NonNull State previousState) {
        mState = state;
        mPreviousState = previousState;
    }

    @NonNull
    public static BluetoothAdapterState parse(@NonNull Intent intent) throws ParseException {
        return new BluetoothAdapterState(
                toState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)),
                toState(intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1)));
    }

    private static State toState(int state) throws ParseException {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return State.OFF;
            case BluetoothAdapter.STATE_TURNING_ON:
                return State.TURNING_ON;
            case BluetoothAdapter.STATE_ON:
                return State.ON;
            case BluetoothAdapter.STATE_TURNING_OFF:
                return State.TURNING_OFF;
            default:
                throw new ParseException("Unknown Bluetooth adapter state: " + state);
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

    @Override
    public String toString() {
        return "BluetoothAdapterState{" +
                "state=" + mState +
                ", previousState=" + mPreviousState +
                '}';
    }
}
