/*
 * Contract for placing conference participants in a spatial audio scene. It covers an environment
 * (scale, position and listener start and target positions), a direction, and positions that can
 * be set, removed or read per participant id, with read-back as PolarPosition maps. Every method
 * except isReleased and release declares SpatialAudioException.
 */
package com.calvofen.android.media.spatialisation;

import com.calvofen.android.media.errors.SpatialAudioException;

import java.util.HashMap;
import java.util.Map;

/**
 * Places the participants of a conference in a spatial environment. A kind of placement throws
 * SpatialAudioException from the methods it does not support.
 */
public interface SpatialPlacement {
    boolean isReleased();

    void release();

    void setSpatialEnvironment(SpatialScale scale, SpatialPosition pos, SpatialPosition listenerStartPos,
                               SpatialPosition listenerTargetPos) throws SpatialAudioException;

    void setSpatialDirection(SpatialDirection direction) throws SpatialAudioException;

    /**
     * Takes a position alone; the overload below ties a position to a participant id.
     */
    void setSpatialPosition(SpatialPosition position) throws SpatialAudioException;

    void setSpatialPosition(String participantId, SpatialPosition position) throws SpatialAudioException;

    void removeSpatialPosition(String participantId) throws SpatialAudioException;

    HashMap<String, PolarPosition> getSpatialPositions() throws SpatialAudioException;

    Map<String, PolarPosition> getChangedSpatialPositions() throws SpatialAudioException;

    void setSpatialPositionsUpdated(String[] participants) throws SpatialAudioException;

    SpatialPosition getSpatialPosition() throws SpatialAudioException;

    SpatialDirection getSpatialDirection() throws SpatialAudioException;
}
