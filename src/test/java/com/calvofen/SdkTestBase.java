package com.calvofen;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.calvofen.host.server.ConferenceServer;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the SDK as an app does: the stand-in server runs once per process,
 * the SDK points at it (the environment is set once, first call wins) and is initialized with a
 * consumer key and secret the server knows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static final long TIMEOUT_MS = 10_000;

    protected ConferenceServer server;

    @Before
    public void setUpSdk() {
        server = ConferenceServer.shared();
        CalvofenSDK.setEnvironment(RuntimeEnvironment.getApplication(), new Environment(server.url()));
        CalvofenSDK.initialize(ConferenceServer.CONSUMER_KEY, ConferenceServer.CONSUMER_SECRET);
        // as an app that declares them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
    }

    /** Opens the session as "Test" unless it is open. */
    protected static void openSession() {
        if (!CalvofenSDK.session().isOpen()) {
            assertTrue(await(CalvofenSDK.session().open(new ParticipantInfo("Test", "ext-test", null))));
        }
    }

    /** Closes the session, whatever the server answers to the logout. */
    protected static void closeSession() {
        settle(CalvofenSDK.session().close());
    }

    /** Idles the main looper (its clock too) until the condition holds; fails after TIMEOUT_MS. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TIMEOUT_MS);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** @return the result of the promise; fails when it rejects */
    public static <T> T await(Promise<T> promise) {
        Object[] settled = settle(promise);
        if (null != settled[1]) throw new AssertionError("rejected", (Throwable) settled[1]);
        @SuppressWarnings("unchecked") T result = (T) settled[0];
        return result;
    }

    /** @return the error of the promise; fails when it resolves */
    public static Throwable awaitError(Promise<?> promise) {
        Object[] settled = settle(promise);
        if (null == settled[1]) fail("resolved with " + settled[0]);
        return (Throwable) settled[1];
    }

    private static Object[] settle(Promise<?> promise) {
        AtomicReference<Object[]> settled = new AtomicReference<>();
        promise.then(result -> {
            settled.set(new Object[]{result, null});
        }).error(error -> settled.set(new Object[]{null, error}));
        waitUntil("a promise", () -> null != settled.get());
        return settled.get();
    }

    /** Records every event of the bus while registered. */
    public static class Events {
        public final List<Object> all = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(Object event) {
            all.add(event);
        }

        public <T> List<T> of(Class<T> klass) {
            List<T> found = new ArrayList<>();
            for (Object event : all) if (klass.isInstance(event)) found.add(klass.cast(event));
            return found;
        }
    }

    /** The environment of the tests: the stand-in server. */
    public static class Environment extends AbstractCalvofenEnvironmentHolder {
        /** null as in an app whose manifest gives no server url */
        public String serverUrl;

        public Environment(String serverUrl) {
            this.serverUrl = serverUrl;
        }

        @Override
        public String getVersionName() {
            return "test";
        }

        @Override
        public String getServerUrl() {
            return serverUrl;
        }
    }
}
