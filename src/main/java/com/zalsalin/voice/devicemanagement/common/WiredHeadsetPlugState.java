/*
 * Holds one immutable snapshot of a wired headset's plug state. parse builds it from a
 * headset-plug broadcast: it picks fixed input and output ids by whether the microphone extra is
 * set, and leaves both OS devices null. The public constructor takes explicit ids and OS devices
 * instead. The getters, dump and toString only read the final fields.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Wired headset plug state: plugged or not, with or without microphone, and the ids and OS
 * devices to use. Before API 23 it comes from the {@link AudioManager#ACTION_HEADSET_PLUG}
 * extras and uses the library's fixed ids; from API 23 from the devices the OS reports.
 */
public class WiredHeadsetPlugState {

    /** Fixed ids without OS devices, the same as the wired ids of the device managers. */
    private static final int HEADSET_INPUT_DEVICE_ID = 5;
    /**
     * Output id for a headset with a microphone, paired with input id 5.
     */
    private static final int HEADSET_OUTPUT_DEVICE_ID = 6;
    /**
     * Output id for headphones without a microphone, which have no input id.
     */
    private static final int HEADPHONES_OUTPUT_DEVICE_ID = 7;

    private final boolean mPlugged;
    private final boolean mHasMicrophone;
    @Nullable
    private final String mName;
    /**
     * 0 when there is no input, as parse sets for headphones without a microphone.
     */
    private final int mInputDeviceId;
    private final int mOutputDeviceId;
    /**
     * Null whenever the state came from parse.
     */
    @Nullable
    private final AudioDeviceInfo mInputDevice;
    @Nullable
    private final AudioDeviceInfo mOutputDevice;

    public WiredHeadsetPlugState(boolean plugged, boolean hasMicrophone, @Nullable String name,
                                 int inputDeviceId, int outputDeviceId,
                                 @Nullable AudioDeviceInfo inputDevice, @Nullable AudioDeviceInfo outputDevice) {
        mPlugged = plugged;
        mHasMicrophone = hasMicrophone;
        mName = name;
        mInputDeviceId = inputDeviceId;
        mOutputDeviceId = outputDeviceId;
        mInputDevice = inputDevice;
        mOutputDevice = outputDevice;
    }

    /**
     * Parses an {@link AudioManager#ACTION_HEADSET_PLUG} intent ("state", "name", "microphone").
     */
    @NonNull
    public static WiredHeadsetPlugState parse(@NonNull Intent intent) throws ParseException {
        // Without the state extra the plug state can't be known, so the intent is rejected rather
        // than read as unplugged through the default of 0.
        if (!intent.hasExtra("state")) {
            throw new ParseException("Missing headset plug state");
        }
        // Only 1 counts as plugged; 0 and any other value read as unplugged.
        final boolean plugged = intent.getIntExtra("state", 0) == 1;
        // A missing microphone extra defaults to 0 and so reads as headphones.
        final boolean hasMicrophone = intent.getIntExtra("microphone", 0) == 1;
        // Example: microphone 1 gives input 5 and output 6; microphone 0 gives input 0 and output
        // 7. The plug flag does not change the ids, so an unplug intent still carries them.
        return new WiredHeadsetPlugState(plugged, hasMicrophone, intent.getStringExtra("name"),
                hasMicrophone ? HEADSET_INPUT_DEVICE_ID : 0,
                hasMicrophone ? HEADSET_OUTPUT_DEVICE_ID : HEADPHONES_OUTPUT_DEVICE_ID,
                null, null);
    }

    public boolean isPlugged() {
        return mPlugged;
    }

    public boolean hasMicrophone() {
        return mHasMicrophone;
    }

    @Nullable
    public String getName() {
        return mName;
    }

    public int getInputDeviceId() {
        return mInputDeviceId;
    }

    public int getOutputDeviceId() {
        return mOutputDeviceId;
    }

    @Nullable
    public AudioDeviceInfo getInputDevice() {
        return mInputDevice;
    }

    @Nullable
    public AudioDeviceInfo getOutputDevice() {
        return mOutputDevice;
    }

    /**
     * Each field line is prefixed by indent, and lines are joined by newlines with none after the
     * last; the OS devices are left out.
     */
    public String dump(@NonNull String indent, @NonNull String deltaIndent) {
        return indent + "Plugged: " + mPlugged + '\n' +
                indent + "Has Microphone: " + mHasMicrophone + '\n' +
                indent + "Name: " + mName + '\n' +
                indent + "Input Device Id: " + mInputDeviceId + '\n' +
                indent + "Output Device Id: " + mOutputDeviceId;
    }

    @Override
    public String toString() {
        return "WiredHeadsetPlugState{" +
                "plugged=" + mPlugged +
                ", hasMicrophone=" + mHasMicrophone +
                ", name='" + mName + '\'' +
                ", inputDeviceId=" + mInputDeviceId +
                ", outputDeviceId=" + mOutputDeviceId +
                '}';
    }
}
