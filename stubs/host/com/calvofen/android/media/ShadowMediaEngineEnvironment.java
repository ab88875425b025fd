// Stand-in for the native methods of MediaEngineEnvironment (library MediaEngineJni, not available here): a
// Robolectric shadow over the plain engine HostMediaEngine, which keeps the shared resources and creates and starts
// the audio device manager as the native engine does.
package com.calvofen.android.media;

import android.content.Context;

import com.calvofen.android.media.errors.MediaEngineException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.AudioDeviceModule;

@Implements(MediaEngineEnvironment.class)
public class ShadowMediaEngineEnvironment {
    @Implementation
    protected boolean InitializeSharedResources(Context context, VideoEncoderFactory encoderFactory, VideoDecoderFactory decoderFactory,
                                                AudioDeviceModule adm, String dvc_log_file_path, boolean dvc_debug_logging_enabled)
            throws MediaEngineException {
        return HostMediaEngine.initializeSharedResources(context);
    }

    @Implementation
    protected void DestroySharedResources() {
        HostMediaEngine.destroySharedResources();
    }
}
