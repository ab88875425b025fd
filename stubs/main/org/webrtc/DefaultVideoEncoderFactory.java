// Stand-in for org.webrtc.DefaultVideoEncoderFactory of the vendor's WebRTC build (not available here); plain, no codec.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBaseInteracts.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
