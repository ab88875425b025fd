/*
 * Creates WebRTC camera capturers for the provider API and keeps a list of the ones it hands out,
 * so that later format changes and camera switches can reach them. It builds a Camera2 or Camera1
 * enumerator depending on the API level. The context is held weakly, so if the enumerator could
 * not be built in the constructor, createVideoCapturer tries again. If it still fails, it returns
 * a bundle whose capturer is null. Capturers leave the list through onVideoCapturerDisposed or
 * clear.
 */
package com.calvofen.sdk.media.camera;

import android.content.Context;
import android.os.Build;

import com.calvofen.android.media.utils.VideoCapturerBundle;
import com.calvofen.android.media.utils.VideoCapturerProvider;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.services.media.DefaultVideoAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

public class CameraCapturerProvider extends VideoCapturerProvider {

    private final CalvofenLogger Logger = new CalvofenLogger(this.getClass().getSimpleName());

    /**
     * One handler is shared by every capturer created here, so a camera error on any of them stops
     * conference video.
     */
    private final CameraVideoCapturer.CameraEventsHandler cameraListener;

    /**
     * Stays null while no context is available or while the enumerator constructor throws
     * IllegalArgumentException.
     */
    private CameraEnumeratorInterface cameraEnumerator;

    /**
     * Holds capturers that were handed out and not yet disposed; changeCaptureFormat and
     * switchCamera act only on these.
     */
    private final ArrayList<VideoCapturer> videoCapturers = new ArrayList<>();

    /**
     * Once the context has been collected, a retry in createVideoCapturer gets null and leaves the
     * enumerator unset.
     */
    private final WeakReference<Context> weakContext;

    public CameraCapturerProvider(Context context) {
        this.weakContext = new WeakReference<>(context);

        this.cameraListener = new CameraListenerStopOnError();
        DefaultVideoAdapter.VideoFormat format = DefaultVideoAdapter.DEFAULT;
        // These default dimensions are set before the enumerator exists, so even the failure
        // bundle in createVideoCapturer carries them.
        this.constraints = new VideoCapturerProvider.Constraints(format.width, format.height, format.fps);

        initializeCameraEnumerator(context);
    }

    @Override
    public VideoCapturerBundle createVideoCapturer(String name) {
        if (null == this.cameraEnumerator) {
            initializeCameraEnumerator(weakContext.get());
            if (null == this.cameraEnumerator) {
                // Callers must check videoCapturer for null; the width, height and frame rate are
                // still filled in.
                return new VideoCapturerBundle(null, constraints.width, constraints.height, constraints.frameRate);
            }
        }

        //backup device
        if (null == name) name = cameraEnumerator.getNameOfFrontFacingDevice();
        // A null name falls back to the front camera, then to the back camera; if neither exists,
        // createCapturer still receives null.
        if (null == name) name = cameraEnumerator.getNameOfBackFacingDevice();

        VideoCapturerBundle bundle = new VideoCapturerBundle(cameraEnumerator.createCapturer(name, cameraListener),
                constraints.width, constraints.height, constraints.frameRate);

        // Only non-null capturers are tracked, so a failed creation never counts toward the size
        // checks below.
        if (null != bundle.videoCapturer) {
            videoCapturers.add(bundle.videoCapturer);
        }
        return bundle;
    }

    @Override
    public void onVideoCapturerDisposed(VideoCapturer videoCapturer) {
        videoCapturers.remove(videoCapturer);
    }

    @Override
    public boolean changeCaptureFormat(int width, int height, int framerate) {
        if (videoCapturers.size() == 0) {
            return false;
        }

        // The format changes only when exactly one capturer is tracked. The method returns true
        // even if that capturer is not a CameraVideoCapturer.
        if (videoCapturers.size() > 1) {
            Logger.d("switchCamera: error, expected size = 1");
            return false;
        }

        for (VideoCapturer videoCapturer : videoCapturers) {
            if (videoCapturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) videoCapturer).changeCaptureFormat(width, height, framerate);
            }
        }

        return true;
    }

    @Override
    public void clear() {
        videoCapturers.clear();
    }

    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        if (videoCapturers.size() == 0 && handler != null) {
            handler.onCameraSwitchError("No known capturer");
            return;
        }

        // Unlike changeCaptureFormat, this only logs and then goes on to switch every tracked
        // camera capturer.
        if (videoCapturers.size() > 1) {
            Logger.d("switchCamera: error, expected size = 1");
        }

        // only the first camera capturer reports to the handler
        for (VideoCapturer videoCapturer : videoCapturers) {
            if (videoCapturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) videoCapturer).switchCamera(handler);
                // Later capturers get a null handler, so the caller receives exactly one callback.
                handler = null;
            }
        }
    }

    private void initializeCameraEnumerator(Context context) {
        // If the enumerator already exists, this returns at once, so repeated calls are harmless.
        if (null == context || null != cameraEnumerator) {
            return;
        }

        try {
            // The Camera2 API needs Lollipop (API 21) or newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cameraEnumerator = new Camera2Enumerator(context);
            } else {
                cameraEnumerator = new Camera1Enumerator(context);
            }
        } catch (IllegalArgumentException e) {
            Logger.e("initializeCameraEnumerator", e);
            cameraEnumerator = null;
        }
    }
}
