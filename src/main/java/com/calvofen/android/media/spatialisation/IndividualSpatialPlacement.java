package com.calvofen.android.media.spatialisation;

import com.calvofen.android.media.errors.SpatialAudioException;

import java.util.HashMap;
import java.util.Map;

/**
 * Spatial audio feature meant for individual spatialisation. Each participants' stream can
 * be placed separately.
 */
public class IndividualSpatialPlacement implements SpatialPlacement {

    /**
     * The native object is created together with this placement, so a new instance is usable at
     * once. Nothing here re-creates it after release.
     */
    private IndividualSpatialPlacementNative nativeWrapper = new IndividualSpatialPlacementNative();

    @Override
    public boolean isReleased() {
        // Released state is read from the native side: the placement counts as released whenever
        // the native object is not initialised.
        return !nativeWrapper.IsInitialized();
    }

    /**
     * Release this spatial placement.
     *
     * This spatial placement can no longer be used afterwards.
     */
    @Override
    public void release() {
        // After this, every guarded method throws SpatialAudioException instead of reaching native
        // code.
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
        // The guard runs before any argument field is read. On a released placement, null
        // arguments give SpatialAudioException, not NullPointerException.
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
        // The listener's position uses a different native entry point than remote participants'
        // positions.
        nativeWrapper.SetSpatialPositionLocal(position.x, position.y, position.z);
    }

    /**
     * Set remote participant position within the grid.
     *
     * @param participantId  Unique identifier for a participant.
     * @param position       3D coordinates the participant is positioned at.
     * @throws SpatialAudioException
     */
    @Override
    public void setSpatialPosition(String participantId, SpatialPosition position) throws SpatialAudioException {
        checkThrowNotInitialized();
        // The participant ID is passed to native code as given; nothing here checks it for null or
        // empty.
        nativeWrapper.SetSpatialPositionRemote(participantId, position.x, position.y, position.z);
    }

    /**
     * Remove a remote participant position within the grid.
     *
     * @param participantId  Unique identifier for a participant.
     * @throws SpatialAudioException
     */
    @Override
    public void removeSpatialPosition(String participantId) throws SpatialAudioException {
        checkThrowNotInitialized();
        nativeWrapper.RemoveSpatialPosition(participantId);
    }

    /**
     * Get current relative sound position of each participants stream.
     *
     * @return Unordered map associating a participant ID to its relative polar position of the remote stream. The position is relative to the listener.
     * @throws SpatialAudioException
     */
    @Override
    public HashMap<String, PolarPosition> getSpatialPositions() throws SpatialAudioException {
        checkThrowNotInitialized();

        // A fresh map is passed for native code to fill, so each call returns a separate map.
        HashMap<String, PolarPosition> positions = new HashMap<>();
        nativeWrapper.GetSpatial(positions);
        return positions;
    }

    /**
     * Get current relative sound position of updated participants stream.
     *
     * @return Unordered map associating a participant ID to its relative polar position of the remote stream. The position is relative to the listener.
     * @throws SpatialAudioException
     */
    @Override
    public Map<String, PolarPosition> getChangedSpatialPositions() throws SpatialAudioException {
        checkThrowNotInitialized();

        // Only entries the native side reports as changed are returned. This pairs with
        // setSpatialPositionsUpdated.
        HashMap<String, PolarPosition> positions = new HashMap<>();
        nativeWrapper.GetChangedSpatial(positions);
        return positions;
    }

    /**
     * Marks the given participants' spatial positions as updated
     *
     * @throws SpatialAudioException
     */
    @Override
    public void setSpatialPositionsUpdated(String[] participants) throws SpatialAudioException {
        checkThrowNotInitialized();
        nativeWrapper.SetUpdatedSpatialParticipants(participants);
    }

    /**
     * In this mode the listener's position and direction can be set but not read. Both getters
     * always throw.
     */
    @Override
    public SpatialPosition getSpatialPosition() throws SpatialAudioException {
        throw new SpatialAudioException("Incompatible method");
    }

    @Override
    public SpatialDirection getSpatialDirection() throws SpatialAudioException {
        throw new SpatialAudioException("Incompatible method");
    }

    // <-- Utility (private) -->

    private void checkThrowNotInitialized() throws SpatialAudioException {
        // Every guarded method uses this check. The message names this class, so callers can tell
        // which placement was released.
        if (isReleased()) {
            throw new SpatialAudioException("The IndividualSpatialPlacement has already been released");
        }
    }

}
