// Stand-in for the native methods of MediaStream (library MediaEngineJni, not available here): a Robolectric shadow
// that reads the label and the tracks of a stream pointer from the plain engine HostMediaEngine.
package com.calvofen.android.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStream.class)
public class ShadowMediaStream {
    @Implementation
    protected static String GetLabel(long streamPtr) {
        return HostMediaEngine.label(streamPtr);
    }

    @Implementation
    protected static long[] GetAudioTracks(long streamPtr) {
        return HostMediaEngine.tracks(streamPtr, false);
    }

    @Implementation
    protected static long[] GetVideoTracks(long streamPtr) {
        return HostMediaEngine.tracks(streamPtr, true);
    }
}
