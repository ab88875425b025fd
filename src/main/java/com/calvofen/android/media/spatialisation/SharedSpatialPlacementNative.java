/*
 * JNI wrapper for a listener-only spatial placement. The constructor calls native Initialize, and
 * SharedSpatialPlacement checks IsInitialized before calling the native setters and getters;
 * nativePointer is never touched from Java.
 */
package com.calvofen.android.media.spatialisation;

import com.calvofen.android.media.errors.SpatialAudioException;

class SharedSpatialPlacementNative {

    /**
     * Internal pointer to backing native object.
     */
    private long nativePointer;

    /**
     * Initialize this via native calls.
     */
    public SharedSpatialPlacementNative() {
        Initialize();
    }

    private native void Initialize();

    public native void Release();

    public native boolean IsInitialized();

    public native void SetSpatialEnvironment(double scaleX, double scaleY, double scaleZ, double positionX, double positionY, double positionZ, double listenerStartX, double listenerStartY, double listenerStartZ, double listenerTargetX, double listenerTargetY, double listenerTargetZ) throws SpatialAudioException;

    public native void SetSpatialDirection(double x, double y, double z);

    public native void SetSpatialPosition(double x, double y, double z);

    /**
     * Unlike the individual wrapper, the getters return new objects rather than filling a caller's
     * map.
     */
    public native SpatialPosition GetSpatialPosition();

    public native SpatialDirection GetSpatialDirection();

}
