// Stand-in for org.webrtc.DefaultVideoDecoderFactory of the vendor's WebRTC build (not available here); plain, no codec.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBaseInteracts.Context eglContext) {
    }
}
