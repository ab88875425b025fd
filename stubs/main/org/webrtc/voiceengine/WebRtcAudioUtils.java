// Stand-in for org.webrtc.voiceengine.WebRtcAudioUtils of the vendor's WebRTC build (not available here); plain setters, no audio.
package org.webrtc.voiceengine;

public class WebRtcAudioUtils {
    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
    }

    public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) {
    }
}
