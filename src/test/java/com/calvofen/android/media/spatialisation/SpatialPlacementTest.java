/*
 * Exercises the two spatial placement kinds. An individual placement keeps one position per
 * participant and tracks which positions changed until they are marked updated. A shared placement
 * keeps a single listener position and direction. Each kind rejects the other's methods with an
 * "Incompatible method" SpatialAudioException, and after release its calls fail with an "already
 * been released" message that names the class.
 */
package com.calvofen.android.media.spatialisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvofen.android.media.MediaEngineEnvironment;
import com.calvofen.android.media.errors.SpatialAudioException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SpatialPlacementTest {
    private final SpatialScale scale = new SpatialScale(1, 1, 1);
    private final SpatialPosition origin = new SpatialPosition(0, 0, 0);

    /**
     * A MediaEngineEnvironment is created before each test, ahead of any placement; the instance
     * itself is not kept.
     */
    @Before
    public void loadTheEngine() throws Exception {
        new MediaEngineEnvironment(RuntimeEnvironment.getApplication(), false, false);
    }

    @Test
    public void placesEachParticipantAroundTheListener() throws Exception {
        IndividualSpatialPlacement placement = new IndividualSpatialPlacement();
        assertFalse(placement.isReleased());
        placement.setSpatialEnvironment(scale, origin, origin, new SpatialPosition(0, 0, 1));
        placement.setSpatialPosition("alice", new SpatialPosition(2, 0, 0));
        placement.setSpatialPosition("bob", new SpatialPosition(0, 0, 3));

        assertEquals(Set.of("alice", "bob"), placement.getSpatialPositions().keySet());
        // Both positions set after the environment count as changed; passing both ids to
        // setSpatialPositionsUpdated empties the changed set.
        assertEquals(2, placement.getChangedSpatialPositions().size());
        placement.setSpatialPositionsUpdated(new String[]{"alice", "bob"});
        assertTrue(placement.getChangedSpatialPositions().isEmpty());

        placement.removeSpatialPosition("bob");
        assertEquals(Set.of("alice"), placement.getSpatialPositions().keySet());
        // getSpatialPosition without an id belongs to the shared kind, so the individual placement
        // refuses it.
        assertError("Incompatible method", placement::getSpatialPosition);

        placement.release();
        assertTrue(placement.isReleased());
        assertError("The IndividualSpatialPlacement has already been released", () -> placement.setSpatialPosition(origin));
    }

    @Test
    public void placesTheListenerOfASharedPlacement() throws Exception {
        SharedSpatialPlacement placement = new SharedSpatialPlacement();
        // The third argument becomes the listener position, so y reads 2 from (1, 2, 3) before any
        // setSpatialPosition call.
        placement.setSpatialEnvironment(scale, origin, new SpatialPosition(1, 2, 3), origin);
        assertEquals(2, placement.getSpatialPosition().y, 0);
        placement.setSpatialPosition(new SpatialPosition(4, 5, 6));
        placement.setSpatialDirection(new SpatialDirection(0, 45, 0));
        assertEquals(4, placement.getSpatialPosition().x, 0);
        assertEquals(45, placement.getSpatialDirection().y, 0);
        assertError("Incompatible method", () -> placement.setSpatialPosition("alice", origin));
        assertError("Incompatible method", placement::getSpatialPositions);

        placement.release();
        assertTrue(placement.isReleased());
        assertError("The SharedSpatialPlacement has already been released", placement::getSpatialDirection);
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws SpatialAudioException with exactly this message. Any other
     * exception propagates and fails the test, and a normal return reaches fail.
     */
    private static void assertError(String message, Call call) throws Exception {
        try {
            call.run();
        } catch (SpatialAudioException e) {
            assertEquals(message, e.getMessage());
            return;
        }
        fail(message + " expected");
    }
}
