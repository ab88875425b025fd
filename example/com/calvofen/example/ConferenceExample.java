/*
 * Runs the SDK end to end in one Robolectric test. Routes go onto the shared ConferenceServer, the
 * SDK is pointed at it through StandInServer, and then one session opens, creates and joins a
 * conference, sends a message, starts and stops a video presentation, leaves and closes. Each call
 * returns a Promise that await blocks on while pumping the main looper, where Promise posts its
 * callbacks. Each step feeds the next: the join takes the created conference, and the message
 * targets the joined id.
 */
package com.calvofen.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.calvofen.CalvofenSDK;
import com.calvofen.host.server.BroadcastRoutes;
import com.calvofen.host.server.ConferenceServer;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.presentation.video.VideoPresentation;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK as an app uses it, from setup to a closed session, against the stand-in conference server
 * and media engine; each step prints its result. Run: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceExample {

    @Test
    public void run() throws InterruptedException {
        ConferenceServer server = ConferenceServer.shared();
        BroadcastRoutes.install(server);
        Application app = RuntimeEnvironment.getApplication();
        // the permissions the app declares
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.RECORD_AUDIO);

        // The environment is set before initialize, so the SDK already has the server URL from
        // StandInServer when it starts.
        CalvofenSDK.setEnvironment(app, new StandInServer(server.url()));
        CalvofenSDK.initialize(ConferenceServer.CONSUMER_KEY, ConferenceServer.CONSUMER_SECRET);
        print("initialize against " + server.url(), "done");

        print("open session", await(CalvofenSDK.session().open(new ParticipantInfo("Alice", "alice-1", null))));
        print("participant id", CalvofenSDK.session().getParticipantId());

        Conference created = await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder()
                .setConferenceAlias("example-room").build()));
        print("create conference", created.getAlias() + " -> " + created.getId());

        // Built from the Conference that create resolved, so a failed create stops the run before
        // any join.
        Conference joined = await(CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder(created).build()));
        print("join conference", joined.getId() + ", live: " + CalvofenSDK.conference().isLive());

        print("send message", await(CalvofenSDK.command().send(joined.getId(), "Hello from the example")));

        VideoPresentation video = await(CalvofenSDK.videoPresentation().start("https://video.example/film.mp4"));
        print("start video presentation", video.state + " " + video.url + " (key " + video.key + ")");
        print("stop video presentation", await(CalvofenSDK.videoPresentation().stop()).state);

        print("leave conference", await(CalvofenSDK.conference().leave()));
        print("close session", await(CalvofenSDK.session().close()));
    }

    private static void print(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }

    /** Waits for the promise, letting the main looper run its callbacks; throws when it rejects. */
    private static <T> T await(Promise<T> promise) throws InterruptedException {
        // Stays null until either callback runs; slot 0 holds the result and slot 1 the error, so
        // a null result still counts as settled.
        AtomicReference<Object[]> settled = new AtomicReference<>();
        // Subscribing here is what runs a promise body not yet started; error is attached to the
        // chained promise, so a rejection passes through the then step and reaches it.
        promise.then(result -> {
            settled.set(new Object[]{result, null});
        }).error(error -> settled.set(new Object[]{null, error}));
        long deadline = System.currentTimeMillis() + 10_000;
        while (null == settled.get()) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("no answer in 10 s");
            // Promise callbacks are posted to the main looper, which under Robolectric only runs
            // when idled here; without this the loop would only end at the deadline.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        // A rejection becomes the cause of the thrown exception, so the test fails at the step
        // that rejected.
        if (null != settled.get()[1]) throw new IllegalStateException((Throwable) settled.get()[1]);
        @SuppressWarnings("unchecked") T result = (T) settled.get()[0];
        return result;
    }

    /** The environment the SDK runs in: here the stand-in server on localhost. */
    private static class StandInServer extends AbstractCalvofenEnvironmentHolder {
        private final String url;

        /**
         * Holds the URL from server.url(), which getServerUrl hands back to the SDK.
         */
        StandInServer(String url) {
            this.url = url;
        }

        @Override
        public String getVersionName() {
            return "example";
        }

        @Override
        public String getServerUrl() {
            return url;
        }
    }
}
