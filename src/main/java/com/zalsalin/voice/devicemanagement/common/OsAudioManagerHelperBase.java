/*
 * Wraps the system AudioManager taken in the constructor, which also reads the native output
 * sample rate and frames-per-buffer once and logs them. Device, communication-device and
 * microphone queries pass straight through to AudioManager. Speakerphone state is cached in a
 * volatile field: setSpeakerphoneOn writes it, and on API 29 and newer getSpeakerphoneOnState
 * returns only the cache, which stays current after observerSpeakerphoneState registers a
 * broadcast listener. Below API 29 every get re-reads AudioManager. dump formats the cached values
 * and the wired headset plug state, which this class never assigns, so it prints null unless a
 * subclass sets it.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MicrophoneInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.zalsalin.voice.devicemanagement.NLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * Wraps the Android {@link AudioManager} for device, microphone and speakerphone queries.
 */
public class OsAudioManagerHelperBase {

    private static final String TAG = "OsAudioManagerHelperBase";

    @NonNull
    protected final AudioManager mAudioManager;
    @NonNull
    protected final NLog mLog;
    @NonNull
    private final Context mContext;
    @NonNull
    protected final IntentReceivers mIntentReceivers;

    /**
     * Speakerphone cache, seeded in the constructor and written by setSpeakerphoneOn and
     * onSpeakerphoneStateChanged; volatile because the broadcast listener runs on the executor
     * given to observerSpeakerphoneState, not the caller's thread.
     */
    private volatile Boolean mBuildInSpeakerState;

    /**
     * Read once at construction and never refreshed; AudioManager.getProperty returns null when
     * the property is unsupported, and dump then prints "null".
     */
    private final String mNativeSampleRate;
    private final String mNativeBufferSize;

    protected WiredHeadsetPlugState mWiredHeadsetState;

    /**
     * Class constructor
     *
     * @param context Android context contains state of application &amp; configuration
     * @param log     inject the NLog logger for understandable console output
     */
    public OsAudioManagerHelperBase(@NonNull final Context context, @NonNull final NLog log) {
        Objects.requireNonNull(context);
        mContext = context;
        Objects.requireNonNull(log);
        mLog = log;

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mIntentReceivers = new IntentReceivers(context);

        // Snapshot at construction; on API 29 and newer this is the value getSpeakerphoneOnState
        // returns until a set call or a broadcast updates it.
        mBuildInSpeakerState = mAudioManager.isSpeakerphoneOn();
        mNativeSampleRate = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        mNativeBufferSize = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        mLog.i(TAG, "Application Target SDK Version: " + context.getApplicationInfo().targetSdkVersion);
        mLog.i(TAG, "Native Buffer Size and sample rate. Buffer size :" + mNativeBufferSize + " & Sample Rate: " + mNativeSampleRate);
    }

    public AudioDeviceInfo[] getDevices() {
        return mAudioManager.getDevices(AudioManager.GET_DEVICES_ALL);
    }

    @NonNull
    public List<AudioDeviceInfo> getCommunicationDevices() {
        return mAudioManager.getAvailableCommunicationDevices();
    }

    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.P)
    public List<MicrophoneInfo> getMicrophoneDevices() {
        try {
            return mAudioManager.getMicrophones();
        } catch (IOException ignored) {
            return new ArrayList<>();
        }
    }

    public boolean getSpeakerphoneOnState() {
        // On API 29 and newer the cache is returned without querying AudioManager, so it lags a
        // change made elsewhere unless observerSpeakerphoneState was called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return mBuildInSpeakerState;
        } else {
            mBuildInSpeakerState = mAudioManager.isSpeakerphoneOn();
            return mBuildInSpeakerState;
        }
    }

    public void setSpeakerphoneOn(final boolean on) {
        mAudioManager.setSpeakerphoneOn(on);
        mBuildInSpeakerState = on;
    }

    public void observerSpeakerphoneState(
            @NonNull final Object observer,
            @NonNull final ExecutorService executorService
    ) {
        Objects.requireNonNull(observer);
        Objects.requireNonNull(executorService);

        // The listener ignores the intent's contents and reads isSpeakerphoneOn at the time the
        // broadcast is handled, then stores it through onSpeakerphoneStateChanged.
        final Observer<Boolean> obs = this::onSpeakerphoneStateChanged;
        // Below API 29 nothing is registered; the getter polls AudioManager instead. The observer
        // object is the key that a subclass's stopObserve passes to unregister.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final IntentReceivers.OnIntentReceivedListener listener = (intent, initialSticky) -> obs.onEvent(mAudioManager.isSpeakerphoneOn());
            mIntentReceivers.register(observer, AudioManager.ACTION_SPEAKERPHONE_STATE_CHANGED, listener, executorService);
        }
    }

    private void onSpeakerphoneStateChanged(final Boolean state) {
        mLog.i(TAG, "On speakerphone state changed. state=" + state);
        mBuildInSpeakerState = state;
    }

    /**
     * Does nothing in the base class; subclasses stop notifications for this observer.
     *
     * @param observer the object that you don't need notifications used as key
     */
    public synchronized void stopObserve(@NonNull Object observer) {
    }

    public String dump(@NonNull String indent, @NonNull String deltaIndent) {
        final StringBuilder builder = new StringBuilder();

        builder.append(indent).append("Native Buffer Size: ").append(mNativeBufferSize).append('\n');
        builder.append(indent).append("Native Sample Rate: ").append(mNativeSampleRate).append('\n');

        builder.append(indent).append("Built In Speaker State: ").append(mBuildInSpeakerState).append('\n');


        builder.append(indent).append("Wired Headset Plug State").append('\n');
        builder.append(indent).append("{").append('\n');
        // A missing plug state still prints one indented "null" line so the braces stay balanced.
        builder.append(null == mWiredHeadsetState ? indent + deltaIndent + "null" : mWiredHeadsetState.dump(indent + deltaIndent, deltaIndent)).append('\n');
        builder.append(indent).append("}").append('\n');

        return builder.toString();
    }
}
