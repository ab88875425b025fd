// Stand-in for the end of a process that runs the native media engine: Robolectric calls this provider (named in
// META-INF/services) after each test, as it resets Android's own state, and it resets the plain engine
// HostMediaEngine and the process-wide threads of the media classes. It provides no shadow.
package com.calvofen.android.media;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class HostEngineReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        HostMediaEngine.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
