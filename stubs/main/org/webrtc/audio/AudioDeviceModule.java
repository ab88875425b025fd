// Stand-in for org.webrtc.audio.AudioDeviceModule of the vendor's WebRTC build (not available here); used as a type only.
package org.webrtc.audio;

public interface AudioDeviceModule {
}
