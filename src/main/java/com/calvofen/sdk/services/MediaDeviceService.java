/*
 * Owns the media engine for a session and everything attached to it: the engine environment, the
 * camera capturer and enumerator, video sinks and noise-reduction and comfort-noise settings. The
 * environment is built once, from the first telemetry configuration or lazily with none in
 * createMedia. createMedia then initializes the environment and the MediaSDK, and releaseMedia
 * tears down sinks, restores audio routing, clears the capturer and stops the engine. Video views
 * reach this instance through the ViewFactory provider registered in the constructor, which uses
 * attachMediaStream and unAttachMediaStream to bind streams to VideoSink holders kept in a
 * copy-on-write list. Most engine-facing methods return false or null when no engine exists, while
 * comfort-noise and SDP-version calls throw instead.
 */
package com.calvofen.sdk.services;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaEngineEnvironment;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.crypto.AbstractNativeMediaCryptoCallback;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.docs.AnnotationService;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.docs.Metadata;
import com.calvofen.sdk.events.error.CameraSwitchErrorEvent;
import com.calvofen.sdk.events.sdk.CameraSwitchSuccessEvent;
import com.calvofen.sdk.exceptions.CalvofenSDKNotInitializedException;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.camera.CameraCapturerProvider;
import com.calvofen.sdk.media.camera.CameraContext;
import com.calvofen.sdk.media.camera.CameraEnumeratorLollipopWrapper;
import com.calvofen.sdk.media.camera.CameraEnumeratorPreLollipopWrapper;
import com.calvofen.sdk.services.media.DefaultVideoAdapter;
import com.calvofen.sdk.services.media.VideoAdapter;
import com.calvofen.sdk.services.media.VideoSinkHolder;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfiguration;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.sdk.utils.Validate;
import com.calvofen.sdk.views.ViewFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.EglBaseInteracts;
import org.webrtc.VideoSink;

@AnnotationService(
        service = AnnotationServiceType.MediaDeviceService,
        slug = "android-client-sdk-mediadeviceservice",
        metadata = {
                @Metadata(key = "title", value = "Media Device Service for Android | Video SDK | Dolby.io"),
                @Metadata(key = "description", value = "The Media Device Service allows the application to manage the devices that are used during the conference."),
        })
public class MediaDeviceService extends AbstractCalvofenService {

    // Shared by createMedia and getSDPVersion when the SDK environment reports it is not
    // initialized.
    private static final String VOXEETSDK_INITIALIZED_ERROR = "This method can't be called without an uninitialized SDK";
    private static final String MEDIAENGINE_INCOMPATIBILITY_ERROR = "The MediaEngine environment is invalid. Please check your device compatibility";
    private static final CalvofenLogger Logger = new CalvofenLogger(MediaDeviceService.class.getSimpleName());
    private static final String TAG = MediaDeviceService.class.getSimpleName();

    private CameraCapturerProvider defaultCapturerProvider;
    private CopyOnWriteArrayList<VideoSinkHolder> videoSinkHolders;

    private MediaEngineEnvironment mediaEngineEnvironment;
    private MediaSDK media;
    private VideoAdapter videoAdapter;
    private CameraVideoCapturer.CameraEventsHandler cameraEventsHandler;
    private CameraContext enumerator;
    private AbstractNativeMediaCryptoCallback mediaCryptoCallback;

    // Tri-state flag: null means not yet chosen, so only the first call to enableDvcDebugLogs
    // takes effect.
    private static Boolean enableDvcDebugLogs = null;

    // Returns false and leaves the value unchanged if it was already set; it is read only when the
    // engine environment is created, so later calls do not affect an existing environment.
    public static boolean enableDvcDebugLogs(boolean enable) {
        if (null != enableDvcDebugLogs) return false; //already set
        enableDvcDebugLogs = enable;
        return true;
    }

    public MediaDeviceService(SdkEnvironmentHolder sdkHolder) {
        super(sdkHolder);

        defaultCapturerProvider = new CameraCapturerProvider(sdkHolder.getApplicationContext());

        videoSinkHolders = new CopyOnWriteArrayList<>();
        // API level 21 and above get the Lollipop camera enumerator wrapper, older devices the
        // pre-Lollipop one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enumerator = new CameraEnumeratorLollipopWrapper(sdkHolder.getApplicationContext());
        } else {
            enumerator = new CameraEnumeratorPreLollipopWrapper(sdkHolder.getApplicationContext());
        }
        // The front camera is the starting default; switchCamera updates it after each successful
        // switch.
        enumerator.setDefaultCameraFront(true);

        // Video views obtain the EGL context and stream attachment through this provider, which
        // forwards every call to this service instance.
        ViewFactory.set(new ViewFactory.MediaProvider() {
            @Nullable
            @Override
            public EglBaseInteracts.Context getEglContext() {
                return MediaDeviceService.this.getEglContext();
            }

            @Override
            public boolean hasMedia() {
                return MediaDeviceService.this.hasMedia();
            }

            @Override
            public boolean attachMediaStream(@NonNull MediaStream mediaStream, @NonNull VideoSink sink) {
                return MediaDeviceService.this.attachMediaStream(mediaStream, sink);
            }

            @Override
            public void unAttachMediaStream(@NonNull VideoSink sink) {
                MediaDeviceService.this.unAttachMediaStream(sink);
            }
        });
        setVideoAdapter(new DefaultVideoAdapter());
    }

    /**
     * Check if an initial telemetry configuration is provided to create the {@link MediaEngineEnvironment}
     * according to this configuration.
     *
     * @param telemetryConfiguration the configuration, may be null
     */
    void onCheckForInitialTelemetryConfiguration(TelemetryConfiguration telemetryConfiguration) {
        try {
            //already set, invalid creation
            if (null != mediaEngineEnvironment) return;

            // Debug is requested only when the configuration's dvc log level is exactly "debug"; a
            // null config or missing dvc section gives false.
            boolean isDebug = "debug".equals(Opt.of(telemetryConfiguration).
                                                    then(c -> c.dvc).
                                                    then(dvc -> dvc.logLevel).
                                                    orNull());

            boolean dvcEnabled = Opt.of(telemetryConfiguration).
                                    then(c -> c.dvc).
                                    then(dvc -> dvc.enabled).
                                    or(false);


            // Combines the config request with the static enableDvcDebugLogs override, where an
            // unset override counts as false.
            boolean useDebugLogs = isDebug || ((null != enableDvcDebugLogs) && enableDvcDebugLogs);

            Logger.d("onCheckForInitialTelemetryConfiguration: isDebug:= " + isDebug + " dvcEnabled := " + dvcEnabled);

            // Debug logs need DVC enabled too; for example, a null configuration with the override
            // set to true gives dvcEnabled false and so debug logging off.
            mediaEngineEnvironment = new MediaEngineEnvironment(getSdkEnvironmentHolder()
                    .getApplicationContext(), dvcEnabled, dvcEnabled && useDebugLogs);

        } catch (MediaEngineException e) {
            // On failure the environment stays null, which makes createMedia reject with the
            // incompatibility error.
            Logger.e("on initial configuration for ME issue", e);
        }
    }

    public boolean hasMedia() {
        return null != media;
    }

    public MediaSDK getMedia() {
        return media;
    }

    @Nullable
    public EglBaseInteracts.Context getEglContext() {
        // Null when there is no engine or the engine has no EGL base yet.
        return Opt.of(media).then(MediaEngine::getEglBase).then(EglBase::getEglBaseContext).orNull();
    }

    /**
     * Sets the crypto callback handed to the media engine when it is initialized
     *
     * @param callback   the callback, may be null
     */
    @Deprecated
    public void setCryptoCallback(@Nullable AbstractNativeMediaCryptoCallback callback) {
        mediaCryptoCallback = callback;
    }

    /**
     * Attach a MediaStream to a {@link VideoSink}, auto management of the view is holded in the SDK,
     * @warn it's a store, make sure to use {@link MediaDeviceService#unAttachMediaStream(VideoSink)} when it's all done, or whenever something is changing
     *
     * @param mediaStream   mediastream to attach from
     * @param sink          Videosink to Attach to
     * @return whether or not it worked
     */
    public boolean attachMediaStream(@NonNull MediaStream mediaStream, @NonNull VideoSink sink) {
        // Local copy keeps the null check and the attach on the same engine reference.
        MediaSDK media = this.media;

        if (null == media) return false;

        // Registers a holder for the sink on first use; only a null sink yields null.
        final VideoSinkHolder videoSinkHolder = getOrCreate(sink);
        if (null == videoSinkHolder) return false;

        // Unattach if need be
        unAttachMediaStream(sink);

        videoSinkHolder.attach(media, mediaStream);

        return true;
    }

    /**
     * Remove and un attach a specific mediastream.
     *
     * @param sink  Videosink already attached using {@link MediaDeviceService#attachMediaStream(MediaStream, VideoSink)}
     * @return whether or not it worked
     */
    public boolean unAttachMediaStream(@NonNull VideoSink sink) {
        // An unknown sink gets a holder created and registered before being detached, so this
        // returns false only for a null sink.
        VideoSinkHolder videoSinkHolder = getOrCreate(sink);

        if (null == videoSinkHolder) return false;
        // Uses the current engine field, which may be null after releaseMedia.
        videoSinkHolder.unattach(media);
        return true;
    }

    /**
     * Activate deep noise reduction
     *
     * @param deepNoiseReductionEnabled true to set the noise reduction
     * @return true if the deep noise was correctly set
     */
    public boolean setNoiseReduction(boolean deepNoiseReductionEnabled) throws MediaEngineException {
        // Without an engine the setting is not stored and the method returns false.
        MediaSDK media = this.media;
        if (null != media) {
            media.setDNRMode(deepNoiseReductionEnabled);
            return true;
        }
        return false;
    }

    /**
     * Return whether or not noise reduction is enabled for sure
     *
     * @return true if noise reduction is true
     */
    public boolean isNoiseReductionEnabled() {
        MediaSDK media = this.media;
        if (null != media) {
            return media.isDNREnabled();
        }
        return false;
    }

    /**
     * Returns true if noise reduction is running.
     *
     * @return boolean
     */
    public boolean isNoiseReductionRunning() throws MediaEngineException {
        MediaSDK media = this.media;
        if (null != media) {
            return media.isDNRRunning();
        }
        return false;
    }

    @NonNull
    public Promise<Boolean> switchCamera() {
        // The promise resolves true after a switch and false after a switch error, each time after
        // posting the matching event, rather than rejecting.
        return new Promise<>((resolve, reject) -> {
            Validate.notNull(this.getMedia(), "media");
            this.defaultCapturerProvider.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    // Records the new facing so later camera use follows it.
                    getCameraContext().setDefaultCameraFront(isFrontCamera);
                    getEventBus().post(new CameraSwitchSuccessEvent(isFrontCamera));
                    resolve.call(true);
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    getEventBus().post(new CameraSwitchErrorEvent(errorDescription));
                    resolve.call(false);
                }
            });
        });
    }

    @Nullable
    public CameraCapturerProvider getVideoCapturerProvider(MediaStreamType mediaStreamType) {
        // Only the Camera stream type has a capturer provider.
        switch (mediaStreamType) {
            case Camera:
                return defaultCapturerProvider;
            default:
                return null;
        }
    }

    @NonNull
    public CameraContext getCameraContext() {
        return enumerator;
    }

    @Nullable
    private VideoSinkHolder getOrCreate(@Nullable VideoSink sink) {
        if (null == sink) return null;
        // Linear scan over the copy-on-write list, matched by the holder's equals against the
        // sink; iteration works on a snapshot, so concurrent adds do not disturb it.
        for (VideoSinkHolder videoSinkHolder : videoSinkHolders) {
            if (videoSinkHolder.equals(sink)) {
                return videoSinkHolder;
            }
        }
        VideoSinkHolder holder = new VideoSinkHolder(sink);
        videoSinkHolders.add(holder);
        return holder;
    }

    /* package */
    File getGlobalLogFile() {
        // Null until the engine environment has been created.
        MediaEngineEnvironment mediaEngineEnvironment = this.mediaEngineEnvironment;
        if (null != mediaEngineEnvironment) {
            return mediaEngineEnvironment.getGlobalLogFile();
        }
        return null;
    }

    /* package */
    Promise<Boolean> releaseMedia() {
        return new Promise<>(solve -> {
            // remove all video sinks
            for (VideoSinkHolder sink : videoSinkHolders) {
                if (sink.hasVideoSink()) {
                    sink.clear();
                }
            }
            videoSinkHolders.clear();

            //first release audio
            if (null != media) {
                // Routes audio back to a device of type NORMAL_MEDIA, or resolves true when none
                // exists; this chain runs on its own, and the engine stop below does not wait for
                // it.
                CalvofenSDK.audio().enumerateDevices().then((List<MediaDevice> mediaDeviceList) -> {

                    @Nullable MediaDevice mediaDevice = null;
                    // Keeps the last matching device when several are listed; a null list is
                    // treated as empty.
                    for (MediaDevice m : Opt.of(mediaDeviceList).or(new ArrayList<>())) {
                        if (DeviceType.NORMAL_MEDIA.equals(m.deviceType())) {
                            mediaDevice = m;
                        }
                    }

                    if (null != mediaDevice) {
                        return CalvofenSDK.audio().connect(mediaDevice);
                    } else {
                        return Promise.resolve(true);
                    }
                }).then(connected -> {

                }).error(Throwable::printStackTrace);
            }

            //then remove capture providers
            CameraCapturerProvider defaultCapturerProvider = this.defaultCapturerProvider;
            if (null != defaultCapturerProvider) {
                defaultCapturerProvider.clear();
            }

            //finally stop the engine
            MediaEngine media = this.media;
            // The field is cleared before stop(), so hasMedia is already false while the engine
            // shuts down.
            this.media = null;
            if (null != media) {
                // Resolves with stop()'s own result, or true when there was no engine.
                solve.resolve(media.stop());
            } else {
                solve.resolve(true);
            }
        });
    }

    /* package */
    Promise<MediaSDK> createMedia(@NonNull final Context context, String externalId, MediaEngine.StreamListener listener,
                                       boolean sendAudio, boolean sendVideo, boolean isDolbyVoice) {

        // Throws synchronously instead of returning a rejected promise.
        if (!getSdkEnvironmentHolder().isInitialized()) {
            throw new CalvofenSDKNotInitializedException(VOXEETSDK_INITIALIZED_ERROR);
        }

        // Falls back to an environment with no telemetry configuration when none was built
        // earlier.
        if (null == mediaEngineEnvironment) {
            onCheckForInitialTelemetryConfiguration(null);
        }

        if (null == mediaEngineEnvironment) {
            return Promise.reject(new MediaEngineException(MEDIAENGINE_INCOMPATIBILITY_ERROR));
        }

        return new Promise<>(solve -> mediaEngineEnvironment.initialize().then(initialized -> {
            // The field is set before init completes, so hasMedia reports true during
            // initialization; the last argument is true when audio is not sent.
            this.media = new MediaSDK(mediaEngineEnvironment, context, defaultCapturerProvider, listener, !sendAudio);
            return this.media.init(externalId, sendAudio, sendVideo, isDolbyVoice, mediaCryptoCallback);
        }).then(result -> {
            // Resolves with the engine whatever init's result was; only errors from initialize or
            // init reject.
            solve.resolve(this.media);
        }).error(solve::reject));
    }

    public void setVideoAdapter(VideoAdapter videoAdapter) {
        this.videoAdapter = videoAdapter;
    }

    /* package */
    void updateSDP( @Nullable String sdp) {
        // Reading the field once means a concurrent setVideoAdapter cannot change the adapter
        // between the check and the call; a null adapter drops the SDP update.
        VideoAdapter videoAdapter = this.videoAdapter;
        if (videoAdapter != null) {
            videoAdapter.updateSDP(sdp);
        }
    }

    private void setDefaultCameraCapturer(CameraCapturerProvider defaultCapturerProvider) {
        this.defaultCapturerProvider = defaultCapturerProvider;
    }

    public void setComfortNoiseLevel(MediaEngine.ComfortNoiseLevel level) throws MediaEngineException {
        MediaEngine media = getMedia();
        // Unlike the noise-reduction methods, the comfort-noise methods throw when no engine
        // exists.
        if (null == media) {
            throw new MediaEngineException("Null media engine");
        }
        media.setComfortNoiseLevel(level);
    }

    public MediaEngine.ComfortNoiseLevel getComfortNoiseLevel() throws MediaEngineException {
        MediaEngine media = getMedia();
        if (null == media) {
            throw new MediaEngineException("Null media engine");
        }
        return media.getComfortNoiseLevel();
    }

    /**
     * Version of the SDP for debugging purpose
     * @hide
     *
     * @return Version of the SDP as a stringified version
     * @throws MediaEngineException from the MediaEngine issue
     * @throws IllegalStateException if CalvofenSDK is not initialized properly
     */
     /* package */
    String getSDPVersion() throws MediaEngineException, IllegalStateException {
        // Needs an initialized SDK and an existing environment, but not a running engine.
        if (!getSdkEnvironmentHolder().isInitialized()) {
            throw new CalvofenSDKNotInitializedException(VOXEETSDK_INITIALIZED_ERROR);
        }

        MediaEngineEnvironment mediaEngineEnvironment = this.mediaEngineEnvironment;
        if (null == mediaEngineEnvironment) {
            throw new MediaEngineException(MEDIAENGINE_INCOMPATIBILITY_ERROR);
        }

        return mediaEngineEnvironment.getNativeWrapper().getSDPVersion();
    }
}
