// Stand-in for org.webrtc.CapturerObserver of the vendor's WebRTC build (not available here); the project uses it as a type only.
package org.webrtc;

public interface CapturerObserver {
}
