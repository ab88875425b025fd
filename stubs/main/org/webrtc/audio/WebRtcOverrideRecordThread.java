// Stand-in for org.webrtc.audio.WebRtcOverrideRecordThread, the vendor's own addition to its WebRTC build (not available here).
// Plain: there is no recording thread here, so the switch has no effect.
package org.webrtc.audio;

public class WebRtcOverrideRecordThread {
    public static void activateMicrophone(boolean activate) {
    }
}
