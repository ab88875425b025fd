// Stand-in for org.webrtc.PeerConnection of the vendor's WebRTC build (not available here); only its state enum is used.
package org.webrtc;

public class PeerConnection {
    public enum PeerConnectionState {
        NEW,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        FAILED,
        CLOSED
    }
}
