package com.calvofen.android.media;

import com.calvofen.android.media.stream.AudioTrack;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.stream.VideoTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * A media stream of a peer. The engine hands over a native stream pointer; the label and the
 * tracks are read from it once, when the stream is built. A 0 pointer gives no label and no track.
 */
public class MediaStream {
    private final String peerId;
    private final MediaStreamType type;
    private String label;
    private final List<AudioTrack> audioTracks = new ArrayList<>();
    private final List<VideoTrack> videoTracks = new ArrayList<>();

    public MediaStream(String peerId, long streamPtr) {
        this(peerId, streamPtr, MediaStreamType.Camera);
    }

    public MediaStream(String peerId, long streamPtr, MediaStreamType type) {
        this.peerId = peerId;
        this.type = type;

        if (0L != streamPtr) {
            label = GetLabel(streamPtr);
            for (long track : GetAudioTracks(streamPtr)) audioTracks.add(new AudioTrack(track));
            for (long track : GetVideoTracks(streamPtr)) videoTracks.add(new VideoTrack(track));
        }
    }

    public String peerId() {
        return peerId;
    }

    public String label() {
        return label;
    }

    public void label(String label) {
        this.label = label;
    }

    public List<AudioTrack> audioTracks() {
        return audioTracks;
    }

    public List<VideoTrack> videoTracks() {
        return videoTracks;
    }

    public MediaStreamType getType() {
        return type;
    }

    /**
     * Two streams are the same when they have the same type and the same peer.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof MediaStream)) return false;
        MediaStream stream = (MediaStream) object;
        return getType() == stream.getType() && null != peerId() && peerId().equals(stream.peerId());
    }

    @Override
    public int hashCode() {
        return 31 * (null == type ? 0 : type.hashCode()) + (null == peerId ? 0 : peerId.hashCode());
    }

    @Override
    public String toString() {
        return "MediaStream{" +
                "peerId='" + peerId + '\'' +
                ", label='" + label + '\'' +
                ", type=" + type +
                ", audioTracks=" + audioTracks.size() +
                ", videoTracks=" + videoTracks.size() +
                '}';
    }

    private static native String GetLabel(long streamPtr);

    private static native long[] GetAudioTracks(long streamPtr);

    private static native long[] GetVideoTracks(long streamPtr);
}
