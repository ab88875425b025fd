/*
 * Declares a service whose only code is a constructor that passes the environment holder to
 * AbstractCalvofenService; the annotation records its type and slug.
 */
package com.calvofen.sdk.services;

import com.calvofen.sdk.docs.AnnotationService;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationService(service = AnnotationServiceType.ScreenShareService, slug = "android-client-sdk-screenshareservice")
public class ScreenShareService extends AbstractCalvofenService {

    public ScreenShareService(SdkEnvironmentHolder holder) {
        super(holder);
    }
}
