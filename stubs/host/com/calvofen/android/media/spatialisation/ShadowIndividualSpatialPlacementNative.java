// Stand-in for the native methods of IndividualSpatialPlacementNative (library MediaEngineJni, not available here): a
// Robolectric shadow that keeps the environment, the listener and the participants' positions, and gives each
// participant's position relative to the listener.
package com.calvofen.android.media.spatialisation;

import com.calvofen.android.media.HostMediaEngine;
import com.calvofen.android.media.errors.SpatialAudioException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(className = "com.calvofen.android.media.spatialisation.IndividualSpatialPlacementNative")
public class ShadowIndividualSpatialPlacementNative {
    @RealObject
    private Object realObject;
    private boolean initialized;
    private double[] scale = {1, 1, 1};
    private double[] listener = {0, 0, 0};
    private double[] direction = {0, 0, 0};
    private final Map<String, double[]> positions = new HashMap<>();
    private final Set<String> changed = new HashSet<>();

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
        positions.clear();
        changed.clear();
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
        scale = new double[]{scaleX, scaleY, scaleZ};
        listener = new double[]{listenerStartX, listenerStartY, listenerStartZ};
        changed.addAll(positions.keySet());
    }

    @Implementation
    public synchronized void SetSpatialDirection(double x, double y, double z) {
        direction = new double[]{x, y, z};
        changed.addAll(positions.keySet());
    }

    @Implementation
    public synchronized void SetSpatialPositionLocal(double x, double y, double z) {
        listener = new double[]{x, y, z};
        changed.addAll(positions.keySet());
    }

    @Implementation
    public synchronized void SetSpatialPositionRemote(String participantId, double x, double y, double z) {
        positions.put(participantId, new double[]{x, y, z});
        changed.add(participantId);
    }

    @Implementation
    public synchronized void RemoveSpatialPosition(String participantId) {
        positions.remove(participantId);
        changed.remove(participantId);
    }

    @Implementation
    public synchronized void SetUpdatedSpatialParticipants(String[] participants) {
        for (String participant : participants) changed.remove(participant);
    }

    @Implementation
    public synchronized void GetSpatial(HashMap<String, PolarPosition> result) {
        for (String participant : positions.keySet()) result.put(participant, polar(positions.get(participant)));
    }

    @Implementation
    public synchronized void GetChangedSpatial(HashMap<String, PolarPosition> result) {
        for (String participant : changed) result.put(participant, polar(positions.get(participant)));
    }

    /** Azimuth (turned by the listener's direction on y) and elevation in degrees, distance in scaled units. */
    private PolarPosition polar(double[] position) {
        double x = (position[0] - listener[0]) / scale[0];
        double y = (position[1] - listener[1]) / scale[1];
        double z = (position[2] - listener[2]) / scale[2];
        double horizontal = Math.hypot(x, z);
        double azimuth = Math.toDegrees(Math.atan2(x, z)) - direction[1];
        azimuth = ((azimuth + 540) % 360) - 180;
        return new PolarPosition(azimuth, Math.toDegrees(Math.atan2(y, horizontal)), Math.hypot(horizontal, y));
    }
}
