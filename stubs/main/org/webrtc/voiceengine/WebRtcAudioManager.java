// Stand-in for org.webrtc.voiceengine.WebRtcAudioManager of the vendor's WebRTC build (not available here); plain setters, no audio.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    public static synchronized void setStereoOutput(boolean enable) {
    }

    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
    }
}
