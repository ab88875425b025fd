/*
 * Wraps a native media engine behind a Java object that owns the camera and screen-share capture
 * sources, a map from video sinks to native renderer handles, and cached flags for output mute,
 * transparent mode and noise reduction. init, stop, the talking-level fetches and the client dump
 * go through a PromiseQueue and then run on the environment looper or on the shared "SDK" handler
 * thread. The other calls go straight to the native wrapper after checking that it reports itself
 * initialized and that stop has not run. The on* methods receive native stream pointers, wrap them
 * in MediaStream objects and forward them to the StreamListener. stop marks the engine released,
 * tears down capture, and frees the native renderers five seconds later.
 */
package com.calvofen.android.media;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.calvofen.android.media.client.DvcClientDump;
import com.calvofen.android.media.crypto.AbstractNativeMediaCryptoCallback;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.errors.PeerConnectionDisconnectedError;
import com.calvofen.android.media.errors.PeerConnectionFailedError;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.android.media.utils.MediaStats;
import com.calvofen.android.media.utils.PeerConnectionState;
import com.calvofen.android.media.utils.PromiseQueue;
import com.calvofen.android.media.utils.VideoCapturerBundle;
import com.calvofen.android.media.utils.VideoCapturerProvider;
import com.calvofen.android.media.utils.VideoSourceWrapper;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.EglBaseInteracts;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.audio.WebRtcOverrideRecordThread;
import org.webrtc.voiceengine.WebRtcAudioManager;

public abstract class MediaEngine {
    public final static String TAG = MediaEngine.class.getSimpleName();
    /**
     * Thread name passed to each SurfaceTextureHelper created for a capturer, camera or screen
     * alike.
     */
    private static final String VIDEO_CAPTURER_THREAD_NAME = "VideoCapturerThread";
    /**
     * One "SDK" HandlerThread is shared by every instance: the first constructor starts it, and
     * each engine then builds its own Handler on this looper, so work posted by different engines
     * interleaves on the same thread.
     */
    private static HandlerThread ThreadHandler = null;
    /**
     * Static and overwritten by each constructor, so the context of the most recently built engine
     * is the one handed to every capturer's initialize call.
     */
    public static Context Context;
    private final MediaEngineNativeWrapper nativeWrapper;
    /**
     * Set the first time checkMasterStream sees the native master stream; stopVideo calls native
     * StopVideo only while this is true, and a CLOSE peer operation clears it.
     */
    private boolean master_stream_added = false;
    private MediaEngineEnvironment environment;
    /**
     * Set by the first stop; from then on the guarded calls fail and any later stop resolves at
     * once.
     */
    protected boolean released = false;
    protected Handler mHandler;
    /**
     * init, stop, both talking-level fetches and the client dump are enqueued here, and each one
     * resolves or rejects the solver it is given.
     */
    protected PromiseQueue mQueue;
    /**
     * Cached copy of the last mode passed to the native setter; the getter returns this value
     * without asking native code.
     */
    private boolean isTransparentMode = false;
    /**
     * Cached like transparent mode, but it starts as true before any setter call, so isDNREnabled
     * reports true until setDNRMode is used.
     */
    private boolean isDNREnabled = true;

    protected StreamListener streamListener;

    /**
     * Each sink maps to the native renderer handle created for it, and a handle of 0 means
     * creation failed; releaseNativeRenderers sets the field to null after stop.
     */
    private HashMap<VideoSink, Long> videoSinks = new HashMap<>();
    private boolean isOutputMuted = false;
    private HashMap<String, Boolean> muted = new HashMap<>();

    /**
     * At most one wrapper per kind; null means no capture of that kind is running, and the start
     * methods use this to refuse a second start.
     */
    private VideoSourceWrapper videoSourceForCapturerScreenShare = null;
    private VideoSourceWrapper videoSourceForCapturerCamera = null;
    private VideoCapturerProvider videoCapturerProvider;

    public MediaEngine(MediaEngineEnvironment environment,
                       Context context,
                       VideoCapturerProvider videoCapturerProvider,
                       StreamListener streamListener,
                       boolean disable_mic) {
        this.environment = environment;
        this.nativeWrapper = environment.getNativeWrapper();
        this.videoCapturerProvider = videoCapturerProvider;

        Context = context;

        // WebRTC audio settings are static, so they apply to the whole process before native init
        // runs; disable_mic turns microphone activation off.
        WebRtcAudioManager.setStereoOutput(true);
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
        WebRtcOverrideRecordThread.activateMicrophone(!disable_mic);

        this.streamListener = streamListener;

        if(ThreadHandler == null){
            ThreadHandler = new HandlerThread("SDK");
            ThreadHandler.start();
        }

        // Each engine gets its own Handler on the shared looper, which is where stop's release and
        // the delayed renderer cleanup run.
        mHandler = new Handler(ThreadHandler.getLooper());
        mQueue = new PromiseQueue();
    }

    /**
     * Delay is in milliseconds; the runnable runs on the shared SDK thread.
     */
    protected void postDelayed(Runnable runnable, int delay) {
        mHandler.postDelayed(runnable, delay);
    }

    public Promise<Boolean> init(final String name, final boolean sendAudioEnabled,
                                 final boolean sendVideoEnabled,
                                 final boolean transparent,
                                 final AbstractNativeMediaCryptoCallback mediaCryptoDelegate) {
        // Queued behind earlier operations and then run on the environment looper; a false return
        // or any Throwable from native Init rejects the promise, and nothing after it runs.
        return mQueue.enqueue(solver -> environment.postOnEnvironmentLooper(() -> {
            try {
                if(!nativeWrapper.Init(this,
                        name,
                        mediaCryptoDelegate,
                        sendAudioEnabled,
                        sendVideoEnabled))
                    throw new MediaEngineException("An error occurred during init");
            } catch (Throwable e) {
                Log.e(TAG, "previously not caught exception :", e);
                solver.reject(e);
                return;
            }
            // Camera capture starts before the native video track is created, and both happen
            // before the promise resolves to true.
            if(sendVideoEnabled) {
                startVideo();
                nativeWrapper.CreateAndAddVideoTrack();
            }
            solver.resolve(true);
        }));
    }

    public boolean isInitialized() {
        return nativeWrapper.IsInitialized();
    }

    /**
     * Recreates the shared EGL base inside the environment and passes the new one to the subclass
     * hook.
     */
    private void resetEglContext() {
        environment.resetEglContext();
        onEglBaseRecreated(environment.getEglBase());
    }

    protected abstract void onEglBaseRecreated(EglBase eglBase);

    public boolean isReleased() {
        return this.released;
    }

    public Promise<Boolean> stop() {
        return mQueue.enqueue(solver -> {
            // The released check runs inside the queue, so two stop calls in a row tear down only
            // once; the second resolves true immediately.
            if(this.released) {
                solver.resolve(true);
                return;
            }
            // released is set before teardown starts, so guarded calls made during teardown
            // already fail.
            this.released = true;
            Log.d(TAG, "stop: releasing ressources");
            stopScreenCapturer();
            stopVideo();
            streamListener.onShutdown();
            // Native Release runs on the SDK handler after both capturers are disposed and the
            // listener has been told of shutdown; the promise resolves only after Release returns.
            mHandler.post(() -> {
                nativeWrapper.Release();
                solver.resolve(true);
                // The renderer handles are freed 5000 ms later on the same handler, not inside
                // this post.
                mHandler.postDelayed(this::releaseNativeRenderers, 5000);
            });
        });
    }

    /**
     * Passes a null camera name to the provider. The guards repeat those of startVideo(String), so
     * a bad state is logged here before any delegation.
     */
    public boolean startVideo() {
        if (!isInitialized())
            return returnIssue("startAudio while not initialized");
        if (this.isReleased())
            return returnIssue("startVideo while released");

        return startVideo(null);
    }

    /**
     * Returns true only when the capturer is non-null, no screen share is running, and
     * initVideoCapturer stored a wrapper, whose native source handle is then given to
     * StartScreenShare. A second call while sharing returns false and leaves the running capture
     * alone.
     */
    public boolean startScreenCapturer(final VideoCapturer videoCapturer, int width, int height, int fps) {
        if (!isInitialized())
            return returnIssue("startScreenCapturer while not initialized");
        if (this.isReleased())
            return returnIssue("startScreenCapturer while released");

        if(videoCapturer != null) {
            if (null == videoSourceForCapturerScreenShare) {
                initVideoCapturer(videoCapturer, true, width, height, fps);

                if (null != videoSourceForCapturerScreenShare) {
                    nativeWrapper.StartScreenShare(videoSourceForCapturerScreenShare.capturerNativeSource);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Capture is stopped first, then the provider is notified, then native screen share is
     * stopped, and finally the capturer, its source and texture helper are disposed. Provider
     * exceptions are swallowed so disposal still completes. Returns false when no screen share is active.
     */
    public boolean stopScreenCapturer() {
        if (this.videoSourceForCapturerScreenShare != null) {
            final VideoCapturer videoCapturer = this.videoSourceForCapturerScreenShare.videoCapturer;
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
            try {
                videoCapturerProvider.onVideoCapturerDisposed(videoCapturer);
            } catch (Exception e) {
            }

            nativeWrapper.StopScreenShare();
            videoCapturer.dispose();
            videoSourceForCapturerScreenShare.dispose();

            // Clearing the field lets a later startScreenCapturer build a new source.
            videoSourceForCapturerScreenShare = null;
            return true;
        }
        return false;
    }



    /**
     * Runs on the SDK handler 5000 ms after stop. The field is swapped to null before iterating,
     * so the engine no longer reaches the map; every non-zero, non-null handle is freed, and
     * entries stored as 0 (failed creations) are skipped.
     */
    private void releaseNativeRenderers() {
        // run this on the MediaEngine thread.
        HashMap<VideoSink, Long> localVideoSinks = videoSinks;
        videoSinks = null;

        for (VideoSink key : localVideoSinks.keySet()) {
            Long pointer = localVideoSinks.get(key);
            if (null != pointer && 0L != pointer)
                nativeWrapper.FreeVideoSinkRenderer(pointer);
        }

        localVideoSinks.clear();
    }

    /**
     * Builds the capture pipeline: a SurfaceTextureHelper on the current EGL context, a native
     * video source of the requested kind, and a Java VideoSource over that handle. The capturer is
     * then initialized and started so that it feeds the source's CapturerObserver. The wrapper is
     * stored in the matching field before capture starts, and callers detect success by that field
     * being non-null.
     */
    private void initVideoCapturer(VideoCapturer videoCapturer, boolean for_screen, int width, int height, int fps) {
        EglBaseInteracts.Context egl_base = environment.getEglBase().getEglBaseContext();
        SurfaceTextureHelper textureHelper = null;

        try {
            textureHelper = SurfaceTextureHelper.create(VIDEO_CAPTURER_THREAD_NAME, egl_base);
        } catch (Exception e) {
            e.printStackTrace();
            textureHelper = null;
        }

        // A helper that cannot be created, whether by exception or a null result, triggers one EGL
        // reset and a single retry with the new context; an exception on the retry propagates to
        // the caller.
        if(textureHelper == null) {
            resetEglContext();
            textureHelper = SurfaceTextureHelper.create(VIDEO_CAPTURER_THREAD_NAME, environment.getEglBase().getEglBaseContext());
        }
        // for_screen tells native code which kind of source to create, and the same flag picks
        // which field receives the wrapper below.
        long handle = nativeWrapper.CreateVideoSource(for_screen);
        VideoSourceWrapper videoSourceWrapper = new VideoSourceWrapper(videoCapturer, new VideoSource(handle), handle, textureHelper);
        CapturerObserver capturerObserver = videoSourceWrapper.capturerVideoSource.getCapturerObserver();

        if (!for_screen)
            this.videoSourceForCapturerCamera = videoSourceWrapper;
        else
            this.videoSourceForCapturerScreenShare = videoSourceWrapper;

        videoCapturer.initialize(textureHelper, Context, capturerObserver);
        videoCapturer.startCapture(width, height, fps);
    }

    /**
     * Camera path. Only when no camera source exists does it ask the provider for a bundle that
     * supplies the capturer and its width, height and frame rate. A null capturer leaves the field
     * null and returns false. The method returns true only when a new source was created and
     * handed to native StartVideo.
     */
    public boolean startVideo(final String cameraName) {
        if (!isInitialized())
            return returnIssue("startAudio while not initialized");
        if (this.isReleased())
            return returnIssue("startVideo while released");

            if (null == videoSourceForCapturerCamera) {
                VideoCapturerBundle bundle = videoCapturerProvider.createVideoCapturer(cameraName);
                VideoCapturer videoCapturer = bundle.videoCapturer;

                if (videoCapturer != null) {
                    initVideoCapturer(videoCapturer, false, bundle.width, bundle.height, bundle.frameRate);
                }

                if (null != videoSourceForCapturerCamera) {
                    nativeWrapper.StartVideo(videoSourceForCapturerCamera.capturerNativeSource);
                    return true;
                }
            }

        // don't re-initialize / restart a current video flow
        return false;
    }

    /**
     * Guard failures return false with a logged IllegalStateException instead of throwing
     * MediaEngineException.
     */
    public boolean startAudio() throws MediaEngineException {
        if (!isInitialized())
            return returnIssue("startAudio while not initialized");
        if (this.isReleased())
            return returnIssue("startAudio while released");

        nativeWrapper.StartAudio();
        return true;
    }

    public boolean stopAudio() throws MediaEngineException {
        if (!isInitialized())
            return returnIssue("stopAudio while not initialized");
        if (this.isReleased())
            return returnIssue("stopAudio");

        nativeWrapper.StopAudio();
        return true;
    }

    /**
     * Mirrors stopScreenCapturer, except that native StopVideo is called only while the
     * master-stream flag is set. The capturer and source are disposed and the field cleared either
     * way; the method returns false when no camera capture exists.
     */
    public boolean stopVideo() {
        if (this.videoSourceForCapturerCamera != null) {
            final VideoCapturer videoCapturer = this.videoSourceForCapturerCamera.videoCapturer;
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
            try {
                videoCapturerProvider.onVideoCapturerDisposed(videoCapturer);
            } catch (Exception e) {
            }

            if (master_stream_added)
                nativeWrapper.StopVideo();

            videoCapturer.dispose();
            videoSourceForCapturerCamera.dispose();

            videoSourceForCapturerCamera = null;
            return true;
        }
        return false;
    }

    public boolean attachMediaStream(VideoSink renderer, final MediaStream stream) {
        if (!isInitialized())
            return returnIssue("attachmediaStream while not initialized");
        if (this.isReleased())
            return returnIssue("attachMediaStream while released");

        // A null stream, or one with an empty label or peer id, is refused before any native
        // renderer is created.
        if (!(stream != null && !TextUtils.isEmpty(stream.label()) && !TextUtils.isEmpty(stream.peerId()))) {
            Log.d(TAG, "attachMediaStream: invalid attach := " + stream);
            return false;
        }
        // Renderers are created lazily and reused per sink. Attaching one sink to two streams
        // passes the same handle both times, and a cached 0 makes every later attach of that sink
        // return false.
        final long pointer = getOrCreateVideoSinkRenderer(renderer);
        if (0L == pointer) {
            Log.d(TAG, "attachMediaStream: can't be called for " + renderer);
            return false;
        }

        Log.d(TAG, "attachMediaStream: calling for " + pointer);
        nativeWrapper.AttachMediaStream(stream.peerId(), stream.label(), pointer);
        return true;
    }

    public void unattachMediaStream(VideoSink renderer, final MediaStream stream) {
        // Looks up without creating: a sink that was never attached, or any sink once the engine
        // is released, yields 0 and returns silently.
        final long pointer = getVideoSinkRenderer(renderer);
        if (0L == pointer)
            return;
        Log.d(TAG, "unattachMediaStream: calling for " + pointer);
        // Only null peer id and label are rejected here, while attachMediaStream also rejects
        // empty strings.
        if (0L != pointer && null != stream && null != stream.peerId() && null != stream.label())
            nativeWrapper.UnAttachMediaStream(stream.peerId(), stream.label(), pointer);
    }

    /**
     * The global mute throws on a bad state, while the per-peer overload below returns false
     * instead.
     */
    public void mute() throws MediaEngineException {
        if (!isInitialized()) {
            throw new MediaEngineException("MediaEngine is not initialized");
        }
        if (this.isReleased()) {
            throw new MediaEngineException("MediaEngine is released");
        }

        nativeWrapper.SetMute(true);
    }

    public boolean mute(String peerId) {
        if (!isInitialized())
            return returnIssue("mute while not initialized");
        if (this.isReleased())
            return returnIssue("mute while released");

        return nativeWrapper.SetMutePeer(peerId, true);
    }

    public void unMute() throws MediaEngineException {
        if (!isInitialized()) {
            throw new MediaEngineException("MediaEngine is not initialized");
        }
        if (this.isReleased()) {
            throw new MediaEngineException("MediaEngine is released");
        }

        nativeWrapper.SetMute(false);
    }

    public boolean unMute(String peerId) {
        if (!isInitialized())
            return returnIssue("unMute while not initialized");
        if (this.isReleased())
            return returnIssue("unMute while released");

        return nativeWrapper.SetMutePeer(peerId, false);
    }

    /**
     * false also stands for "not initialized" or "released", so callers cannot tell those apart
     * from an unmuted state.
     */
    public boolean isMuted() {
        if (!isInitialized())
            return returnIssue("isMuted while not initialized");
        if (this.isReleased())
            return returnIssue("isMuted while released");
        return nativeWrapper.IsMuted();
    }

    public boolean isMuted(String peerId) {
        if (!isInitialized())
            return returnIssue("isMuted while not initialized");
        if (this.isReleased())
            return returnIssue("isMuted while released");

        return nativeWrapper.IsPeerMuted(peerId);
    }

    public boolean muteOutput(boolean muted) {
        if (!isInitialized())
            return returnIssue("muteOutput while not initialized");
        if (this.isReleased())
            return returnIssue("muteOutput while released");
        // The cache is updated before the native call and whatever it returns, so isOutputMuted
        // reports the requested value even when SetMuteOutput returned false.
        this.isOutputMuted = muted;
        return nativeWrapper.SetMuteOutput(muted);
    }

    public boolean isOutputMuted() {
        if (!isInitialized())
            return returnIssue("isOutputMuted while not initialized");
        if (this.isReleased())
            return returnIssue("isOutputMuted while released");

        return this.isOutputMuted;
    }

    /**
     * Interface for callbacks for multiparty
     */
    public interface StreamListener {
        void onIceCandidateDiscovered(final String peerId, final SdpCandidate[] candids);

        /**
         * Fed by onStreamAdded below, with a MediaStream built from the native pointer and the
         * client id.
         */
        void onStreamAdded(final String peerId, final MediaStream stream);

        void onStreamRemoved(final String peerId);

        void onStreamUpdated(final String peerId, final MediaStream stream);

        void onShutdown();

        void onScreenStreamAdded(final String peerId, final MediaStream stream);

        void onScreenStreamRemoved(final String peerId);

        void onDvcError(final String peerId, final String error);

        void onPeerConnectionError(final String peerId, final Throwable e);

        void onPeerConnectionStatusChanged(final String peerId, PeerConnection.PeerConnectionState status);
    }

    public void setTransparentMode(boolean mode) throws MediaEngineException {
        if (!isInitialized())
            throw new MediaEngineException("MediaEngine is not initialized");
        if (this.isReleased())
            throw new MediaEngineException("MediaEngine is released");

        // The native call comes first, so if it throws, the cached mode keeps its previous value.
        nativeWrapper.SetTransparentMode(mode);
        isTransparentMode = mode;
    }

    public boolean isTransparentMode() {
        if (!isInitialized())
            return returnIssue("isTransparentMode while not initialized");
        if (this.isReleased())
            return returnIssue("isTransparentMode while released");

        return this.isTransparentMode;
    }

    public void setDNRMode(boolean enable) throws MediaEngineException {
        if (!isInitialized())
            throw new MediaEngineException("MediaEngine is not initialized");
        if (this.isReleased())
            throw new MediaEngineException("MediaEngine is released");

        nativeWrapper.SetDNRMode(enable);
        isDNREnabled = enable;
    }

    /**
     * Reports the cached request, which defaults to true; isDNRRunning asks native code for the
     * actual status.
     */
    public boolean isDNREnabled() {
        if (!isInitialized())
            return returnIssue("startAudio while not initialized");
        if (this.isReleased())
            return returnIssue("startVideo while released");

        return this.isDNREnabled;
    }

    public boolean isDNRRunning() throws MediaEngineException {
        if (!isInitialized())
            throw new MediaEngineException("MediaEngine is not initialized");
        if (this.isReleased())
            throw new MediaEngineException("MediaEngine is released");

        return nativeWrapper.GetDNRStatus();
    }

    public void setComfortNoiseLevel(ComfortNoiseLevel level) throws MediaEngineException {
        if (!isInitialized())
            throw new MediaEngineException("MediaEngine is not initialized");
        if (this.isReleased())
            throw new MediaEngineException("MediaEngine is released");

        nativeWrapper.SetComfortNoiseLevel(level);
    }

    public ComfortNoiseLevel getComfortNoiseLevel() throws MediaEngineException {
        if (!isInitialized())
            throw new MediaEngineException("MediaEngine is not initialized");
        if (this.isReleased())
            throw new MediaEngineException("MediaEngine is released");

        return nativeWrapper.GetComfortNoiseLevel();
    }

    /**
     * The state checks run inside the queue, not at call time. Native code fills the
     * caller-supplied map in place on the environment looper, and the promise resolves true
     * afterwards, so the caller reads levels from its own map once it resolves.
     */
    public Promise<Boolean> fetchTalkingLevels(final ConcurrentHashMap<String, Float> usersTalking) {
        return mQueue.enqueue(solver -> {
            if (!isInitialized()) {
                solver.reject(new IllegalStateException("fetchTalkingLevels :: MediaEngine not initialized"));
                return;
            }

            if (this.isReleased()) {
                returnIssue("fetchTalkingLevels");
                solver.reject(new IllegalStateException("fetchTalkingLevels :: MediaEngine already released"));
                return;
            }

            this.environment.postOnEnvironmentLooper(() -> {
                nativeWrapper.FetchTalkingLevels(usersTalking);
                solver.resolve(true);
            });

        });
    }

    public Promise<Double> fetchTalkingLevel() {
        return mQueue.enqueue(solver -> {
            if (!isInitialized()) {
                solver.reject(new IllegalStateException("fetchTalkingLevel :: MediaEngine not initialized"));
                return;
            }

            // Unlike fetchTalkingLevels, a released engine resolves to NaN instead of rejecting;
            // an uninitialized one still rejects.
            if (this.isReleased()) {
                returnIssue("fetchTalkingLevel");
                solver.resolve(Double.NaN);
                return;
            }

            this.environment.postOnEnvironmentLooper(() -> {
                double level = nativeWrapper.FetchTalkingLevel();
                solver.resolve(level);
            });
        });
    }

    /**
     * null signals not initialized or released; otherwise the native stats object is returned as
     * is.
     */
    public MediaStats getMediaStats(String peerId) {
        if (!isInitialized() || this.isReleased())
            return null;

        return nativeWrapper.GetMediaStats(peerId);
    }

    public MediaStats getTelemetryMetrics(String peerId) {
        if (!isInitialized() || this.isReleased())
            return null;

        return nativeWrapper.GetTelemetryMetrics(peerId);
    }

    public HashMap<DvcAlarm, DvcSeverity> getAlarmsStatus() {
        if (!isInitialized() || this.isReleased())
            return null;

        return nativeWrapper.GetAlarmsStatus();
    }

    public void managePeerConnection(String peerId, PeerConnectionState operation, boolean isGathering) throws MediaEngineException {
        if (!isInitialized()) {
            throw new MediaEngineException("The MediaEngine is not initialized");
        }
        if (this.isReleased())
            throw new MediaEngineException("The MediaEngine has already been released");

        // The enum name is lowercased with Locale.ROOT, so CLOSE becomes "close" on every device
        // locale, including locales with special casing rules such as dotless i.
        nativeWrapper.ManagePeerConnection(peerId, operation.name().toLowerCase(Locale.ROOT), isGathering);

        // Clearing the flag after CLOSE lets the next checkMasterStream report the master stream
        // again, and makes stopVideo skip native StopVideo until then.
        if(PeerConnectionState.CLOSE.equals(operation)){
            master_stream_added = false;
        }
    }

    protected boolean hasAudio() {
        if (!isInitialized())
            return returnIssue("hasAudio while not initialized");
        if (this.isReleased())
            return returnIssue("hasAudio while released");

        return nativeWrapper.HasAudio();
    }

    /**
     * Returns true only on the call that first sees the native master stream. With the flag false
     * and native true, the flag is set and true returned; the next call returns false at once
     * without asking native code.
     */
    protected boolean checkMasterStream() {
        if (!isInitialized())
            return returnIssue("checkMasterStream while not initialized");
        if (this.isReleased())
            return returnIssue("checkMasterStream while released");

        if (master_stream_added)
            return false;

        if (nativeWrapper.CheckMasterStream())
            master_stream_added = true;

        return master_stream_added;
    }


    public void createAnswer(String peerId, boolean hasMainMedia) throws MediaEngineException {
        if (!isInitialized()) {
            throw new MediaEngineException("The MediaEngine is not initialized");
        }
        if (this.isReleased())
            throw new MediaEngineException("The MediaEngine has already been released");

        nativeWrapper.CreateAnswer(peerId, hasMainMedia);
    }

    public abstract void onSessionCreated(final String peerId, final String sdp, final String type);

    /**
     * Maps the native error string to an exception type: exactly "PeerConnectionDisconnectedError"
     * yields the disconnected error, and any other string the failed error. The message reads
     * "<error> for peer <peerId>". The exception is thrown and caught here, so only the listener
     * receives it.
     */
    public void onPeerConnectionError(final String peerId, final String error) {
        Exception e;
        String message = error + " for peer " + peerId;
        try {
            if ("PeerConnectionDisconnectedError".equals(error)) {
                throw new PeerConnectionDisconnectedError(message);
            } else {
                throw new PeerConnectionFailedError(message);
            }
        } catch (Exception ex){
            e = ex;
        }
        streamListener.onPeerConnectionError(peerId, e);
    }

    /**
     * On a bad state it returns the logged message text instead of the native result.
     */
    public String setPeerDescription(final String peerId, final long sessionId, final String type, final String sdp) {
        if (!isInitialized())
            return returnIssueString("setPeerDescription while not initialized");
        if (this.isReleased())
            return returnIssueString("setPeerDescription while released");

        return nativeWrapper.SetPeerDescription(peerId, sessionId, type, sdp);
    }

    public boolean setPeerCandidate(final String peerId, final String sdp, final int sdp_mline_index, final String candidate) {
        if (!isInitialized())
            return returnIssue("setPeerCandidate while not initialized");
        if (this.isReleased())
            return returnIssue("setPeerCandidate while released");

        return nativeWrapper.SetPeerCandidate(peerId, sdp, sdp_mline_index, candidate);
    }

    public abstract void onIceCandidateDiscovered(final String peerId, final SdpCandidate[] candidates);

    public abstract void onIceGatheringComplete(final String peerId);

    /**
     * A cached sink returns its stored handle, with a stored null read as 0. Otherwise a native
     * renderer is created and cached even when the result is 0, so a failed creation is not
     * retried for that sink.
     */
    private long getOrCreateVideoSinkRenderer(VideoSink sink) {
        if (!isInitialized())
            return returnIssueLong("getOrCreateVideoSinkRenderer while not initialized");
        if (this.isReleased())
            return returnIssueLong("getOrCreateVideoSinkRenderer while released");

        if (this.videoSinks.containsKey(sink)) {
            final Long pointer = this.videoSinks.get(sink);

            if (null == pointer)
                return 0L;
            else
                return pointer;
        }

        final long pointer = nativeWrapper.CreateVideoSinkRenderer(sink);
        this.videoSinks.put(sink, pointer);
        return pointer;
    }

    /**
     * Lookup only; an unknown sink or a bad engine state gives 0, never a new renderer.
     */
    private long getVideoSinkRenderer(VideoSink sink) {
        if (!isInitialized())
            return returnIssueLong("getVideoSinkRenderer while not initialized");
        if (this.isReleased())
            return returnIssueLong("getVideoSinkRenderer while released");

        if (this.videoSinks.containsKey(sink)) {
            final Long pointer = this.videoSinks.get(sink);

            if (null == pointer)
                return 0L;
            else
                return pointer;
        }

        return 0L;
    }

    public boolean setCryptoDelegate(final AbstractNativeMediaCryptoCallback callback) {
        if (!isInitialized())
            return returnIssue("setCryptoDelegate while not initialized");
        if (this.isReleased())
            return returnIssue("setCryptoDelegate while released");

        nativeWrapper.SetCryptoDelegate(callback);
        return true;
    }

    /**
     * Wraps the native pointer in a MediaStream tagged with the client id before handing it to the
     * listener.
     */
    public void onStreamAdded(final String clientId, final long streamPtr) {
        Log.d(TAG, "Java stream added");
        MediaStream stream = new MediaStream(clientId, streamPtr);
        streamListener.onStreamAdded(clientId, stream);
    }

    public void onStreamUpdated(final String clientId, final long streamPtr) {
        Log.d(TAG, "Java stream updated");
        MediaStream stream = new MediaStream(clientId, streamPtr);
        streamListener.onStreamUpdated(clientId, stream);
    }

    public void onStreamRemoved(final String clientId, final long streamPtr) {
        Log.d(TAG, "Java stream removed");
        MediaStream stream = new MediaStream(clientId, streamPtr);
        // The listener receives only the client id for removals.
        streamListener.onStreamRemoved(clientId);
    }

    public void onScreenStreamAdded(final String peerId, final long streamPtr) {
        Log.d(TAG, "Java stream added corresponding to screen");
        // Screen streams carry the ScreenShare type, which separates them from camera streams
        // built in onStreamAdded.
        MediaStream stream = new MediaStream(peerId, streamPtr, MediaStreamType.ScreenShare);
        streamListener.onScreenStreamAdded(peerId, stream);
    }


    public void onScreenStreamRemoved(final String peerId, final long streamPtr) {
        Log.d(TAG, "Java stream removed corresponding to screen");
        MediaStream stream = new MediaStream(peerId, streamPtr, MediaStreamType.ScreenShare);
        streamListener.onScreenStreamRemoved(peerId);
    }

    public void onDvcError(final String peerId, final String error) {
        Log.d(TAG, "DVC error");
        streamListener.onDvcError(peerId, error);
    }

    public void onPeerConnectionStatusChanged(final String peerId, final PeerConnection.PeerConnectionState status) {
        Log.d(TAG, "PeerConnectionStatusChanged changed := " + status);
        streamListener.onPeerConnectionStatusChanged(peerId, status);
    }

    public Promise<DvcClientDump> createDvcClientDump() {
        // State checks run in the queue. The native dump is taken on the environment looper, and
        // its handle is wrapped in a DvcClientDump; a MediaEngineException from native code
        // rejects the promise.
        return mQueue.enqueue( solver -> {
           if (!isInitialized()) {
               solver.reject(new IllegalStateException("The MediaEngine is not initialized"));
               return;
           }
           if (this.isReleased()) {
               solver.reject(new IllegalStateException("The MediaEngine has been released"));
               return;
           }
           this.environment.postOnEnvironmentLooper(() -> {
               try {
                   long pointerModulePeers = nativeWrapper.CreateClientDump();
                   solver.resolve(new DvcClientDump(pointerModulePeers));
               } catch (MediaEngineException e) {
                   Promise.reject(solver, e);
               }
           });
        });
    }

    @AnnotationModel(service = AnnotationServiceType.MediaDeviceService, slug = "android-client-sdk-model-mediaenginecomfortnoiselevel")
    public enum ComfortNoiseLevel {
        DEFAULT,
        MEDIUM,
        LOW,
        OFF
    }

    /**
     * Each returnIssue variant logs through printException and returns its type's neutral value
     * (false, 0, 0L or 0.0), so a guard can fail in a single return statement.
     */
    private boolean returnIssue(final String tip) {
        printException(tip);
        return false;
    }

    private int returnIssueInteger(final String tip) {
        printException(tip);
        return 0;
    }

    private long returnIssueLong(final String tip) {
        printException(tip);
        return 0L;
    }

    private double returnIssueDouble(final String tip) {
        printException(tip);
        return 0.0;
    }

    /**
     * Returns the logged message itself, so string-returning callers pass the explanation back.
     */
    private String returnIssueString(final String tip) {
        return printException(tip);
    }

    /**
     * Creates and throws an IllegalStateException only to log it with a stack trace, then returns
     * its message. The text always ends with "could not go through, the object is released",
     * whatever the tip says.
     */
    private String printException(final String tip) {
        try {
            throw new IllegalStateException(tip + " could not go through, the object is released");
        } catch (Exception e) {
            Log.e(TAG, "printException ", e);
            return e.getMessage();
        }
    }

    /**
     * Returns the environment's current EGL base, which is a new object after resetEglContext.
     */
    public EglBase getEglBase() {
        return this.environment.getEglBase();
    }

}
