// Stand-in for org.webrtc.VideoEncoderFactory of the vendor's WebRTC build (not available here); used as a type only.
package org.webrtc;

public interface VideoEncoderFactory {
}
