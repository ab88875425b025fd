package com.zalsalin.voice.devicemanagement.mode;

import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.Observable;
import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Reads and sets the {@link AudioManager} mode, and notifies the observers when it changes. The
 * mode is polled on the given executor, so polling ends when the executor is shut down.
 */
public class AudioModeManager extends Observable<AudioMode> {

    private static final String TAG = "AudioModeManager";
    private static final long CHECK_MODE_INTERVAL_MILLIS = 500;

    @NonNull
    private final NLog mLog;
    @NonNull
    private final AudioManager mAudioManager;
    private final Object mModeLock = new Object();
    @NonNull
    private AudioMode mLastMode;

    public AudioModeManager(@NonNull Context context, @NonNull NLog log, @NonNull ScheduledExecutorService executor) {
        Objects.requireNonNull(context);
        mLog = Objects.requireNonNull(log);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mLastMode = getMode();
        executor.scheduleWithFixedDelay(Task.create("AudioModeManager.checkModeChange()", this::checkModeChange),
                CHECK_MODE_INTERVAL_MILLIS, CHECK_MODE_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the current mode; a value this library does not know is reported as NORMAL
     */
    @NonNull
    public AudioMode getMode() {
        final AudioMode mode = AudioMode.findById(mAudioManager.getMode());
        return mode != null ? mode : AudioMode.NORMAL;
    }

    /**
     * @return true if the OS mode is the requested one afterwards
     */
    public boolean setMode(@NonNull AudioMode mode) {
        mLog.i(TAG, "Set mode " + mode);
        mAudioManager.setMode(mode.getId());
        checkModeChange();
        return getMode() == mode;
    }

    private void checkModeChange() {
        final AudioMode mode = getMode();
        synchronized (mModeLock) {
            if (mode == mLastMode) {
                return;
            }
            mLastMode = mode;
        }
        mLog.i(TAG, "Mode changed to " + mode);
        notifyOnEvent(mode);
    }
}
