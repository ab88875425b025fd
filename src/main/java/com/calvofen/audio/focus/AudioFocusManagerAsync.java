package com.calvofen.audio.focus;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Audio focus handling of the SDK. Requests and abandons run in order on a thread of their own,
 * so that the caller never waits on the audio system.
 */
public class AudioFocusManagerAsync {

    /**
     * Whether the audio focus manager may set the {@link android.media.AudioManager} mode. It is
     * static, so it holds for every instance in the process.
     */
    public static boolean enableSetMode = true;

    @NonNull
    private final AudioManager mAudioManager;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final AudioFocusRequest mRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
            .setOnAudioFocusChangeListener(focusChange -> { })
            .build();

    public AudioFocusManagerAsync(@NonNull AudioManager audioManager) {
        mAudioManager = audioManager;
    }

    /**
     * Requests the focus for a voice communication, then sets the communication mode.
     */
    public void requestAudioFocus() {
        mExecutor.execute(() -> {
            mAudioManager.requestAudioFocus(mRequest);
            if (enableSetMode) mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        });
    }

    /**
     * Abandons the focus requested above, then sets the normal mode back.
     */
    public void abandonAudioFocusRequest() {
        mExecutor.execute(() -> {
            mAudioManager.abandonAudioFocusRequest(mRequest);
            if (enableSetMode) mAudioManager.setMode(AudioManager.MODE_NORMAL);
        });
    }
}
