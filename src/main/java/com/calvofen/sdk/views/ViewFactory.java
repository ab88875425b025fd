package com.calvofen.sdk.views;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.MediaStream;

import org.webrtc.EglBaseInteracts;
import org.webrtc.VideoSink;

/**
 * Gives the views of the SDK access to the media engine through the provider that the
 * MediaDeviceService sets.
 */
public class ViewFactory {

    private static MediaProvider mediaProvider;

    private ViewFactory() {
    }

    public static void set(MediaProvider provider) {
        mediaProvider = provider;
    }

    public interface MediaProvider {
        @Nullable
        EglBaseInteracts.Context getEglContext();

        boolean hasMedia();

        boolean attachMediaStream(@NonNull MediaStream mediaStream, @NonNull VideoSink sink);

        void unAttachMediaStream(@NonNull VideoSink sink);
    }
}
