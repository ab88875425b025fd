// Stand-in for org.webrtc.EglBase of the vendor's WebRTC build (not available here); only the members the project calls.
package org.webrtc;

public interface EglBase {
    EglBaseInteracts.Context getEglBaseContext();
}
