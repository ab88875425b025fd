/*
 * Declares a service with no behavior beyond its constructor, which hands the shared environment
 * holder to AbstractCalvofenService; the annotation names its service type and slug.
 */
package com.calvofen.sdk.services;

import com.calvofen.sdk.docs.AnnotationService;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationService(service = AnnotationServiceType.FilePresentationService, slug = "android-client-sdk-filepresentationservice")
public class FilePresentationService extends AbstractCalvofenService {

    public FilePresentationService(SdkEnvironmentHolder holder) {
        super(holder);
    }
}
