package com.calvofen.android.media.spatialisation;

import com.calvofen.android.media.errors.SpatialAudioException;

import java.util.HashMap;
import java.util.Map;

/**
 * Spatial audio feature meant for shared spatialisation. Only the listener is placed;
 * per-participant placement is not supported.
 */
public class SharedSpatialPlacement implements SpatialPlacement {

    /**
     * Same lifecycle as the individual placement: the native object is created with this placement
     * and is gone after release.
     */
    private SharedSpatialPlacementNative nativeWrapper = new SharedSpatialPlacementNative();

    @Override
    public boolean isReleased() {
        // Released whenever the native object reports it is not initialised.
        return !nativeWrapper.IsInitialized();
    }

    /**
     * Release this spatial placement.
     *
     * This spatial placement can no longer be used afterwards.
     */
    @Override
    public void release() {
        // After this, every guarded method throws SpatialAudioException.
        nativeWrapper.Release();
    }

    /**
     * Set new spatial environment for current conference.
     *
     * @param scale              Scale of the grid, on each axis.
     * @param pos                Origin position of the grid.
     * @param listenerStartPos   Starting listener position within the grid.
     * @param listenerTargetPos  Listener target position within the grid.
     * @throws SpatialAudioException
     */
    @Override
    public void setSpatialEnvironment(SpatialScale scale, SpatialPosition pos, SpatialPosition listenerStartPos,
                                      SpatialPosition listenerTargetPos) throws SpatialAudioException {
        // The guard runs before any argument field is read, so a released placement throws before
        // a null argument is dereferenced.
        checkThrowNotInitialized();
        nativeWrapper.SetSpatialEnvironment(scale.x, scale.y, scale.z, pos.x, pos.y, pos.z, listenerStartPos.x, listenerStartPos.y, listenerStartPos.z, listenerTargetPos.x, listenerTargetPos.y, listenerTargetPos.z);
    }

    /**
     * Set listener direction.
     *
     * @param direction  Vector representing direction the listener is facing.
     * @throws SpatialAudioException
     */
    @Override
    public void setSpatialDirection(SpatialDirection direction) throws SpatialAudioException {
        checkThrowNotInitialized();
        nativeWrapper.SetSpatialDirection(direction.x, direction.y, direction.z);
    }

    /**
     * Set listener position within the grid.
     *
     * @param position  3D coordinates the listener is positioned at.
     * @throws SpatialAudioException
     */
    @Override
    public void setSpatialPosition(SpatialPosition position) throws SpatialAudioException {
        checkThrowNotInitialized();
        // Only one position exists here, the listener's; remote participants cannot be placed.
        nativeWrapper.SetSpatialPosition(position.x, position.y, position.z);
    }

    /**
     * Per-participant methods always throw in this mode, because only the listener is placed.
     */
    @Override
    public void setSpatialPosition(String participantId, SpatialPosition position) throws SpatialAudioException {
        throw new SpatialAudioException("Incompatible method");
    }

    @Override
    public void removeSpatialPosition(String participantId) throws SpatialAudioException {
        throw new SpatialAudioException("Incompatible method");
    }

    @Override
    public HashMap<String, PolarPosition> getSpatialPositions() throws SpatialAudioException {
        throw new SpatialAudioException("Incompatible method");
    }

    @Override
    public Map<String, PolarPosition> getChangedSpatialPositions() throws SpatialAudioException {
        throw new SpatialAudioException("Incompatible method");
    }

    @Override
    public void setSpatialPositionsUpdated(String[] participants) throws SpatialAudioException {
        throw new SpatialAudioException("Incompatible method");
    }

    /**
     * Get current absolute position within the grid, in local three-dimensional Cartesian coordinate.
     *
     * @return Position within the grid.
     * @throws SpatialAudioException
     */
    @Override
    public SpatialPosition getSpatialPosition() throws SpatialAudioException {
        // The listener's position is read back from native code. Only this placement type supports
        // reading it.
        checkThrowNotInitialized();

        return nativeWrapper.GetSpatialPosition();
    }

    /**
     * Get the listener's current direction as a vector.
     *
     * @return Current vector to which the listener is facing.
     * @throws SpatialAudioException
     */
    @Override
    public SpatialDirection getSpatialDirection() throws SpatialAudioException {
        checkThrowNotInitialized();

        return nativeWrapper.GetSpatialDirection();
    }

    // <-- Utility (private) -->

    private void checkThrowNotInitialized() throws SpatialAudioException {
        if (isReleased()) {
            // The message names this class, so callers can tell which placement was released.
            throw new SpatialAudioException("The SharedSpatialPlacement has already been released");
        }
    }

}
