// Stand-in for org.webrtc.VideoDecoderFactory of the vendor's WebRTC build (not available here); used as a type only.
package org.webrtc;

public interface VideoDecoderFactory {
}
