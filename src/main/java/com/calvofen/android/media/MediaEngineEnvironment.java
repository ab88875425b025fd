/*
 * Sets up the shared native media resources that the media engine needs and runs their setup on
 * one background thread. The constructor creates an EGL context, starts a process-wide
 * HandlerThread the first time any instance is built, builds a MediaEngineNativeWrapper that loads
 * and checks the native libraries, and optionally creates a temporary log file. initialize() then
 * posts its work to that thread through promiseOnLooper. There it builds video encoder and decoder
 * factories bound to the EGL context and a Java audio device module, and hands them to the native
 * InitializeSharedResources call. The constructor must have run first, so that eglBase and the
 * handler exist when initialize() uses them.
 */
package com.calvofen.android.media;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;

import java.io.File;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.EglBaseInteracts;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class MediaEngineEnvironment {
    private static final String TAG = "MediaEngineEnvironment";

    /**
     * Built in the constructor, which fails with MediaEngineException if the native libraries are
     * missing or invalid.
     */
    private MediaEngineNativeWrapper nativeWrapper;

    /**
     * Apart from the constructor, it is only read and written inside initialize()'s job, which
     * runs on the single looper thread, so calls to initialize() see it in order.
     */
    private boolean isInitialized;

    /**
     * Static, so every instance posts to the same thread; it is created by whichever constructor
     * runs first.
     */
    private static HandlerThread ThreadMediaEngineEnvironmentLooper;
    private Handler handlerEnvironmentLooper;

    /**
     * Lets a job on the looper receive the promise's Solver, so it resolves or rejects from that
     * thread once its work is done.
     */
    private interface PostOnLooper<TYPE> {
        void run(Solver<TYPE> solver);
    }

    /**
     * Field initializers run before the constructor body, so the null check in the constructor
     * always passes and each instance gets its own EGL context.
     */
    private EglBase eglBase = null;

    private static final String GLOBAL_LOG_FILE = "dvc_log_file";
    private final boolean enable_dvc_debug_level_logging;
    private final Context context;

    /**
     * The log file is created before context is stored, so if the native wrapper throws, no
     * instance exists.
     */
    public MediaEngineEnvironment(Context app_context, boolean enable_global_log_file, boolean debug_logging_enabled) throws MediaEngineException {
        if (eglBase == null) {
            resetEglContext();
        }

        if (null == ThreadMediaEngineEnvironmentLooper) {
            ThreadMediaEngineEnvironmentLooper = new HandlerThread("MediaEngineEnvironmentLooper");
            ThreadMediaEngineEnvironmentLooper.start();
        }
        // HandlerThread.getLooper() waits until the thread has prepared its looper, so the handler
        // is never bound to a null looper.
        handlerEnvironmentLooper = new Handler(ThreadMediaEngineEnvironmentLooper.getLooper());

        isInitialized = false;

        nativeWrapper = new MediaEngineNativeWrapper(app_context);

        // Null when logging is disabled or the file could not be created; initialize() then passes
        // an empty path to native code.
        global_log_file = createGlobalLogFile(enable_global_log_file);

        this.context = app_context;
        enable_dvc_debug_level_logging = debug_logging_enabled;
    }

    private File global_log_file;

    /**
     * File.createTempFile already creates a uniquely named empty file in the default temp
     * directory from the prefix and ".txt" suffix, so the exists() branch is only a second try.
     * Any exception gives null rather than failing construction.
     */
    private static File createGlobalLogFile(boolean enable_global_log_file) {
        File log_file = null;
        if (enable_global_log_file) {
            try {
                final String TEXT_SUFFIX = ".txt";
                log_file = File.createTempFile(GLOBAL_LOG_FILE, TEXT_SUFFIX);
                if (!log_file.exists()) {
                    log_file.createNewFile();
                }
                Log.d(MediaEngineEnvironment.class.getSimpleName(),
                        "create log file at " + log_file.getAbsolutePath() + " " + log_file.exists());
            } catch (Exception e) {
                // no log file when it could not be created
                log_file = null;
            }
        }

        return log_file;
    }

    /**
     * Jobs run asynchronously and in posting order on the shared thread, which serialises them
     * across every instance.
     */
    public void postOnEnvironmentLooper(Runnable runnable) {
        handlerEnvironmentLooper.post(runnable);
    }

    /**
     * synchronized only covers building the promise; the real work runs later on the looper. After
     * a successful run, later calls resolve true without building new factories or a new audio
     * module.
     */
    public synchronized Promise<Boolean> initialize() {
        return promiseOnLooper(solver -> {

            if (isInitialized) {
                Log.d(TAG, "initialize: already set, returning");
                solver.resolve(true);
                return;
            }

            // Configure the encoder/decoder factories for the peerconnections.
            VideoEncoderFactory videoEncoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(),
                    true, true);
            VideoDecoderFactory videoDecoderFactory
                    = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());


            // Hardware echo canceller and noise suppressor are switched off, so only the
            // platform's software path is requested from this module.
            AudioDeviceModule adm = JavaAudioDeviceModule.builder(this.context)
                    .setUseHardwareAcousticEchoCanceler(false)
                    .setUseHardwareNoiseSuppressor(false)
                    .setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
                        @Override
                        public void onWebRtcAudioRecordInitError(String errorMessage) {

                        }

                        @Override
                        public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {

                        }

                        @Override
                        public void onWebRtcAudioRecordError(String errorMessage) {

                        }
                    })
                    .setAudioTrackErrorCallback(new JavaAudioDeviceModule.AudioTrackErrorCallback() {
                        @Override
                        public void onWebRtcAudioTrackInitError(String errorMessage) {

                        }

                        @Override
                        public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {

                        }

                        @Override
                        public void onWebRtcAudioTrackError(String errorMessage) {

                        }
                    })
                    .createAudioDeviceModule();

            String dvc_log_file_path = global_log_file != null ? global_log_file.getAbsolutePath() : "";
            Log.d(TAG, "calling InitializeSharedResources");

            try {
                InitializeSharedResources(context, videoEncoderFactory, videoDecoderFactory, adm, dvc_log_file_path, enable_dvc_debug_level_logging);
                // The flag is set only after the native call returns without throwing, so a failed
                // attempt leaves it false and a later initialize() call tries again from scratch.
                isInitialized = true;
                solver.resolve(true);
            } catch (MediaEngineException e) {
                // a retry builds its own module, so the one of this failed attempt is released
                adm.release();
                solver.reject(e);
            }
        });
    }

    public File getGlobalLogFile() {
        return global_log_file;
    }

    private native boolean InitializeSharedResources(Context context,
                                                     VideoEncoderFactory encoderFactory,
                                                     VideoDecoderFactory decoderFactory,
                                                     AudioDeviceModule adm,
                                                     String dvc_log_file_path,
                                                     boolean dvc_debug_logging_enabled) throws MediaEngineException;


    private native void DestroySharedResources();

    public MediaEngineNativeWrapper getNativeWrapper() {
        return nativeWrapper;
    }

    /**
     * Example: initialize() returns at once with a pending Promise, its job runs later on the
     * looper thread, and the result reaches the caller when solver.resolve or solver.reject is
     * called there.
     */
    private <TYPE> Promise<TYPE> promiseOnLooper(PostOnLooper<TYPE> postOnLooper) {
        return new Promise<TYPE>(solve -> {
            postOnEnvironmentLooper(() -> postOnLooper.run(solve));
        });
    }

    EglBase getEglBase() {
        return eglBase;
    }

    /**
     * API level 18 (JELLY_BEAN_MR2) and above use EGL14, older levels EGL10, both with a
     * pixel-buffer config. It replaces eglBase, and factories built by a later initialize() use
     * the new context.
     */
    void resetEglContext() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            eglBase = EglBaseInteracts.createEgl14(EglBaseInteracts.CONFIG_PIXEL_BUFFER);
        } else {
            eglBase = EglBaseInteracts.createEgl10(EglBaseInteracts.CONFIG_PIXEL_BUFFER);
        }
    }

}
