package com.calvofen.sdk.services.presentation;

/**
 * Last action applied to a presentation.
 */
public enum PresentationState {
    STARTED,
    STOP,
    PAUSED,
    PLAY,
    SEEK
}
