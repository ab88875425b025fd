// Stand-in for the native methods of MediaEngineNativeWrapper (library MediaEngineJni, not available here): a
// Robolectric shadow that hands each one to the plain engine HostMediaEngine.
package com.calvofen.android.media;

import com.calvofen.android.media.crypto.AbstractNativeMediaCryptoCallback;
import com.calvofen.android.media.errors.CreatePeerConnectionError;
import com.calvofen.android.media.errors.DvcError;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.android.media.utils.MediaStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.VideoSink;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaEngineNativeWrapper.class)
public class ShadowMediaEngineNativeWrapper {
    @Implementation
    protected void SetTransparentMode(boolean enable) throws MediaEngineException {
        HostMediaEngine.setTransparentMode(enable);
    }

    @Implementation
    protected void SetDNRMode(boolean enable) throws MediaEngineException {
        HostMediaEngine.setDNRMode(enable);
    }

    @Implementation
    protected boolean GetDNRStatus() throws MediaEngineException {
        return HostMediaEngine.getDNRStatus();
    }

    @Implementation
    protected void SetComfortNoiseLevel(MediaEngine.ComfortNoiseLevel level) throws MediaEngineException {
        HostMediaEngine.setComfortNoiseLevel(level);
    }

    @Implementation
    protected MediaEngine.ComfortNoiseLevel GetComfortNoiseLevel() throws MediaEngineException {
        return HostMediaEngine.getComfortNoiseLevel();
    }

    @Implementation
    protected long CreateClientDump() throws MediaEngineException {
        return HostMediaEngine.createClientDump();
    }

    @Implementation
    protected long CreateVideoSource(boolean is_desktop) {
        return HostMediaEngine.createVideoSource();
    }

    @Implementation
    protected boolean HasAudio() {
        return HostMediaEngine.hasAudio();
    }

    @Implementation
    protected long CreateVideoSinkRenderer(VideoSink surfaceViewRenderer) {
        return HostMediaEngine.createVideoSinkRenderer(surfaceViewRenderer);
    }

    @Implementation
    protected void FreeVideoSinkRenderer(long nativeVideoSinkRenderer) {
        HostMediaEngine.freeVideoSinkRenderer(nativeVideoSinkRenderer);
    }

    @Implementation
    protected void AttachMediaStream(String streamId, String trackId, long renderer) {
        HostMediaEngine.attach(streamId, trackId, renderer, true);
    }

    @Implementation
    protected void UnAttachMediaStream(String streamId, String trackId, long renderer) {
        HostMediaEngine.attach(streamId, trackId, renderer, false);
    }

    @Implementation
    protected void StartVideo(long nativeVideoSourceRenderer) {
        HostMediaEngine.startVideo(nativeVideoSourceRenderer, false);
    }

    @Implementation
    protected void StartScreenShare(long nativeVideoSourceRenderer) {
        HostMediaEngine.startVideo(nativeVideoSourceRenderer, true);
    }

    @Implementation
    protected void StopScreenShare() {
        HostMediaEngine.startVideo(0, true);
    }

    @Implementation
    protected void StopVideo() {
        HostMediaEngine.startVideo(0, false);
    }

    @Implementation
    protected void CreateAndAddVideoTrack() {
    }

    @Implementation
    protected HashMap<DvcAlarm, DvcSeverity> GetAlarmsStatus() {
        return HostMediaEngine.getAlarmsStatus();
    }

    @Implementation
    protected void StartAudio() throws MediaEngineException {
        HostMediaEngine.setAudio(true);
    }

    @Implementation
    protected void StopAudio() throws MediaEngineException {
        HostMediaEngine.setAudio(false);
    }

    @Implementation
    protected String SetPeerDescription(String userId, long native_renderer, String jsep_type, String sdpDescription) {
        return HostMediaEngine.setPeerDescription(userId, jsep_type, sdpDescription);
    }

    @Implementation
    protected boolean SetPeerCandidate(String userId, String sdpMid, int sdpMLineIndex, String candidate) {
        return HostMediaEngine.setPeerCandidate(userId, candidate);
    }

    @Implementation
    protected void CreateAnswer(String peerId, boolean isOffer) throws MediaEngineException {
        HostMediaEngine.createAnswer(peerId);
    }

    @Implementation
    protected void SetMute(boolean mute) throws DvcError {
        HostMediaEngine.setMute(mute);
    }

    @Implementation
    protected boolean SetMutePeer(String participantId, boolean mute) {
        return HostMediaEngine.setMutePeer(participantId, mute);
    }

    @Implementation
    protected boolean SetMuteOutput(boolean mute) {
        return HostMediaEngine.setMuteOutput(mute);
    }

    @Implementation
    protected boolean IsMuted() {
        return HostMediaEngine.isMuted();
    }

    @Implementation
    protected boolean IsPeerMuted(String participantId) {
        return HostMediaEngine.isPeerMuted(participantId);
    }

    @Implementation
    public String getSDPVersion() {
        HostMediaEngine.checkLoaded();
        return "2.0";
    }

    @Implementation
    protected boolean IsInitialized() {
        return HostMediaEngine.isInitialized();
    }

    @Implementation
    protected boolean Release() {
        return HostMediaEngine.release();
    }

    @Implementation
    protected boolean Init(MediaEngine eventHandler, String username, AbstractNativeMediaCryptoCallback nativeMediaCryptoCallback,
                           boolean send_audio, boolean send_video) {
        return HostMediaEngine.init(eventHandler, username, nativeMediaCryptoCallback, send_audio);
    }

    @Implementation
    protected boolean SetCryptoDelegate(AbstractNativeMediaCryptoCallback nativeMediaCryptoCallback) {
        return HostMediaEngine.setCryptoDelegate(nativeMediaCryptoCallback);
    }

    @Implementation
    protected MediaStats GetMediaStats(String user_id) {
        return HostMediaEngine.getMediaStats(user_id);
    }

    @Implementation
    protected MediaStats GetTelemetryMetrics(String user_id) {
        return HostMediaEngine.getMediaStats(user_id);
    }

    @Implementation
    protected void ManagePeerConnection(String userId, String action, boolean hasVideo) throws DvcError, CreatePeerConnectionError {
        HostMediaEngine.managePeerConnection(userId, action);
    }

    @Implementation
    protected double FetchTalkingLevel() {
        return HostMediaEngine.fetchTalkingLevel();
    }

    @Implementation
    protected void FetchTalkingLevels(ConcurrentHashMap<String, Float> talkingLevelsList) {
        HostMediaEngine.fetchTalkingLevels(talkingLevelsList);
    }

    @Implementation
    protected boolean CheckMasterStream() {
        return HostMediaEngine.checkMasterStream();
    }
}
