// Stand-in for org.webrtc.SurfaceTextureHelper of the vendor's WebRTC build (not available here); plain: its thread,
// named as asked, runs until dispose, and no texture is made.
package org.webrtc;

import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
    }

    public static SurfaceTextureHelper create(String threadName, EglBaseInteracts.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() {
        thread.quit();
    }
}
