/*
 * Checks that the SDK behaves as one process-wide instance. A second environment and application
 * do not replace the instance that SdkTestBase set up. Each service accessor returns the same
 * non-null object on every call. The log level set through the SDK filters what its logger writes.
 */
package com.calvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.logger.LogLevel;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class CalvofenSDKTest extends SdkTestBase {

    @Test
    public void setEnvironmentCreatesOneInstanceWithEveryService() {
        // the base set the environment of the stand-in server first: later calls keep that instance
        Context context = RuntimeEnvironment.getApplication();
        CalvofenSDK sdk = CalvofenSDK.instance();
        assertNotNull(sdk);
        // The first environment wins, so this one and its unreachable url should change nothing;
        // the assertSame below shows the instance also survives setApplication.
        CalvofenSDK.setEnvironment(context, new AbstractCalvofenEnvironmentHolder() {
            @Override public String getVersionName() { return "other"; }
            @Override public String getServerUrl() { return "http://localhost:1/"; }
        });
        CalvofenSDK.setApplication(context);
        assertSame(sdk, CalvofenSDK.instance());

        List<Supplier<Object>> accessors = Arrays.asList(CalvofenSDK::session, CalvofenSDK::conference,
                CalvofenSDK::audio, CalvofenSDK::mediaDevice, CalvofenSDK::command, CalvofenSDK::videoPresentation,
                CalvofenSDK::localStats, CalvofenSDK::telemetry, CalvofenSDK::sensors, CalvofenSDK::chat,
                CalvofenSDK::screenShare, CalvofenSDK::filePresentation, CalvofenSDK::recording,
                CalvofenSDK::notification);
        // Each accessor is called twice and compared by identity, so a service rebuilt on each
        // call would fail here.
        for (Supplier<Object> accessor : accessors) {
            Object service = accessor.get();
            assertNotNull(service);
            assertSame(service, accessor.get());
        }

        // At ERROR the debug line is dropped, so exactly one entry remains for the tag and it
        // carries the error text; the level goes back to DEBUG at the end so the change does not
        // outlast this test.
        CalvofenSDK.setLogLevel(LogLevel.ERROR);
        // Clearing first means only the two lines logged below are counted.
        ShadowLog.clear();
        new CalvofenLogger("Check").d("hidden");
        new CalvofenLogger("Check").e("shown");
        assertEquals(1, ShadowLog.getLogsForTag("Check").size());
        assertTrue(ShadowLog.getLogsForTag("Check").get(0).msg.contains("shown"));
        CalvofenSDK.setLogLevel(LogLevel.DEBUG);
    }
}
