// Stand-in for org.webrtc.EglBaseInteracts, the vendor's own addition to its WebRTC build (not available here).
// Plain: no EGL context is created; only the members the project calls.
package org.webrtc;

public class EglBaseInteracts {
    public static final int[] CONFIG_PIXEL_BUFFER = new int[0];

    public interface Context {
    }

    public static EglBase createEgl14(int[] configAttributes) {
        return create();
    }

    public static EglBase createEgl10(int[] configAttributes) {
        return create();
    }

    private static EglBase create() {
        final Context context = new Context() {
        };
        return () -> context;
    }
}
