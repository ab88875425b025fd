package com.calvofen.sdk.services.media;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.MediaStream;
import com.calvofen.sdk.media.MediaSDK;

import java.lang.ref.WeakReference;

import org.webrtc.VideoSink;

/**
 * Holds a sink of the application and the stream attached to it. The sink is held weakly, so a
 * view the application drops is not kept alive by the SDK.
 */
public class VideoSinkHolder {

    private final WeakReference<VideoSink> sink;
    private MediaStream stream;

    public VideoSinkHolder(@NonNull VideoSink sink) {
        this.sink = new WeakReference<>(sink);
    }

    /**
     * The stream is kept, so a later unattach can detach it from the engine.
     */
    public void attach(@NonNull MediaSDK media, @NonNull MediaStream stream) {
        VideoSink videoSink = sink.get();
        if (null == videoSink) return;

        this.stream = stream;
        media.attachMediaStream(videoSink, stream);
    }

    public void unattach(@Nullable MediaSDK media) {
        VideoSink videoSink = sink.get();
        MediaStream stream = this.stream;
        this.stream = null;

        if (null != media && null != videoSink && null != stream) {
            media.unattachMediaStream(videoSink, stream);
        }
    }

    public boolean hasVideoSink() {
        return null != sink.get();
    }

    /**
     * Forgets the sink and the stream, once the engine that rendered into it is released.
     */
    public void clear() {
        stream = null;
        sink.clear();
    }

    /**
     * A holder equals the sink it wraps, and any holder wrapping the same sink.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        VideoSink videoSink = sink.get();
        if (null == videoSink || null == o) return false;
        if (o instanceof VideoSinkHolder) return videoSink == ((VideoSinkHolder) o).sink.get();
        return videoSink == o;
    }

    @Override
    public int hashCode() {
        VideoSink videoSink = sink.get();
        return null != videoSink ? System.identityHashCode(videoSink) : 0;
    }
}
