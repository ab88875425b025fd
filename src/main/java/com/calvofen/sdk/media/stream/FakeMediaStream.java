/*
 * Presents a camera-typed MediaStream that takes its peer id, label and video tracks from an
 * optional parent stream, falling back to its own values. Its audio track list is exposed only
 * while the audio flag is set. Video tracks are exposed only for the local participant, or when
 * the conference reports that video may be enabled for the peer. underlyingVideoTracks skips that
 * check. Equality rests on stream type and peer id.
 */
package com.calvofen.sdk.media.stream;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.stream.AudioTrack;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.stream.VideoTrack;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

public class FakeMediaStream extends MediaStream {
    /**
     * The constructor adds one null entry, so audioTracks reports one element with no track object
     * behind it.
     */
    private ArrayList<AudioTrack> tracks = new ArrayList<>();
    private boolean audio;
    private MediaStream parent;

    public FakeMediaStream(String id, MediaStream parent, boolean audio) {
        super(id, 0);
        this.audio = audio;
        this.parent = parent;
        tracks.add(null);
    }

    public void set(boolean audio) {
        this.audio = audio;
    }

    public void set(MediaStream stream) {
        this.parent = stream;
    }

    @Override
    public String toString() {
        return "FakeMediaStream{" +
                "tracks=" + tracks +
                ", parent=" + parent +
                ", audio=" + audio +
                '}';
    }

    @Override
    public List<AudioTrack> audioTracks() {
        // When audio is on, this returns the internal list itself; when audio is off, it returns a
        // new empty list on each call.
        return this.audio ? tracks : new ArrayList<>();
    }

    @Override
    public List<VideoTrack> videoTracks() {
        //we are possibly going to enable video, better to host all possible streams
        boolean inFrameVideo = CalvofenSDK.conference().isVideoPossiblyEnabled(peerId());
        // peerId never returns null, so this comparison cannot throw.
        boolean local = peerId().equals(CalvofenSDK.session().getParticipantId());

        if (inFrameVideo || local) {
            // Without a parent, this yields an empty list.
            return Opt.of(parent).then(MediaStream::videoTracks).or(new ArrayList<>());
        } else {
            return new ArrayList<>();
        }

    }

    public List<VideoTrack> underlyingVideoTracks() {
        return Opt.of(parent).then(MediaStream::videoTracks).or(new ArrayList<>());
    }

    @Override
    public String peerId() {
        String peerId = Opt.of(parent).then(MediaStream::peerId).orNull();
        if (null == peerId) peerId = super.peerId();
        // Lookup order is parent, then this stream's own id, then an empty string.
        return null == peerId ? "" : peerId;
    }

    @Override
    public String label() {
        String label = Opt.of(parent).then(MediaStream::label).orNull();
        if (null == label) label = super.label();
        return null == label ? "" : label;
    }

    @Override
    public void label(String label) {
        MediaStream parent = this.parent;
        if (null != parent) parent.label(label);
        // Both the parent and this stream get the label, so the label stays the same after the
        // parent is later cleared or replaced.
        super.label(label);
    }

    @Override
    public MediaStreamType getType() {
        return MediaStreamType.Camera;
    }

    public boolean audio() {
        return this.audio;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof MediaStream) {
            MediaStream stream = (MediaStream) object;
            MediaStreamType type = stream.getType();
            // Any MediaStream of type Camera with the same peer id counts as equal, not only
            // FakeMediaStream instances.
            return null != type && type.equals(getType()) && null != peerId() && peerId().equals(stream.peerId());
        }

        // Objects that are not a MediaStream go to the superclass equality.
        return super.equals(object);
    }
}
