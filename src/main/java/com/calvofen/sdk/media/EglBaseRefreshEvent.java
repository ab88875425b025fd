package com.calvofen.sdk.media;

import org.webrtc.EglBase;

/**
 * Posted when the media engine had to recreate its EGL context; views built on the former one
 * should move to this one.
 */
public class EglBaseRefreshEvent {
    public final EglBase eglBase;

    public EglBaseRefreshEvent(EglBase eglBase) {
        this.eglBase = eglBase;
    }
}
