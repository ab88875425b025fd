// Stand-in for the loading of the native libraries of the media engine (c++_shared, dvclient, dvdnr, MediaEngineJni),
// which cannot be had here: a Robolectric shadow of the SoLoader stand-in that marks them loaded in the plain engine
// HostMediaEngine, so that MediaEngineEnvironmentHelper's loading passes. Any other library is not found.
package com.calvofen.android.media.utils;

import com.calvofen.android.media.HostMediaEngine;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static boolean loadLibrary(String shortName) {
        HostMediaEngine.loadLibrary(shortName);
        return true;
    }
}
