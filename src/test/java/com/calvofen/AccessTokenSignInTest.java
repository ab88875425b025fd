/*
 * A Robolectric test in which the SDK starts with an already expired token and has to call the
 * refresh callback to open a session. The callback counts its calls and returns a fresh token from
 * the shared test server. The test asserts that the session opens and that the callback ran
 * exactly once.
 */
package com.calvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvofen.host.server.ConferenceServer;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.json.ParticipantInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An app that signs in with an access token (its own process: the SDK is initialized once).
 */
@RunWith(RobolectricTestRunner.class)
public class AccessTokenSignInTest {

    @Test
    public void anExpiredAccessTokenIsRenewedByTheRefreshCallback() {
        ConferenceServer server = ConferenceServer.shared();
        CalvofenSDK.setEnvironment(RuntimeEnvironment.getApplication(), new SdkTestBase.Environment(server.url()));
        // Issued up front with the server's normal lifetime, so the callback only hands back a
        // ready token.
        String fresh = server.issueToken(ConferenceServer.TOKEN_TTL_MS);
        AtomicInteger asked = new AtomicInteger();
        // A lifetime of -1 makes the initial token already expired, which forces a refresh.
        CalvofenSDK.initialize(server.issueToken(-1), () -> {
            asked.incrementAndGet();
            return Promise.resolve(fresh);
        });

        assertTrue(SdkTestBase.await(CalvofenSDK.session().open(new ParticipantInfo("Bob", "ext-bob", null))));
        // Exactly one refresh is expected for the single open.
        assertEquals(1, asked.get());
    }
}
