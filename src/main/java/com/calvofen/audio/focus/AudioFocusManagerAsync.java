package com.calvofen.audio.focus;

/**
 * Audio focus handling of the SDK.
 */
public class AudioFocusManagerAsync {

    /**
     * Whether the audio focus manager may set the {@link android.media.AudioManager} mode. It is
     * static, so it holds for every instance in the process.
     */
    public static boolean enableSetMode = true;
}
