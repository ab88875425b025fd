// Stand-in for org.webrtc.VideoSink of the vendor's WebRTC build (not available here); the project calls no member of it.
package org.webrtc;

public interface VideoSink {
}
