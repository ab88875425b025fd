// Stand-in for org.webrtc.MediaCodecVideoHelperFactory, the vendor's own addition to its WebRTC build (not available here).
package org.webrtc;

public class MediaCodecVideoHelperFactory {
    public static IOnHardwareEncoderFailedInitListener hardwareEncoderFailedInitListener;

    public interface IOnHardwareEncoderFailedInitListener {
        void onHardwareEncoderInitFailed(Throwable throwable);
    }
}
