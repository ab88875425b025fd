// Stand-in for the native methods of SharedSpatialPlacementNative (library MediaEngineJni, not available here): a
// Robolectric shadow that keeps the environment and the listener's position and direction.
package com.calvofen.android.media.spatialisation;

import com.calvofen.android.media.HostMediaEngine;
import com.calvofen.android.media.errors.SpatialAudioException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.calvofen.android.media.spatialisation.SharedSpatialPlacementNative")
public class ShadowSharedSpatialPlacementNative {
    @RealObject
    private Object realObject;
    private boolean initialized;
    private double[] position = {0, 0, 0};
    private double[] direction = {0, 0, 0};

    @Implementation
    protected synchronized void Initialize() {
        HostMediaEngine.checkLoaded();
        ReflectionHelpers.setField(realObject, "nativePointer", HostMediaEngine.handle());
        initialized = true;
    }

    @Implementation
    public synchronized void Release() {
        ReflectionHelpers.setField(realObject, "nativePointer", 0L);
        initialized = false;
    }

    @Implementation
    public synchronized boolean IsInitialized() {
        return initialized;
    }

    /** A scale of 0 or less on an axis is refused. The listener moves to its start position. */
    @Implementation
    public synchronized void SetSpatialEnvironment(double scaleX, double scaleY, double scaleZ, double positionX, double positionY, double positionZ,
                                                   double listenerStartX, double listenerStartY, double listenerStartZ,
                                                   double listenerTargetX, double listenerTargetY, double listenerTargetZ) throws SpatialAudioException {
        if (scaleX <= 0 || scaleY <= 0 || scaleZ <= 0) throw new SpatialAudioException("Invalid spatial scale");
        position = new double[]{listenerStartX, listenerStartY, listenerStartZ};
    }

    @Implementation
    public synchronized void SetSpatialDirection(double x, double y, double z) {
        direction = new double[]{x, y, z};
    }

    @Implementation
    public synchronized void SetSpatialPosition(double x, double y, double z) {
        position = new double[]{x, y, z};
    }

    @Implementation
    public synchronized SpatialPosition GetSpatialPosition() {
        return new SpatialPosition(position[0], position[1], position[2]);
    }

    @Implementation
    public synchronized SpatialDirection GetSpatialDirection() {
        return new SpatialDirection(direction[0], direction[1], direction[2]);
    }
}
