/*
 * JNI wrapper for a per-participant spatial placement. The constructor calls native Initialize;
 * after that, IndividualSpatialPlacement checks IsInitialized before each other call, and Release
 * ends use. nativePointer is never read or written from Java code.
 */
package com.calvofen.android.media.spatialisation;

import com.calvofen.android.media.errors.SpatialAudioException;

import java.util.HashMap;

class IndividualSpatialPlacementNative {

    /**
     * Internal pointer to backing native object.
     */
    private long nativePointer;

    /**
     * Initialize this via native calls.
     */
    public IndividualSpatialPlacementNative() {
        Initialize();
    }

    private native void Initialize();

    public native void Release();

    public native boolean IsInitialized();

    /**
     * This is the only native method here that declares SpatialAudioException, so environment
     * setup errors can surface as a checked exception.
     */
    public native void SetSpatialEnvironment(double scaleX, double scaleY, double scaleZ, double positionX, double positionY, double positionZ, double listenerStartX, double listenerStartY, double listenerStartZ, double listenerTargetX, double listenerTargetY, double listenerTargetZ) throws SpatialAudioException;

    public native void SetSpatialDirection(double x, double y, double z);

    public native void SetSpatialPositionLocal(double x, double y, double z);

    public native void SetSpatialPositionRemote(String participantId, double x, double y, double z);

    public native void RemoveSpatialPosition(String participantId);

    public native void SetUpdatedSpatialParticipants(String[] participants);

    /**
     * Fills the caller's map instead of returning one; IndividualSpatialPlacement passes a fresh
     * empty HashMap on each call.
     */
    public native void GetSpatial(HashMap<String, PolarPosition> positions);

    public native void GetChangedSpatial(HashMap<String, PolarPosition> positions);

}
