package com.calvofen.android.media.stream;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

/**
 * Type of a media stream.
 */
@AnnotationModel(
        service = AnnotationServiceType.MediaDeviceService,
        slug = "android-client-sdk-model-mediastreamtype"
)
public enum MediaStreamType {

    /**
     * A media stream coming from a camera.
     */
    Camera,

    /**
     * A media stream coming from a screen share.
     */
    ScreenShare

}
