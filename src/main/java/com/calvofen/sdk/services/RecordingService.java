/*
 * Declares a service with only a constructor, which passes the shared environment holder to
 * AbstractCalvofenService; the annotation names its type and slug.
 */
package com.calvofen.sdk.services;

import com.calvofen.sdk.docs.AnnotationService;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationService(service = AnnotationServiceType.RecordingService, slug = "android-client-sdk-recordingservice")
public class RecordingService extends AbstractCalvofenService {

    public RecordingService(SdkEnvironmentHolder holder) {
        super(holder);
    }
}
