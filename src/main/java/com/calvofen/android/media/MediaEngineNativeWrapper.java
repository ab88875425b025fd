/*
 * Binds Java to the native media engine library. The constructor runs
 * MediaEngineEnvironmentHelper.init and then probes the library by calling getSDPVersion. Link or
 * assertion failures from that probe become a MediaEngineException carrying a specific error code,
 * so a wrapper only exists once the native code answers. Every other member is a native
 * declaration. Peers are named by user or participant id strings, and renderers and video sources
 * travel as long values that Java never reads. Most members are package-private, so only code in
 * com.calvofen.android.media calls them.
 */
package com.calvofen.android.media;

import android.content.Context;

import com.calvofen.android.media.crypto.AbstractNativeMediaCryptoCallback;
import com.calvofen.android.media.errors.CreatePeerConnectionError;
import com.calvofen.android.media.errors.DvcError;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.android.media.utils.MediaEngineEnvironmentHelper;
import com.calvofen.android.media.utils.MediaStats;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.VideoSink;

public class MediaEngineNativeWrapper {

    /**
     * Order matters: the helper is initialised before the probe, since the probe calls into native
     * code.
     */
    private void initializeNativeLibraries(Context applicationContext) throws MediaEngineException {
        MediaEngineEnvironmentHelper.init(applicationContext);

        checkLoadedNativeLibraries();
    }

    public MediaEngineNativeWrapper(Context applicationContext) throws MediaEngineException {
        initializeNativeLibraries(applicationContext);


    }

    /**
     * Returns true or throws, never false. UnsatisfiedLinkError means the native method is not
     * bound and maps to ERROR_NATIVE_LIBS_NOT_LOADED. AssertionError maps to
     * ERROR_NATIVE_LIBS_INVALID. Other errors propagate unchanged.
     */
    public boolean checkLoadedNativeLibraries() throws MediaEngineException {
        try {
            getSDPVersion();
            return true;
        } catch (UnsatisfiedLinkError ex) {
            throw new MediaEngineException(
                    MediaEngineEnvironmentHelper.ERROR_NATIVE_LIBS_NOT_LOADED);
        } catch (java.lang.AssertionError e) {
            throw new MediaEngineException(MediaEngineEnvironmentHelper.ERROR_NATIVE_LIBS_INVALID);
        }
    }

    native void SetTransparentMode(boolean enable) throws MediaEngineException;

    native void SetDNRMode(boolean enable) throws MediaEngineException;

    native boolean GetDNRStatus() throws MediaEngineException;

    native void SetComfortNoiseLevel(MediaEngine.ComfortNoiseLevel level) throws MediaEngineException;

    native MediaEngine.ComfortNoiseLevel GetComfortNoiseLevel() throws MediaEngineException;

    native long CreateClientDump() throws MediaEngineException;

    /**
     * Returns a long; Java code treats it as an opaque value.
     */
    native long CreateVideoSource(boolean is_desktop);

    native boolean HasAudio();

    native long CreateVideoSinkRenderer(VideoSink surfaceViewRenderer);



    /**
     * The long taken here and by AttachMediaStream and UnAttachMediaStream is passed straight to
     * native code with no check on the Java side.
     */
    native void FreeVideoSinkRenderer(long nativeVideoSinkRenderer);

    native void AttachMediaStream(String streamId, String trackId, long renderer);

    native void UnAttachMediaStream(String streamId, String trackId, long renderer);

    native void StartVideo(long nativeVideoSourceRenderer);

    native void StartScreenShare(long nativeVideoSourceRenderer);

    native void StopScreenShare();

    native void StopVideo();

    native void CreateAndAddVideoTrack();

    /**
     * Gives a fresh map from alarm to severity for each call, built by native code.
     */
    native HashMap<DvcAlarm, DvcSeverity> GetAlarmsStatus();

    /**
     * audio engine native operation, start capturing audio
     *
     * @throws MediaEngineException
     */
    native void StartAudio() throws MediaEngineException;

    /**
     * audio engine native operation, stop capturing audio
     *
     * @throws MediaEngineException
     */
    native void StopAudio() throws MediaEngineException;

    /**
     * Takes the session description type and text as strings and returns a string from native
     * code.
     */
    native String SetPeerDescription(String userId, long native_renderer, String jsep_type, String sdpDescription);

    /**
     * Identifies the media line both by sdpMid and by sdpMLineIndex and reports the outcome as a
     * boolean instead of throwing.
     */
    native boolean SetPeerCandidate(String userId, String sdpMid,
                                           int sdpMLineIndex, String candidate);

    native void CreateAnswer(final String peerId, boolean isOffer) throws MediaEngineException;

    native void SetMute(boolean mute) throws DvcError;

    native boolean SetMutePeer(String participantId, boolean mute);

    native boolean SetMuteOutput(boolean mute);

    native boolean IsMuted();

    native boolean IsPeerMuted(String participantId);

    /**
     * Public because checkLoadedNativeLibraries uses it as the probe that the library is linked.
     */
    public native String getSDPVersion();


    native boolean IsInitialized();

    /**
     * reset mediaengine context.
     *
     * @return true if success
     */
    native boolean Release();

    /**
     * initialize mediaengine with callbacks.
     */
    native boolean Init(MediaEngine eventHandler,
                               String username,
                               AbstractNativeMediaCryptoCallback nativeMediaCryptoCallback,
                               boolean send_audio,
                               boolean send_video);

    native boolean SetCryptoDelegate(
            final AbstractNativeMediaCryptoCallback nativeMediaCryptoCallback);

    native MediaStats GetMediaStats(String user_id);

    native MediaStats GetTelemetryMetrics(String user_id);

    /**
     * The action is a free-form string passed to native code, and failures arrive as DvcError or
     * CreatePeerConnectionError.
     */
    native void ManagePeerConnection(String userId, String action, boolean hasVideo) throws DvcError, CreatePeerConnectionError;

    /**
     * fetch talking level for its own client
     */
    native double FetchTalkingLevel();

    /**
     *  fetch talking levels for all remote peers
     */
    native void FetchTalkingLevels(ConcurrentHashMap<String, Float> talkingLevelsList);

    /**
     * Use this method to see if MasterStream is bound
     */
    native boolean CheckMasterStream();
}
