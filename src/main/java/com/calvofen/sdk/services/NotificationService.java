/*
 * Declares a service whose only code is a constructor that passes the shared environment holder to
 * AbstractCalvofenService; the annotation gives its type and slug.
 */
package com.calvofen.sdk.services;

import com.calvofen.sdk.docs.AnnotationService;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationService(service = AnnotationServiceType.NotificationService, slug = "android-client-sdk-notificationservice")
public class NotificationService extends AbstractCalvofenService {

    public NotificationService(SdkEnvironmentHolder holder) {
        super(holder);
    }
}
