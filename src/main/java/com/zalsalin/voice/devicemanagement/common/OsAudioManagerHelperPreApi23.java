package com.zalsalin.voice.devicemanagement.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import androidx.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.NLog;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * Audio manager helper for API before 23 Marshmallow, where the OS device list is not available:
 * the earpiece is inferred from the telephony feature and the wired headset from the sticky
 * {@link AudioManager#ACTION_HEADSET_PLUG} broadcast.
 */
public class OsAudioManagerHelperPreApi23 extends OsAudioManagerHelperBase {

    @NonNull
    private final Context mContext;

    public OsAudioManagerHelperPreApi23(@NonNull Context context, @NonNull NLog log) {
        super(context, log);
        mContext = context;
    }

    public boolean hasEarpiece() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * The plug broadcast is sticky, so the current state arrives at once after registration.
     */
    public synchronized void observeWiredHeadsetPlugState(@NonNull Object observer,
                                                          @NonNull Observer<WiredHeadsetPlugState> callback,
                                                          @NonNull ExecutorService executorService) {
        Objects.requireNonNull(observer);
        Objects.requireNonNull(callback);
        Objects.requireNonNull(executorService);

        final IntentReceivers.OnIntentReceivedListener listener = (intent, initialSticky) -> {
            final WiredHeadsetPlugState state;
            try {
                state = WiredHeadsetPlugState.parse(intent);
            } catch (ParseException e) {
                return;
            }
            mWiredHeadsetState = state;
            callback.onEvent(state);
        };
        mIntentReceivers.register(observer, AudioManager.ACTION_HEADSET_PLUG, listener, executorService);
    }

    @Override
    public synchronized void stopObserve(@NonNull Object observer) {
        Objects.requireNonNull(observer);
        mIntentReceivers.unregister(observer);
    }
}
