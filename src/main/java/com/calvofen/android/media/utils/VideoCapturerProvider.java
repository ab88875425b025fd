/*
 * Abstract source of camera capturers. A subclass creates a VideoCapturerBundle for an id, is told
 * when a capturer is disposed, can change the capture format and clear its state, and holds public
 * default constraints.
 */
package com.calvofen.android.media.utils;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

import org.webrtc.VideoCapturer;

@AnnotationModel(
        service = AnnotationServiceType.MediaDeviceService,
        slug = "android-client-sdk-model-videocapturerprovider"
)
public abstract class VideoCapturerProvider {
    public abstract VideoCapturerBundle createVideoCapturer(final String id);
    public abstract void onVideoCapturerDisposed(VideoCapturer videoCapturer);
    public abstract void clear();

    abstract public boolean changeCaptureFormat(int width, int height, int frameRate);

    /**
     * The default is 1080 by 720 at 25 frames per second; the field is public and can be replaced.
     */
    public Constraints constraints = new Constraints(1080, 720, 25);

    public static class Constraints {
        public int width;
        public int height;
        public int frameRate;

        public Constraints(int width, int height, int frameRate) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
        }
    }
}
