/*
 * Stand-in for a native media engine whose network alarms differ from the plain stand-in's (both
 * GREEN once connected): a Robolectric shadow of MediaEngineNativeWrapper, named after
 * ShadowMediaEngineNativeWrapper in robolectric.properties so that it replaces it, that reports the
 * alarms a test sets, and otherwise acts as ShadowMediaEngineNativeWrapper.
 */
package com.calvofen.host.engine;

import com.calvofen.android.media.MediaEngineNativeWrapper;
import com.calvofen.android.media.ShadowMediaEngineNativeWrapper;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(MediaEngineNativeWrapper.class)
public class ShadowEngineAlarms extends ShadowMediaEngineNativeWrapper {
    /** the alarms reported while not null */
    public static volatile Map<DvcAlarm, DvcSeverity> alarms;

    @Implementation
    @Override
    protected HashMap<DvcAlarm, DvcSeverity> GetAlarmsStatus() {
        Map<DvcAlarm, DvcSeverity> set = alarms;
        return null != set ? new HashMap<>(set) : super.GetAlarmsStatus();
    }
}
