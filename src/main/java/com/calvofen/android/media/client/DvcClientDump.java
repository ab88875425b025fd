package com.calvofen.android.media.client;

/**
 * Holds the native client dump that the engine created.
 */
public class DvcClientDump {
    private final long pointerModulePeers;

    public DvcClientDump(long pointerModulePeers) {
        this.pointerModulePeers = pointerModulePeers;
    }
}
